// Stand-in of the host platform's cache key helper, written for this project: keys come from the request context.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    /** The account id of the current request context. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
