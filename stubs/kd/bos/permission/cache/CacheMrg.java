// Stand-in of the host platform's permission cache manager, written for this project.
package kd.bos.permission.cache;

/**
 * The permission caches. The stand-in's permission service reads the permission tables on every
 * check and keeps nothing, so there is nothing to clear.
 */
public final class CacheMrg {
    private CacheMrg() {
    }

    public static void clearAllCache() {
    }

    public static void clearHasEnableOldAdmin() {
    }
}
