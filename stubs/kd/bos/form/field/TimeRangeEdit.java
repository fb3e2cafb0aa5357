// Stand-in of the host platform's form field edit control, written for this project.
package kd.bos.form.field;

/**
 * Time range edit: bound to a start and an end time field.
 */
public class TimeRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
