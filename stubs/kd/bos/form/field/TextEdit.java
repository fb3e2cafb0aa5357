// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Text edit.
 */
public class TextEdit extends FieldEdit {
}
