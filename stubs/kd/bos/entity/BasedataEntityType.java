// Stand-in of the host platform's entity metadata, written for this project.
package kd.bos.entity;

/**
 * Entity type whose bill number property is its number property, null until set.
 */
public class BasedataEntityType extends BillEntityType {
    private String numberProperty;
    private String nameProperty;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    @Override
    public String getBillNo() {
        return numberProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
