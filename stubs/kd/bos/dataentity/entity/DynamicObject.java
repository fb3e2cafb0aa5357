// Stand-in of the host platform's data object, written for this project: the values of one row of an
// entity, keyed by property name, with its entries and references held as objects.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Loads a referenced object (entity name, id) when a reference is read; set by the ORM stand-in. */
    public static BiFunction<String, Object, DynamicObject> referenceLoader;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                values.put(p.getName(), new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this));
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Whether the object has the property (a null name names none). */
    public boolean containsProperty(String name) {
        return name != null && (type.getProperty(name) != null || values.containsKey(name));
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return values.get(pk == null ? "id" : pk.getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        Object v = values.get(name);
        IDataEntityProperty p = type.getProperty(name);
        int dot = name.indexOf('.');
        if (v == null && p == null && dot > 0) {
            // a path such as "parent.number" reads the referenced object's property
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (v == null && p instanceof DynamicComplexProperty && referenceLoader != null) {
            Object id = values.get(refIdName((DynamicComplexProperty) p));
            DynamicObjectType ct = ((DynamicComplexProperty) p).getComplexType();
            if (id != null && ct != null && !"0".equals(id.toString()) && !"".equals(id)) {
                v = referenceLoader.apply(ct.getName(), id);
                values.put(name, v);
            }
        }
        if (v == null && p instanceof DynamicCollectionProperty) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            values.put(name, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicComplexProperty) {
            String idName = refIdName((DynamicComplexProperty) p);
            if (value instanceof DynamicObject) {
                values.put(idName, ((DynamicObject) value).getPkValue());
                values.put(name, value);
            } else {
                values.put(idName, value);
                values.remove(name);
            }
            return;
        }
        values.put(name, value);
        // a reference id set by itself drops the referenced object read before
        for (IDataEntityProperty cp : type.getProperties()) {
            if (cp instanceof DynamicComplexProperty && refIdName((DynamicComplexProperty) cp).equalsIgnoreCase(name)) {
                values.remove(cp.getName());
            }
        }
    }

    private static String refIdName(DynamicComplexProperty p) {
        return p.getRefIdPropName() != null ? p.getRefIdPropName() : p.getName() + "_id";
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
