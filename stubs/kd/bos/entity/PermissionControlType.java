// Stand-in of the host platform's permission control of a form, written for this project.
package kd.bos.entity;

import java.io.Serializable;
import java.util.List;

/**
 * How the platform checks permissions on a form: whether its functions are checked, the isolation
 * dimension they are checked on (e.g. "DIM_EPBS_MODEL") and the apps the form is published to.
 */
public class PermissionControlType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean controlFunction;
    private final String dimension;
    private final List<String> publishApps;

    public PermissionControlType(boolean controlFunction, String dimension, List<String> publishApps) {
        this.controlFunction = controlFunction;
        this.dimension = dimension;
        this.publishApps = publishApps;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    public String getDimension() {
        return dimension;
    }

    /** The ids of the apps the form is published to; null when it is not published elsewhere. */
    public List<String> getPublishApps() {
        return publishApps;
    }
}
