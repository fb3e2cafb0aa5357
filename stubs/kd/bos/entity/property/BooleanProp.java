// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
