// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Date and time edit.
 */
public class DateTimeEdit extends DateEdit {
}
