// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

/**
 * Integer field.
 */
public class IntegerField extends Field {
}
