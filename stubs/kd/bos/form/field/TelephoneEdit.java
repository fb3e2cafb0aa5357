// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Telephone number edit.
 */
public class TelephoneEdit extends TextEdit {
}
