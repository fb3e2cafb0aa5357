// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Multi-select base data edit; displayProp names the property shown for each selected record.
 */
public class MulBasedataEdit extends BasedataEdit {
    private String displayProp;

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
