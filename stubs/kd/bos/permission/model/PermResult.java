// Stand-in of the host platform's permission result, written for this project.
package kd.bos.permission.model;

import java.io.Serializable;

public class PermResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;
    private final String msg;

    public PermResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public static PermResult ok() {
        return new PermResult(true, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
