// Stand-in of the host platform's licence check result, written for this project.
package kd.bos.license.api;

import java.io.Serializable;

/**
 * The licence server's answer: whether the licence is held, and its message.
 */
public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean hasLicense;
    private final String msg;
    private String cancelFormShowParameter;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The page to show instead of a form that is not licensed; null when the server names none. */
    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
