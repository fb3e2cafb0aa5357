/*
 * Holds the outcome of one model reference check. The outcome is a reference flag plus either a
 * list of referencing records or a prepared message. The factory methods fix which of the two is
 * filled. The delete helper later adds a message to list-based failures through setMsg.
 */
package kd.epm.epbs.business.model.sysmodel;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

/**
 * @description 体系引用结果
 */
public class ModelRefResult {

    /**
     * 是否被引用
     */
    private boolean hasRef;

    /**
     * 如果有相关引用，则将引用记录返回
     */
    private List<RefBean> hasRefList;
    /**
     * 指定提示信息
     */
    private String msg;

    /**
     * Wraps the bean in Collections.singletonList, which cannot be modified, so callers must not
     * add to the returned list.
     */
    public static ModelRefResult fail(RefBean refBean) {
        return fail(Collections.singletonList(refBean));
    }

    /**
     * msg stays null here, and that is the signal for ModelDeleteRefHelper to build a message from
     * the list.
     */
    public static ModelRefResult fail(List<RefBean> hasRefList) {
        ModelRefResult memberRefResult = new ModelRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.hasRefList = hasRefList;
        return memberRefResult;
    }

    /**
     * Both hasRefList and msg are null, so callers read isHasRef before touching either of them.
     */
    public static ModelRefResult success() {
        ModelRefResult memberRefResult = new ModelRefResult();
        memberRefResult.hasRef = false;
        return memberRefResult;
    }

    /**
     * hasRefList stays null, so the message text alone describes the conflict.
     */
    public static ModelRefResult failMsg(String errorMsg) {
        ModelRefResult memberRefResult = new ModelRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.msg = errorMsg;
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

    /**
     * ModelDeleteRefHelper uses this to store the message it formats for list-only failures.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }
}
