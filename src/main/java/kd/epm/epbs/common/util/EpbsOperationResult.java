package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * Outcome of an operation: success, or failure with a message for the user.
 */
public class EpbsOperationResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private T data;

    /** A successful result with no message. */
    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
