package kd.epm.epbs.common.member.f7;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.f7.tree.BaseCusPropertyTreeBuilder;
import kd.epm.epbs.common.member.f7.tree.BaseDynamicTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * What a member picker (F7 list, F8 tree) shows: the members of one dimension of a model, from the
 * dimension type's member tree entity, with the members picked before. The picker gets it as JSON.
 */
public abstract class AbstractMemberF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so not part of the serialised parameter.
     */
    protected static final Log log = LogFactory.getLog(AbstractMemberF7Parameter.class);

    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String entityNumber;
    private Long viewId;
    private String fields;
    protected String orderBy;
    private int functionType;
    private int showType;
    private boolean canSelectRoot;
    private boolean showNotEnable;
    private boolean showDisable;
    /**
     * On unless a caller turns it off.
     */
    private boolean showCustomProperty = true;
    private boolean enableView;
    /**
     * On unless a caller turns it off.
     */
    private boolean clearSelectWhenChangeView = true;
    private Set<Long> selectRangeIds;
    /**
     * Final and ordered. The setters copy into it, so picking order is kept and the map is never
     * replaced.
     */
    private final Map<Long, Integer> selectIds = new LinkedHashMap<>();

    public AbstractMemberF7Parameter() {
    }

    public AbstractMemberF7Parameter(Long modelId, Long dimensionId) {
        this.modelId = modelId;
        // getDimension runs during construction, before a subclass's own fields are set, so it
        // must not rely on them.
        initBaseParam(modelId, getDimension(dimensionId));
    }

    public AbstractMemberF7Parameter(Long modelId, String dimensionNumber) {
        initBaseParam(modelId, getDimension(modelId, dimensionNumber));
    }

    public AbstractMemberF7Parameter(Long modelId, DynamicObject dimension) {
        initBaseParam(modelId, dimension);
    }

    /** The model's dimension with the number (id, number, membermodel), or null. */
    protected abstract DynamicObject getDimension(Long modelId, String dimensionNumber);

    /** The dimension with the id (id, number, membermodel), or null. */
    protected abstract DynamicObject getDimension(Long dimensionId);

    /** Takes the model and, when given, the dimension's id, number and member entity ("membermodel"). */
    protected void initBaseParam(Long modelId, DynamicObject dimension) {
        this.modelId = modelId;
        // A null dimension leaves id, number and entity null, which check() then refuses.
        if (dimension != null) {
            this.dimensionId = dimension.getLong("id");
            this.dimensionNumber = dimension.getString("number");
            this.entityNumber = dimension.getString("membermodel");
        }
    }

    /** Refuses a parameter that names no model, dimension or member entity. */
    public void check() {
        // A dimension not found at construction only shows up here, so call this before using the
        // parameter.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || entityNumber == null) {
            throw new KDBizException(ResManager.loadKDString("成员选择缺少体系或维度。", "AbstractMemberF7Parameter_1", "epm-epbs-common"));
        }
    }

    /** Readies the parameter for an F8 picker: single choice until the caller sets function type 1. */
    public void initF8() {
        // Overwrites any earlier setting, so call setFunctionType(1) after this, not before.
        functionType = 0;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    /** The member tree entity the members are read from. */
    public String getEntityNumber() {
        return entityNumber;
    }

    /** The view the members are taken from; null for every view. */
    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /** The fields the caller asked for; null when none. */
    public String getFields() {
        return fields;
    }

    /** The fields read for each member. */
    public String fields() {
        // Gives getFields as is, null included.
        return getFields();
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** 1 when the user picks several members (and those picked before show selected); 0 for one. */
    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public boolean isMultiSelect() {
        // Any value other than 1 counts as single choice.
        return functionType == 1;
    }

    /** How a member shows in a tree (F7TreeUtils.nodeShowType). */
    public int getShowType() {
        return showType;
    }

    /** Whether the dimension's top member may be picked. */
    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    /** Whether disabled members are shown. */
    public boolean isShowNotEnable() {
        return showNotEnable;
    }

    /** Whether disabled members are shown, even where others hide them. */
    public boolean isShowDisable() {
        return showDisable;
    }

    /** Whether the picker offers picking by custom property. */
    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    /** Whether the user may switch the view in the picker. */
    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    /** Whether switching the view drops the members picked so far. */
    public boolean isClearSelectWhenChangeView() {
        return clearSelectWhenChangeView;
    }

    public void setClearSelectWhenChangeView(boolean clearSelectWhenChangeView) {
        this.clearSelectWhenChangeView = clearSelectWhenChangeView;
    }

    /** The only members that may be picked; null for no limit. */
    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    /** The members picked before, each with its range (RangeEnum index). */
    public Map<Long, Integer> getSelectIds() {
        return selectIds;
    }

    /** The members picked before, each with its range (RangeEnum index). */
    public void setSelectIds(Map<Long, Integer> selectIds) {
        // Copies the entries in the given map's order. Later changes to the argument don't reach
        // here, and a null argument throws.
        this.selectIds.clear();
        this.selectIds.putAll(selectIds);
    }

    /** The members picked before, each for itself alone. */
    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds.clear();
        // Every member gets the ONLY range.
        selectIds.forEach(id -> this.selectIds.put(id, RangeEnum.ONLY.getIndex()));
    }

    /** The members picked before as list rows, each with its range as "scope". */
    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Rows follow the picking order kept by the map.
        selectIds.forEach((id, scope) -> {
            ListSelectedRow row = new ListSelectedRow(id);
            Map<String, Object> dataMap = new HashMap<>();
            // Carries the RangeEnum index under the key "scope".
            dataMap.put("scope", scope);
            row.setDataMap(dataMap);
            rows.add(row);
        });
        return rows;
    }

    public String pkField() {
        return "id";
    }

    public QFilter getModelFilter() {
        return new QFilter("model", "=", modelId);
    }

    /**
     * The members' filters: the model and dimension, enabled members only unless disabled ones are
     * shown (a tree keeps them, so its members stay under their parents), and the range.
     */
    public QFBuilder filters(boolean isBuildTree) {
        QFBuilder builder = new QFBuilder();
        builder.add(getModelFilter());
        builder.add("dimension", "=", dimensionId);
        // A tree keeps disabled members so enabled ones under them still have their parents.
        // Either show flag also keeps them in the list.
        if (!isBuildTree && !isShowNotEnable() && !isShowDisable()) {
            builder.add("enable", "=", "1");
        }
        if (selectRangeIds != null) {
            // An empty range still limits the list: it becomes the single id 0 instead of an empty
            // in-list.
            builder.add(pkField(), "in", selectRangeIds.isEmpty() ? Collections.singleton(0L) : selectRangeIds);
        }
        return builder;
    }

    /** The filters of the picker's list. */
    public QFBuilder listFilter() {
        return filters(false);
    }

    /** Whether the picker lists view rows (whose member is in "memberid") rather than members. */
    public abstract boolean isView();

    public abstract String getF7FormId();

    public abstract String getF8FormId();

    /** The floating F8 picker; the F8 form itself unless a subclass names another. */
    public String getF8FloatFormId() {
        // Subclasses override this to float a different form.
        return getF8FormId();
    }

    /** Whether the picker returns the members in the new form (with their ranges). */
    public boolean isNewReturn() {
        // False here, so the picker returns members in the old form unless a subclass says
        // otherwise.
        return false;
    }

    public abstract BaseDynamicTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter);

    public abstract BaseCusPropertyTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter);
}
