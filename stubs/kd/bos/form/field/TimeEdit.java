// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Time edit.
 */
public class TimeEdit extends FieldEdit {
}
