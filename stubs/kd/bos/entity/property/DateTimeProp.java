// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        propertyType = java.util.Date.class;
    }

    private String relateDateTimeRange;

    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }

    public void setRelateDateTimeRange(String relateDateTimeRange) {
        this.relateDateTimeRange = relateDateTimeRange;
    }
}
