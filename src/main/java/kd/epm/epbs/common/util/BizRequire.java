package kd.epm.epbs.common.util;

import kd.bos.exception.KDBizException;

/**
 * Business checks that refuse with the given message.
 */
public final class BizRequire {
    private BizRequire() {
    }

    /** Throws KDBizException with the message unless the condition holds. */
    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new KDBizException(message);
        }
    }

    /** Throws KDBizException with the message when the condition holds. */
    public static void isFalse(boolean condition, String message) {
        isTrue(!condition, message);
    }
}
