// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.businessfield;

/**
 * Multi-select base data field.
 */
public class MulBasedataField extends BasedataField {
}
