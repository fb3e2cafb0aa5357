// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Multi-select combo edit.
 */
public class MulComboEdit extends ComboEdit {
}
