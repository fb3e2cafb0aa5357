package kd.epm.epdm.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Values read from a form's data model and from data objects.
 */
public final class IDataModelUtils {
    private IDataModelUtils() {
    }

    /** The id of the object the form's field refers to; 0 when the field is empty. */
    public static long getDynamicObjectId(String name, IDataModel model) {
        Object value = model.getValue(name);
        // Anything but a data object, null included, gives 0, so 0 stands for no reference.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    /** The object's value of the property; null when the object has no such property. */
    public static Object getObjectValue(DynamicObject object, String name) {
        return object.containsProperty(name) ? object.get(name) : null;
    }

    /** The value under the name in a data object or a map; null for anything else. */
    public static Object getObjectValue(Object object, String name) {
        if (object instanceof DynamicObject) {
            return getObjectValue((DynamicObject) object, name);
        }
        // A map gives null both for an absent key and for a key mapped to null.
        return object instanceof Map ? ((Map<?, ?>) object).get(name) : null;
    }

    /** The value under the name in the object the field refers to, e.g. the id of the scheme's model. */
    public static Object getEntityValue(DynamicObject object, String field, String name) {
        // When the field's value is empty, or is neither a data object nor a map, the result is
        // null instead of an exception.
        return getObjectValue(getObjectValue(object, field), name);
    }

    /** Adds a row to the entry per map, holding the map's values of the row's properties; returns the entry. */
    public static DynamicObjectCollection buildEntities(DynamicObjectCollection entries, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            DynamicObject entry = entries.addNew();
            row.forEach((k, v) -> {
                // Keys with no matching property on the row type are skipped, so extra map entries
                // never reach set.
                if (entry.getDynamicObjectType().getProperty(k) != null) {
                    entry.set(k, v);
                }
            });
        }
        return entries;
    }

    /** Replaces the object's entry by copies of the form's rows of the same entry (their values, not their ids). */
    public static void setEntry(IDataModel model, String entryName, DynamicObject object) {
        DynamicObjectCollection target = object.getDynamicObjectCollection(entryName);
        // The entry is cleared first, so rows removed on the form are not kept in the object.
        target.clear();
        for (DynamicObject row : model.getEntryEntity(entryName)) {
            DynamicObject copy = target.addNew();
            for (IDataEntityProperty p : copy.getDynamicObjectType().getProperties()) {
                // The primary key is skipped so each copy keeps its own new id. Properties the
                // form row lacks stay at their defaults.
                if (p != copy.getDynamicObjectType().getPrimaryKey() && row.containsProperty(p.getName())) {
                    copy.set(p.getName(), row.get(p.getName()));
                }
            }
        }
    }

    /** Gives the entry row the id and, for each mapping from a map key to a row field, the map's value. */
    public static void mapToEntry(Map<String, Object> map, DynamicObject entry, long id, Map<String, String> mapping) {
        // id is set before the mapped fields, so a mapping onto "id" overrides it.
        entry.set("id", id);
        mapping.forEach((key, field) -> entry.set(field, map.get(key)));
    }

    /** The non-empty values of the field in the entry's rows. */
    public static Set<String> getExistedFieldSet(DynamicObjectCollection entries, String field) {
        Set<String> values = new HashSet<>();
        for (DynamicObject row : entries) {
            String value = row.getString(field);
            if (value != null && !value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    /** A new row put into the entry at the index (at the end when the index is past it). */
    public static DynamicObject insertEntries(int index, DynamicObjectCollection entries) {
        DynamicObject row = new DynamicObject(entries.getDynamicObjectType());
        // The row is built outside the collection, so it is given the entry's parent here.
        row.setParent(entries.getParent());
        // The index is clamped to the size, so an index past the end appends instead of throwing.
        entries.add(Math.min(index, entries.size()), row);
        return row;
    }
}
