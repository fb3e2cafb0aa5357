// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        propertyType = java.math.BigDecimal.class;
    }
}
