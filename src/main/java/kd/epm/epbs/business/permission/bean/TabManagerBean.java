/*
 * Holds one first-level tab of the permission page, grouped by main dimension. It carries the
 * group, model, permission tree and business ids, the key of its data-control entry, and the
 * second-level rows beneath it. addTabRowBean creates the row list on first use. diff compares
 * this tab with another by model id only and returns a localized change message, or an empty
 * string.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;

/**
 * 一级页签bean  维度分录 ，按照主维度 分录
 */
public class TabManagerBean extends TabBaseBean{
    private static final long serialVersionUID = 4758189620777483414L;

    /**
     * Set by the only constructor and replaceable through setGroupId.
     */
    private long groupId;

    /** 数据控制分录的主键，通过该属性找到对应分录数据，新增默认null*/
    private String parentTabKey;

    private int authType;

    private long modelId;

    private long permTreeId;

    /** 对应主数据授权业务处理id*/
    private long bizId;

    /**
     * Null until addTabRowBean or setTabRowBeans runs, so getTabRowBeans can return null.
     */
    private List<TabRowBean> tabRowBeans;

    /**
     * Kept apart from the inherited data and from the tab rows.
     */
    private AuthSetRowBean  authSetRowBean;

    public TabManagerBean(long groupId) {
        this.groupId = groupId;
    }

    public long getPermTreeId() {
        return permTreeId;
    }

    public void setPermTreeId(long permTreeId) {
        this.permTreeId = permTreeId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getParentTabKey() {
        return parentTabKey;
    }

    public void setParentTabKey(String parentTabKey) {
        this.parentTabKey = parentTabKey;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getBizId() {
        return bizId;
    }

    public void setBizId(long bizId) {
        this.bizId = bizId;
    }

    public List<TabRowBean> getTabRowBeans() {
        return tabRowBeans;
    }

    public void setTabRowBeans(List<TabRowBean> tabRowBeans) {
        this.tabRowBeans = tabRowBeans;
    }

    public void addTabRowBean(TabRowBean tabRowBean){
        // Creating the list here lets callers add rows without first setting a list.
        if (tabRowBeans == null){
            tabRowBeans = new ArrayList<>();
        }
        tabRowBeans.add(tabRowBean);
    }

    public AuthSetRowBean getAuthSetRowBean() {
        return authSetRowBean;
    }

    public void setAuthSetRowBean(AuthSetRowBean authSetRowBean) {
        this.authSetRowBean = authSetRowBean;
    }


    /**
     * Only modelId is compared, so tabs that differ in any other field still yield "". The
     * argument's id is reported as the old value and this tab's id as the new one.
     */
    public String diff(TabManagerBean tabManagerBean) {
        if (tabManagerBean.getModelId() != getModelId()) {
            return diffMessage(ResManager.loadKDString("体系", "TabManagerBean_1", "epm-epbs-business"), tabManagerBean.getModelId(),
                this.getModelId());
        }
        return "";
    }

    /**
     * The template uses positional placeholders, so the label, old value and new value fill slots
     * 1, 2 and 3 in that order.
     */
    private String diffMessage(String content, Object before, Object after) {
        return String.format(ResManager.loadKDString("%1$s从%2$s修改为%3$s", "TabManagerBean_2", "epm-epbs-business"), content, before.toString(), after.toString());
    }
}
