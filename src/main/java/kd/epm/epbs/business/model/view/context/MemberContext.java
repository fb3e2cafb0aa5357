/*
 * Holds the state for working with the members of one dimension of a model. It has identifiers
 * fixed at construction, settings changed through setters, and beans looked up only on first use.
 * The constructor resolves the dimension id from the dimension number and captures the current
 * user, request language and time once, so later getters return those snapshot values. Member
 * cache, property cache, dimension, view and property list are fetched through the model cache or
 * cache helpers on first request and then reused.
 */
package kd.epm.epbs.business.model.view.context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.UserUtils;

import org.jetbrains.annotations.NotNull;

public class MemberContext implements IMemberContext {

    private final EpbsModelCache modelCache;
    private EpbsMemberCache memberCache;
    private EpbsPropCache propCache = null;
    private final String dimNumber;
    private final String memberModel;
    private final String memberTable;
    private final Long dimensionId;
    private final Long viewId;
    private Long datasetId = null;
    private final Long userId;
    private final Date date;
    private final Lang lang;
    /**
     * Permission checks stay on unless a caller switches them off.
     */
    private boolean checkPermission = true;


    @Override
    public void setCheckPermission(boolean checkPermission) {
        this.checkPermission = checkPermission;
    }

    @Override
    public boolean isCheckPermission() {
        return checkPermission;
    }

    /**
     * Stays null until set; nothing in this class falls back to userId.
     */
    private Long permissionUserId = null;

    @Override
    public void setPermissionUserId(Long permissionUserId) {
        this.permissionUserId = permissionUserId;
    }

    @Override
    public Long getPermissionUserId() {
        return permissionUserId;
    }

    /**
     * modelCache must already know dimNumber, because getDimension(dimNumber) is called here and
     * the resulting id is fixed for the life of the context. The language is read from the current
     * RequestContext at this moment.
     */
    public MemberContext(@NotNull EpbsModelCache modelCache, @NotNull String dimNumber, String memberModel, String memberTable, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.memberModel = memberModel;
        this.memberTable = memberTable;
        this.viewId = viewId;
        this.dimensionId = modelCache.getDimension(dimNumber).getId();
        this.userId = UserUtils.getUserId();
        this.lang = RequestContext.get().getLang();
        this.date = new Date();
    }

    @Override
    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    @Override
    public EpbsMemberCache getMemberCache() {
        if (memberCache == null) {
            // Keyed by the model id and the fixed dimension id, and fetched once per context; the
            // property cache below follows the same pattern.
            memberCache = EpbsMemberCacheHelper.get(modelCache.getModel().getId(), getDimensionId());
        }
        return memberCache;
    }

    @Override
    public EpbsPropCache getPropCache() {
        if (propCache == null) {
            propCache = EpbsPropCacheHelper.get(getModel().getId(), getDimensionId());
        }
        return propCache;
    }

    private Boolean customProperty = null;

    @Override
    public boolean hasCustomProperty() {
        // The result is cached only when the dimension type maps to a DimTypeEnum. An unknown type
        // leaves customProperty null, which is answered as false.
        if (customProperty == null) {
            long dimTypeId = getDimension().getDimTypeId();
            DimTypeBean dimType = getModelCache().getDimTypeById(dimTypeId);
            DimTypeEnum dimTypeEnum = DimTypeEnum.getDimType(dimType.getType());
            if (dimTypeEnum != null) {
                customProperty = dimTypeEnum.isHasCustomProperty();
            }
        }
        return Boolean.TRUE.equals(customProperty);
    }

    private List<PropBean> properties = null;

    @Override
    public List<PropBean> getProperties() {
        if (properties == null) {
            // Copied into a new ArrayList once, so callers may add or remove entries without
            // touching the cache's own collection, but later changes in the cache are not seen.
            properties = new ArrayList<>(getPropCache().getProps());
        }
        return properties;
    }

    @Override
    public ModelBean getModel() {
        return getModelCache().getModel();
    }

    @Override
    public String getDimNumber() {
        return dimNumber;
    }

    @Override
    public Long getDimensionId() {
        return dimensionId;
    }

    @Override
    public String getMemberModel() {
        return memberModel;
    }

    @Override
    public String getMemberTable() {
        return memberTable;
    }

    private DimensionBean dimension = null;

    @Override
    public DimensionBean getDimension() {
        if (dimension == null) {
            // Looked up by the id fixed in the constructor. If the lookup returns null, the field
            // stays null and the lookup repeats on the next call.
            dimension = getModelCache().getDimensionById(getDimensionId());
        }
        return dimension;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    private ViewBean view = null;

    @Override
    public ViewBean getView() {
        if (view == null) {
            // As with the dimension, only a non-null result is kept; a null view is looked up
            // again on every call.
            view = getModelCache().getViewById(getViewId());
        }
        return view;
    }

    @Override
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public Date getTime() {
        return date;
    }

    @Override
    public Lang getLang() {
        return lang;
    }

    /**
     * ADD is the default, and getOperationType turns a null passed to the setter back into ADD, so
     * callers never receive null.
     */
    private MemberOperEnum operation = MemberOperEnum.ADD;
    @Override
    public void setOperationType(MemberOperEnum operation) {
        this.operation = operation;
    }

    @Override
    public MemberOperEnum getOperationType() {
        if (operation == null) {
            operation = MemberOperEnum.ADD;
        }
        return this.operation;
    }


}
