// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Radio group edit: a combo edit shown as radio buttons, with its own control id.
 */
public class RadioGroupEdit extends ComboEdit {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
