// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
    public TextAreaProp() {
        propertyType = String.class;
    }
}
