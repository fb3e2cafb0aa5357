/*
 * Business exception for save-side errors, built on KDBizException so it can carry either a plain
 * message or an ErrorCode with format arguments, with or without a cause.
 */
package kd.epm.epbs.business.relation.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class RdSaveException extends KDBizException {

    public RdSaveException(String message) {
        super(message);
    }

    public RdSaveException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public RdSaveException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }


}
