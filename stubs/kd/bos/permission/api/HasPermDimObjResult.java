// Stand-in of the host platform's permitted dimension objects, written for this project.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * The objects of an isolation dimension (e.g. models) a user holds a permission on; all of them when
 * hasAllDimObjPerm.
 */
public class HasPermDimObjResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean allDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
