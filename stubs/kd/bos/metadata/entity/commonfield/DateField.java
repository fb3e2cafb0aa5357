// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

/**
 * Date field.
 */
public class DateField extends Field {
}
