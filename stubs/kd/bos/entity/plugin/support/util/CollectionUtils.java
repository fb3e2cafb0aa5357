// Stand-in of the host platform's plug-in collection helpers, written for this project.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
