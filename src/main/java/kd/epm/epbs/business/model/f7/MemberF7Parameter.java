/*
 * Carries the settings a member F7 selector needs and hands out the objects that use them. It
 * fixes the form ids, the default field list and sort order, the range choices and the view
 * filter. It loads permitted member ids through the permission factory. It also creates the
 * CusPropertyTreeBuilder and DynamicTreeBuilder, which read these settings back through
 * getF7Parameter. The business model id, the selected dimension members and the enable-dimension
 * flag are mutable state; for example, CusPropertyTreeBuilder reads the business model id.
 */
package kd.epm.epbs.business.model.f7;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class MemberF7Parameter extends AbstractMemberF7Parameter {
    /**
     * member permission type
     */
    private DataPermTypeEnum permType;

    /**
     * Setting the permission type
     * @param permType
     */
    public void setPermType(DataPermTypeEnum permType) {
        this.permType = permType;
    }

    /**
     * Getting the permission type
     */
    public DataPermTypeEnum getPermType() {
        return permType;
    }

    public MemberF7Parameter() {
    }

    public MemberF7Parameter(@NotNull Long modelId) {
        setModelId(modelId);
    }

    public MemberF7Parameter(@NotNull Long modelId, @NotNull Long dimensionId) {
        super(modelId, dimensionId);
    }

    public MemberF7Parameter(@NotNull Long modelId,
                             @NotNull String dimensionNumber) {
        super(modelId, dimensionNumber);
    }

    public MemberF7Parameter(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        super(modelId, dimension);
    }

    /**
     * Builds a permission context for the model and view, then asks the factory for every member
     * id of this dimension that the context grants. For example, with no type set the lookup runs
     * as READ_WRITE.
     */
    protected Set<Long> loadPermission() {
        PermContext ctx = new EpbsPermContext(getModelId(), permType == null ? DataPermTypeEnum.READ_WRITE : permType);
        ctx.setViewId(IDUtils.toLong(getViewId()));
        return (Set) DimPermFactory.getInstance().getAllMembIds(ctx, this.getDimensionNumber());
    }

    protected QFilter getSelectRangeFilter() {
        return null;
    }

    protected boolean isMember(Long memberId) {
        return false;
    }

    public boolean canShowCustomProperty(){
        return true;
    }

    /**
     * Builds nine combo items in the fixed order below, each labelled with the enum's name and
     * valued with its index converted to a string.
     */
    public List<ComboItem> getRangeItems() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB_EXCLUDE.getName()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB.getName()), String.valueOf(RangeEnum.DIRECTSUB.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.PEERS_EXCLUDE.getName()), String.valueOf(RangeEnum.PEERS_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.PEERS.getName()), String.valueOf(RangeEnum.PEERS.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
        return items;
    }

    @Override
    public boolean isView() {
        return false;
    }

    @Override
    public String getF7FormId() {
        return "epbs_new_memberf7";
    }

    @Override
    public String getF8FormId() {
        return "epbs_new_memberf8";
    }

    /**
     * Falls back to a default column list when no fields were set. The parent.id and level columns
     * are read by the tree builders in this package to link children and find roots.
     */
    @Override
    public String fields() {
        String result = getFields();
        // StringUtils.isEmpty treats both null and an empty string as unset, so either one selects
        // the default.
        if (StringUtils.isEmpty(getFields())) {
            result = "id,name,number,shownumber,parent.id,isleaf,level";
        }
        return result;
    }

    @Override
    public CusPropertyTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new CusPropertyTreeBuilder(f7Parameter);
    }

    @Override
    public DynamicTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new DynamicTreeBuilder(f7Parameter);
    }

    @Override
    public QFBuilder filters(boolean isBuildTree) {
        QFBuilder filters = super.filters(isBuildTree);
        // Restrict to the current view when one is set
        if (IDUtils.isNotNull(getViewId())) {
            filters.add(new QFilter("view", "=", getViewId()));
        }
        return filters;
    }

    @Override
    protected void initBaseParam(@NotNull Long modelId, DynamicObject dimension) {
        super.initBaseParam(modelId, dimension);
    }
    /**
     * Looks up a dimension of the given model by number. It returns id, name, number and short
     * number, plus the dimension type's member tree model and show-view flag under the aliases
     * membermodel and isshowview.
     */
    protected DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", dimensionNumber);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        return QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"),
            "id,name,number,dtypeid.membertreemodel as membermodel,dtypeid.isshowview as isshowview,shortnumber", builder.toArray());
    }

    /**
     * Unlike the number overload, this takes the model from getModelId, so the model id must
     * already be set when it runs.
     */
    protected DynamicObject getDimension(@NotNull Long dimensionId) {
        QFilter qFilter = new QFilter("id", "=", dimensionId);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        return QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"),
            "id,name,number,dtypeid.membertreemodel as membermodel,dtypeid.isshowview as isshowview,shortnumber", qFilter.toArray());
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * Read by CusPropertyTreeBuilder to limit custom properties to this business model or to
     * common scope.
     */
    private long bizModelId;

    /**
     * Change it through setEnableDimension so that the clear-on-view-change flag stays its
     * opposite.
     */
    private boolean enableDimension = false;

    /**
     * Stays null until it is set or until the first addSelectedDimMemberList call creates it.
     */
    private List<SelectedDimMember> selectedDimMemberList;

    public boolean isEnableDimension() {
        return enableDimension;
    }

    public List<SelectedDimMember> getSelectedDimMemberList() {
        return selectedDimMemberList;
    }

    public void setSelectedDimMemberList(List<SelectedDimMember> selectedDimMemberList) {
        this.selectedDimMemberList = selectedDimMemberList;
    }

    public void addSelectedDimMemberList(SelectedDimMember selectedDimMember){
        if(selectedDimMemberList == null){
            selectedDimMemberList = new ArrayList<>(10);
        }
        selectedDimMemberList.add(selectedDimMember);
    }

    /**
     * Keeps the two flags opposite. Enabling dimensions stops the selection from being cleared
     * when the view changes, and disabling it turns clearing back on.
     */
    public void setEnableDimension(boolean enableDimension) {
        this.enableDimension = enableDimension;
        setClearSelectWhenChangeView(!enableDimension);
    }

    /**
     * The default is written into the orderBy field on first read, so later reads return
     * "level,dseq" even if nothing set it.
     */
    public String getOrderBy() {
        // Sort by level first so parent nodes come before child nodes
        if(StringUtils.isEmpty(orderBy)){
            orderBy = "level,dseq";
        }
        return orderBy;
    }

    @Override
    public boolean isNewReturn(){
        return true;
    }
}
