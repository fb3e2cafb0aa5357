// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

/**
 * Multi-line text field.
 */
public class TextAreaField extends TextField {
}
