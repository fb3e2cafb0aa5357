// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {
    public TimeProp() {
        propertyType = Integer.class;
    }

    private String relateTimeRange;

    public void setRelateTimeRange(String relateTimeRange) {
        this.relateTimeRange = relateTimeRange;
    }
}
