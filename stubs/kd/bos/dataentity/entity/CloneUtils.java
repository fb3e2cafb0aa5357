// Stand-in of the host platform's object cloner, written for this project: deep copies of data objects.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    /**
     * @param onlyDbProperty       copy only the stored properties
     * @param clearPrimaryKeyValue leave the copies (and their entry rows) without ids, so they save as new rows
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A deep copy of the object: its values, its references' ids and copies of its entry rows. */
    public Object clone(DynamicObject source) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    DynamicObject rowCopy = (DynamicObject) clone(row);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else if (!(p instanceof DynamicComplexProperty) && !(onlyDbProperty && p.isDbIgnore())) {
                boolean pk = p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isPrimaryKey();
                copy.set(p.getName(), pk && clearPrimaryKeyValue ? null : source.get(p.getName()));
            }
        }
        return copy;
    }

    public Object clone(IDataEntityType type, Object source) {
        return clone((DynamicObject) source);
    }
}
