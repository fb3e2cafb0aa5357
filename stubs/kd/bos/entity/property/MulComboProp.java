// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp() {
        propertyType = String.class;
    }
}
