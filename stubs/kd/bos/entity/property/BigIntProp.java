// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    public BigIntProp() {
        propertyType = Long.class;
    }
}
