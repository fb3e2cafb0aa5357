/*
 * Flat record of one traced operation, as passed to TraceOpLogService for saving. Most string
 * setters cut their input to a fixed length: 50 characters for names and codes, 300 for the
 * description and 500 for the detail. traceid and extinfo are stored whole, and a null value
 * passes through unchanged.
 */
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;
import java.util.Date;

public class TraceOpLog implements Serializable {

    private static final long serialVersionUID = 3358784305749189592L;

    private String username;

    /**
     * 操作动作(界面)
     */
    private String opname;

    /**
     * 操作描述
     */
    private String opdesc;

    /**
     * 操作时间
     */
    private Date opdate;

    /**
     * 全局唯一跟踪ID
     */
    private String traceid;

    /**
     * 操作详情
     */
    private String detail;


    /**
     * 追溯日志唯一标识
     */
    private long uniqueid;

    /**
     * 用户ID
     */
    private long userid;

    /**
     * 操作类型
     */
    private String optype;
    /**
     * 操作对象类型
     */
    private String optarget;
    /**
     * 操作对象编号
     */
    private String optargetnum;

    /**
     * 日志业务扩展信息
     */
    private String extinfo;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {

        this.username = substring(username, 50);
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = substring(opname, 50);
    }

    public String getOpdesc() {
        return opdesc;
    }

    public void setOpdesc(String opdesc) {
        // Cut to 300 characters, so descriptions appended with ";" in OlapTraceServiceHelper lose
        // any tail past that length.
        this.opdesc = substring(opdesc, 300);
    }

    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getDetail() {
        return detail;
    }


    public void setDetail(String detail) {
        // The stack text built in OlapTraceServiceHelper can exceed 500 by its last frame before
        // that loop stops, and is cut here.
        this.detail = substring(detail, 500);
    }


    public long getUniqueid() {
        return uniqueid;
    }

    /**
     * Takes a primitive, so a caller passing a null Long fails with NullPointerException on
     * unboxing.
     */
    public void setUniqueid(long uniqueid) {
        this.uniqueid = uniqueid;
    }

    public long getUserid() {
        return userid;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public String getOptype() {
        return optype;
    }

    public void setOptype(String optype) {
        this.optype = substring(optype, 50);
    }

    public String getOptarget() {
        return optarget;
    }

    public void setOptarget(String optarget) {
        this.optarget = substring(optarget, 50);
    }

    public String getOptargetnum() {
        return optargetnum;
    }

    public void setOptargetnum(String optargetnum) {
        this.optargetnum = substring(optargetnum, 50);
    }

    public String getExtinfo() {
        return extinfo;
    }

    public void setExtinfo(String extinfo) {
        this.extinfo = extinfo;
    }

    /**
     * Length counts UTF-16 chars, so a 60-character name becomes its first 50; null values and
     * values at or under the limit are returned as given.
     */
    private String substring(String value, int len) {
        if (value != null && value.length() > len) {
            value = value.substring(0, len);
        }
        return value;
    }
}
