/*
 * Defines a member value object: id, number, localized name and short name, view, hierarchy data
 * (long number, parent, level, leaf), aggregation, enable flag, description and a map of extra
 * property values keyed by property name.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public interface IMemberVO {

    void setId(Long id);

    Long getId();

    void setNumber(String number);

    String getNumber();

    void setName(ILocaleString name);

    void setName(String name);

    ILocaleString getName();

    String getLocaleName();

    void setShortName(String simpleName);

    ILocaleString getShortName();

    String getLocaleShortName();

    long getViewId();

    void setViewId(long viewId);

    void setLongNumber(String longNumber);

    String getLongNumber();

    void setAggoprt(String aggoprt);

    String getAggoprt();

    void setParentId(Long parentId);

    Long getParentId();

    void setParentNumber(String parentNumber);

    String getParentNumber();

    void setRefMemberId(Long refMemberId);

    Long getRefMemberId();

    void setEnable(boolean enable);

    boolean isEnable();

    void setLevel(int level);

    int getLevel();

    void setIsLeaf(boolean isLeaf);

    boolean isLeaf();

    void setDescription(String description);

    String getDescription();

    Map<String, String> getPropValues();

    void setPropValues(Map<String, String> propValues);

    void addPropValue(String prop, String propValue);
}
