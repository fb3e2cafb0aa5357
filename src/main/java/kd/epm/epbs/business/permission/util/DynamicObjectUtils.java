/*
 * Copies property values between two DynamicObjects whose types may differ, matching each target
 * property to a source property by the same name or through a rename map. All four copy overloads
 * pass their arguments to the last one. That method walks the target's properties, skips ignored
 * ones, sets the target primary key to null and hands nested entry collections to copyEntryEntity.
 * copyEntryEntity rebuilds the target's own collection by calling copy for each source row, so the
 * ignore and rename rules apply at every nesting level.
 */
package kd.epm.epbs.business.permission.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;

public class DynamicObjectUtils {

    /**
     * 拷贝对象
     * 只拷贝两边都存在的同名属性，目标对象的主键置空
     *
     * @param fromObj
     * @param toObj
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj) {
        copy(fromObj, toObj, null, null);
    }

    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys) {
        copy(fromObj, toObj, ignoreKeys, null);
    }


    public static void copy(DynamicObject fromObj, DynamicObject toObj, Map<String, String> transKeyMap) {
        copy(fromObj, toObj, null, transKeyMap);
    }

    public static void copy(DynamicObject fromObj, DynamicObject toObj,
                            Set<String> ignoreKeys, Map<String, String> transKeyMap) {

        // A null object, or a type with no properties on either side, leaves the target unchanged.
        if (fromObj == null || toObj == null) {
            return;
        }

        DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
        if (fromPros == null || fromPros.isEmpty()) {
            return;

        }

        DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
        if (toPros == null || toPros.isEmpty()) {
            return;

        }

        // These name sets let the loop test whether the mapped source name and the target name
        // both exist.
        HashSet fromPsSet = new HashSet(fromPros.size());
        for (IDataEntityProperty pro : fromPros) {
            fromPsSet.add(pro.getName());
        }

        HashSet toPsSet = new HashSet(fromPros.size());
        for (IDataEntityProperty pro : toPros) {
            toPsSet.add(pro.getName());
        }

        // When the target type has no primary key, no property is set to null.
        String primaryKey = "";
        ISimpleProperty primaryKeyObj = toObj.getDataEntityType().getPrimaryKey();
        if (primaryKeyObj != null) {
            primaryKey = primaryKeyObj.getName();
        }

        // An empty map lets the lookups below run without null checks, and it is also passed on to
        // nested copies.
        if (transKeyMap == null) {
            transKeyMap = new HashMap<>(0);
        }
        Iterator toProIterator = toPros.iterator();

        while (true) {
            while (true) {
                while (toProIterator.hasNext()) {
                    IDataEntityProperty pro = (IDataEntityProperty) toProIterator.next();
                    String toProName = pro.getName();
                    // The value is read from the source under the mapped name, while the
                    // target name is used for the set call.
                    String fromProName = toProName;
                    // A rename entry takes precedence over ignoreKeys, so a target name listed in
                    // transKeyMap is copied even when it is also in ignoreKeys. For example,
                    // transKeyMap {name=oldname} sets the target's name from the source's oldname,
                    // provided the source has oldname.
                    String customKey = (String) transKeyMap.get(toProName);
                    if (StringUtils.isNotBlank(customKey)) {
                        fromProName = customKey;
                    } else if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
                        continue;
                    }

                    if (fromPsSet.contains(fromProName) && toPsSet.contains(toProName)) {
                        // The target primary key is set to null rather than copied, so the copy
                        // never carries the source id.
                        if (toProName.equals(primaryKey)) {
                            toObj.set(toProName, null);
                        } else {
                            Object value = fromObj.get(fromProName);
                            // Entry collections are not shared with the source; their rows are
                            // rebuilt in the target's own collection.
                            if (value instanceof DynamicObjectCollection) {
                                DynamicObjectCollection toEntity = copyEntryEntity(value, toObj, toProName, ignoreKeys, transKeyMap);
                                toObj.set(toProName, toEntity);
                            } else {
                                toObj.set(toProName, value);
                            }
                        }
                    }
                }

                // Exits once every target property has been visited, so the enclosing loops never
                // repeat.
                return;
            }
        }
    }

    /**
     * Clears the target's existing collection and fills it with new rows of the target entry type.
     * Each new row is copied from its source row under the same ignore and rename rules. If the
     * target has no collection under that name, null is returned and the caller sets the property
     * to null.
     */
    private static DynamicObjectCollection copyEntryEntity(Object value, DynamicObject toObj, String toProName, Set<String> ignoreKeys, Map<String, String> transKeyMap) {
        DynamicObjectCollection formEntity = (DynamicObjectCollection) value;
        DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
        if (toEntity != null) {
            toEntity.clear();
            DynamicObjectType entityType = toEntity.getDynamicObjectType();
            Iterator entryIterator = formEntity.iterator();

            while (entryIterator.hasNext()) {
                DynamicObject baseEntry = (DynamicObject) entryIterator.next();
                DynamicObject newEntry = new DynamicObject(entityType);
                copy(baseEntry, newEntry, ignoreKeys, transKeyMap);
                toEntity.add(newEntry);
            }
        }
        return toEntity;
    }
}
