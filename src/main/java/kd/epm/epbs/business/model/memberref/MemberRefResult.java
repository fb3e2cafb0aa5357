/*
 * Outcome of a reference check: success carries no references, while the fail factories set hasRef
 * and either a ready message or the list of references, leaving the other null.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.Collections;
import java.util.List;

public class MemberRefResult {
    /**
     * 是否被引用
     */
    private boolean hasRef;

    /**
     * 引用的数据
     */
    private List<RefBean> hasRefList;

    /**
     * Stays null from fail(List) until MemberRefHelper composes text from the list.
     */
    private String msg;

    /**
     * 验证失败
     */
    public static MemberRefResult fail(String msg){
        MemberRefResult memberRefResult = new MemberRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.msg = msg;
        return memberRefResult;
    }

    /**
     * 验证失败
     */
    public static MemberRefResult fail(RefBean refBean){
        // Wraps the bean in a single-element list, which Collections.singletonList makes
        // unmodifiable.
        return fail(Collections.singletonList(refBean));
    }

    /**
     * 验证失败
     */
    public static MemberRefResult fail(List<RefBean> hasRefList){
        MemberRefResult memberRefResult = new MemberRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.hasRefList = hasRefList;
        return memberRefResult;
    }

    /**
     * 验证成功
     */
    public static MemberRefResult success(){
        // Both hasRefList and msg stay null here, so callers read them only when isHasRef is true.
        MemberRefResult memberRefResult = new MemberRefResult();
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
