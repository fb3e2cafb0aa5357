package kd.epm.epbs.business.mservice;

import java.io.Serializable;

/**
 * The answer of a data-model service: code 200 and the data, or another code and the reason.
 */
public class EPDMDataResponse<T> implements Serializable {
    /**
     * Only this code means success; ERROR is one failure code among any other.
     */
    public static final int SUCCESS = 200;
    public static final int ERROR = 500;

    private final int code;
    private final String message;
    /**
     * Serialised with the response, so the data must be Serializable.
     */
    private final T data;

    public EPDMDataResponse(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
