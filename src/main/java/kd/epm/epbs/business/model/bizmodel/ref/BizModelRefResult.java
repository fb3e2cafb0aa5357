/*
 * Holds the outcome of a business-model delete reference check: whether a reference exists, the
 * referencing items and an optional message. The factory methods set the flag, and the helper
 * fills in the message later.
 */
package kd.epm.epbs.business.model.bizmodel.ref;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

public class BizModelRefResult {
    private boolean hasRef;
    private List<RefBean> hasRefList;
    private String msg;

    public static BizModelRefResult fail(RefBean refBean) {
        // Wraps the single bean in an immutable singleton list, so callers must not add to the
        // returned list.
        return fail(Collections.singletonList(refBean));
    }

    public static BizModelRefResult fail(List<RefBean> hasRefList) {
        BizModelRefResult memberRefResult = new BizModelRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.hasRefList = hasRefList;
        return memberRefResult;
    }

    public static BizModelRefResult success() {
        BizModelRefResult memberRefResult = new BizModelRefResult();
        // Success leaves the list and message null, so read them only when isHasRef is true.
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
