/*
 * Holds one permission row member: its id or number, the scope code (10 unless set), dimension and
 * entity numbers, display name, sequence, view name and fields to disable. getInfoDim packs pkId,
 * memberid and entityNumber into one string joined by the full-width ampersand, and setInfoDim
 * unpacks that string back onto the same three fields.
 */
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 行成员bean
 */
public class PermMemberBean implements Serializable {
    private static final long serialVersionUID = 8108941808788124027L;
    /**
     * Zero unless passed to the constructor or set directly, or parsed from the first part of an
     * info string.
     */
    private long pkId;
    /**
     * 成员id/成员number
     */
    private String memberid = "";
    /**
     * 包含下级
     */
    private int scope = 10;

    /**
     * 维度number
     */
    private String dimnumber = "";

    private String entityNumber = "";
    /**
     * 成员name
     */
    private String name = "";
    /**
     * 里面的子元素序列
     */
    private int seq;

    /**
     * 成员对应视图名称
     */
    private String viewName;

    /**
     * 禁用部分字段
     */
    private String[] disableFields;

    public PermMemberBean(long pkId) {
        this.pkId = pkId;
    }

    public PermMemberBean() {
    }

    public long getPkId() {
        return pkId;
    }

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getInfoDim() {
        // For example pkId 5, memberid "A" and entityNumber "E" give "5＆A＆E".
        return getPkId() + "＆" + getMemberid() + "＆" + getEntityNumber();
    }

    /**
     * Nothing changes when infoDim is empty.
     */
    public void setInfoDim(String infoDim) {
        if (StringUtils.isNotEmpty(infoDim)) {
            // The limit -1 keeps trailing empty parts, so "5＆A＆" still splits into three parts and
            // clears entityNumber to "".
            String[] split = infoDim.split("＆", -1);
            // pkId is taken from the first part whatever the part count.
            setPkId(IDUtils.toLong(split[0]));
            // Any other count, such as a bare "5", leaves memberid and entityNumber as they were.
            if (split.length == 3) {
                this.memberid = split[1];
                setEntityNumber(split[2]);
            }
        }
    }

    public String[] getDisableFields() {
        return disableFields;
    }

    /**
     * The array is stored as passed, with no copy, and stays null until set.
     */
    public void setDisableFields(String... disableFields) {
        this.disableFields = disableFields;
    }


}
