// Stand-in of the host platform's list filter column, written for this project.
package kd.bos.filter;

/**
 * A column of a list's filter panel, with the value it starts with.
 */
public class FilterColumn {
    private Object defaultValue;

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
