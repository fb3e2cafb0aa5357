// Stand-in of the host platform's permission result, written for this project.
package kd.bos.permission.model;

import java.io.Serializable;

public class PermResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;

    public PermResult(boolean success) {
        this.success = success;
    }

    public static PermResult ok() {
        return new PermResult(true);
    }

    public boolean isSuccess() {
        return success;
    }
}
