// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Single radio button edit; items holds the value the button stands for.
 */
public class RadioEdit extends FieldEdit {
    private String items;

    public void setItems(String items) {
        this.items = items;
    }
}
