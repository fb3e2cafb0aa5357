/*
 * One reference found for a member: the member id plus either a finished message or the referring
 * business number and name, from which MemberRefHelper later composes the message.
 */
package kd.epm.epbs.business.model.memberref;

import java.io.Serializable;

public class RefBean implements Serializable {

    private long memberId;

    private String bizNumber;

    private String bizName;

    private String bizMsg;


    /**
     * Used when the checker words the message itself; bizNumber and bizName stay null.
     */
    public RefBean(long memberId, String bizMsg) {
        this.memberId = memberId;
        this.bizMsg = bizMsg;
    }

    /**
     * Leaves bizMsg null so MemberRefHelper fills it in.
     */
    public RefBean(long memberId, String bizNumber, String bizName) {
        this.memberId = memberId;
        this.bizNumber = bizNumber;
        this.bizName = bizName;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public String getBizMsg() {
        return bizMsg;
    }

    public void setBizMsg(String bizMsg) {
        this.bizMsg = bizMsg;
    }
}
