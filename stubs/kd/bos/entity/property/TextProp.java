// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
    }

    private int maxLenth;

    /** The most characters the field holds; 0 for no limit. */
    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
