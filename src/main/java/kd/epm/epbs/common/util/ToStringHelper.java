/*
 * Builds a text of an object's fields by reflection, walking from its class up through its
 * superclasses and stopping before Object, so a subclass's fields come before those it inherits.
 */
package kd.epm.epbs.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Text of an object's fields for messages, e.g. "SQLBuilder{_cubecatalog=C1, top=-1, ...}".
 */
public final class ToStringHelper {
    private ToStringHelper() {
    }

    /** The class name and every non-static field, arrays element by element. */
    public static String deepToString(Object obj) {
        if (obj == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                // Lets private fields be read; a field it still cannot read shows as "?".
                f.setAccessible(true);
                Object v;
                try {
                    v = f.get(obj);
                } catch (IllegalAccessException e) {
                    v = "?";
                }
                // Object arrays, nested ones too, are listed element by element; primitive arrays
                // go through String.valueOf.
                sb.append(first ? "" : ", ").append(f.getName()).append('=')
                        .append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : String.valueOf(v));
                first = false;
            }
        }
        return sb.append('}').toString();
    }
}
