/*
 * Holds one second-level tab row. It extends an authorization setting row, built from the group
 * set id and its own pkId, and adds the member beans of the row, an order index and a permission
 * value. Two rows count as equal when their pkIds match.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.epm.epbs.business.permission.data.AuthSetRowBean;

/**
 * 二级页签对象
 */
public class TabRowBean extends AuthSetRowBean {
    private static final long serialVersionUID = 6986780168136294470L;
    /**
     * Null until the first addPermMemberBean or a setter call.
     */
    private List<PermMemberBean> permMemberBeanList;
    private int dseq;
    private int permVal;

    /**
     * Alone decides equality and hash code.
     */
    private long pkId;
    public TabRowBean(long groupsetId, long pkId) {
        super(groupsetId);
        this.pkId = pkId;
    }

    public long getPkId() {
        return pkId;
    }

    public List<PermMemberBean> getPermMemberBeanList() {
        return permMemberBeanList;
    }

    public void setPermMemberBeanList(List<PermMemberBean> permMemberBeanList) {
        this.permMemberBeanList = permMemberBeanList;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public int getPermVal() {
        return permVal;
    }

    public void setPermVal(int permVal) {
        this.permVal = permVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TabRowBean tabRowBean = (TabRowBean) o;
        return pkId == tabRowBean.pkId;
    }

    @Override
    public int hashCode() {
        // Hashes only pkId, which keeps it consistent with equals.
        return Objects.hash(pkId);
    }

    public void addPermMemberBean(PermMemberBean permMemberBean) {
        // The list is made on first add, so the getter may still return null before any add.
        if (permMemberBeanList == null) {
            permMemberBeanList = new ArrayList<>();
        }
        permMemberBeanList.add(permMemberBean);
    }
}
