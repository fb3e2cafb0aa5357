/*
 * Holds the result of a dimension delete reference check: a flag, the referencing items and a
 * message. fail stores items for the helper to describe. failMsg stores a finished message with no
 * items, and success leaves both null.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

public class DimRefResult {
    private boolean hasRef;
    private List<RefBean> hasRefList;
    private String msg;

    public static DimRefResult fail(RefBean refBean) {
        // Uses an immutable singleton list, so the items must not be changed later.
        return fail(Collections.singletonList(refBean));
    }

    public static DimRefResult fail(List<RefBean> hasRefList) {
        DimRefResult memberRefResult = new DimRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.hasRefList = hasRefList;
        return memberRefResult;
    }

    /**
     * The list stays null. Because msg is already set, the helper skips its message-building
     * branch.
     */
    public static DimRefResult failMsg(String errorMsg) {
        DimRefResult memberRefResult = new DimRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.msg = errorMsg;
        return memberRefResult;
    }

    public static DimRefResult success() {
        DimRefResult memberRefResult = new DimRefResult();
        memberRefResult.hasRef = false;
        return memberRefResult;
    }

    public boolean isHasRef() {
        return hasRef;
    }

    public void setHasRef(boolean hasRef) {
        this.hasRef = hasRef;
    }

    public List<RefBean> getHasRefList() {
        return hasRefList;
    }

    public void setHasRefList(List<RefBean> hasRefList) {
        this.hasRefList = hasRefList;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
