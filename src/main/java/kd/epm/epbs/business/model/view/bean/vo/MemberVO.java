/*
 * Mutable in-memory implementation of IMemberVO. It also holds an old parent id and an old level,
 * which the interface does not declare. A new instance is enabled, is a leaf and sits at level 0,
 * and its object fields are null.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;

public class MemberVO implements IMemberVO {

    private Long id = null;

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    private String number = null;

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    private ILocaleString name = null;

    @Override
    public void setName(ILocaleString name) {
        this.name = name;
    }

    /**
     * Wraps the text in a LocaleString keyed by the current language from Lang.get(). Any other
     * languages that a previously set ILocaleString held are dropped.
     */
    @Override
    public void setName(String name) {
        this.name = new LocaleString(Lang.get().toString(), name);
    }

    @Override
    public ILocaleString getName() {
        return name;
    }

    /**
     * Returns the value for the current locale, or null when no name was set.
     */
    @Override
    public String getLocaleName() {
        return name != null ? name.getLocaleValue() : null;
    }

    private ILocaleString shortName = null;

    @Override
    public void setShortName(String simpleName) {
        // Like setName(String), this stores the text only under the current language.
        this.shortName = new LocaleString(Lang.get().toString(), simpleName);
    }

    @Override
    public ILocaleString getShortName() {
        return shortName;
    }

    @Override
    public String getLocaleShortName() {
        return shortName != null ? shortName.getLocaleValue() : null;
    }

    private String longNumber = null;
    /**
     * This is a primitive, so it reads 0 until setViewId is called.
     */
    private long viewId;

    @Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public String getLongNumber() {
        return this.longNumber;
    }

    @Override
    public long getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    private String aggoprt = null;

    @Override
    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    @Override
    public String getAggoprt() {
        return aggoprt;
    }

    private Long refMemberId = null;
    private String parentNumber;

    @Override
    public void setRefMemberId(Long refMemberId) {
        this.refMemberId = refMemberId;
    }

    @Override
    public Long getRefMemberId() {
        return this.refMemberId;
    }

    @Override
    public String getParentNumber() {
        return parentNumber;
    }

    @Override
    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    private Long parentId = null;

    @Override
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public Long getParentId() {
        return this.parentId;
    }

    /**
     * Not declared in IMemberVO, so callers need the MemberVO type to reach this field and
     * oldLevel.
     */
    private Long oldParentId = null;

    public void setOldParentId(Long oldParentId) {
        this.oldParentId = oldParentId;
    }

    public Long getOldParentId() {
        return oldParentId;
    }

    private int oldLevel = 0;

    public void setOldLevel(int oldLevel) {
        this.oldLevel = oldLevel;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    /**
     * Defaults to true, so a member is enabled unless set otherwise; toMemberObject stores it as
     * "1" or "0".
     */
    private boolean enable = true;

    @Override
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean isEnable() {
        return this.enable;
    }

    private int level = 0;

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    /**
     * Defaults to true, so a member counts as a leaf until it is marked otherwise.
     */
    private boolean isLeaf = true;

    @Override
    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    @Override
    public boolean isLeaf() {
        return this.isLeaf;
    }

    private String description = null;

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * Null until setPropValues or the first addPropValue call, so getPropValues can return null.
     */
    private Map<String, String> propValues = null;

    @Override
    public void setPropValues(Map<String, String> propValues) {
        // Keeps the given map by reference, so later addPropValue calls also change the caller's
        // map.
        this.propValues = propValues;
    }

    @Override
    public Map<String, String> getPropValues() {
        return this.propValues;
    }

    /**
     * Ignores a null or empty key, creates the HashMap on first use, and overwrites any earlier
     * value stored under the same key.
     */
    @Override
    public void addPropValue(String prop, String propValue) {
        if (StringUtils.isEmpty(prop)) {
            return;
        }
        if (propValues == null) {
            propValues = Maps.newHashMap();
        }
        propValues.put(prop, propValue);
    }
}
