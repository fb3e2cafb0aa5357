package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

/**
 * The user of the current request.
 */
public final class UserUtils {
    private UserUtils() {
    }

    public static Long getUserId() {
        // A user id that is not numeric text throws NumberFormatException.
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
