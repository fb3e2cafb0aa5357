// Stand-in of the host platform's entry grid control, written for this project.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;

/**
 * The grid showing an entry's rows; its key is the entry's key and its items are the columns.
 */
public class EntryGrid extends Container {
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    /** The rows of the grid's entry in the view's model. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /** The columns that edit a field, in order. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (Control item : getItems()) {
            if (item instanceof FieldEdit) {
                edits.add((FieldEdit) item);
            }
        }
        return edits;
    }

    /** Sets a property of the column shown to the client, e.g. its "header". */
    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.computeIfAbsent(key, k -> new HashMap<>()).put(property, value);
    }

    /** The column's property set with setColumnProperty, or null. */
    public Object getColumnProperty(String key, String property) {
        Map<String, Object> props = columnProperties.get(key);
        return props == null ? null : props.get(property);
    }
}
