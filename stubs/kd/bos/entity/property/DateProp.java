// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp() {
        propertyType = java.util.Date.class;
    }
}
