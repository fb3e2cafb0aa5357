// Stand-in of the host platform's selected list row, written for this project.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.Map;

/**
 * A row chosen in a list: its primary key and the row's values by field.
 */
public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object primaryKeyValue;
    private Map<String, Object> dataMap;
    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** The number of the row's object. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}
