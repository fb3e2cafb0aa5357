// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Base data edit.
 */
public class BasedataEdit extends FieldEdit {
}
