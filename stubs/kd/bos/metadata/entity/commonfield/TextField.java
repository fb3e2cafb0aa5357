// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

/**
 * Text field.
 */
public class TextField extends Field {
    public TextField() {
    }
}
