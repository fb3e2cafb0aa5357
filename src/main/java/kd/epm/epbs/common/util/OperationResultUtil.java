package kd.epm.epbs.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Turns a failed operation into an exception.
 */
public final class OperationResultUtil {
    private OperationResultUtil() {
    }

    /** Throws KDBizException with the operation's message. */
    public static void throwOperationResult(OperationResult result) {
        // This throws even when the result succeeded, so call it only after a failure.
        throw new KDBizException(result.getMessage());
    }
}
