/*
 * Defines what member-handling code can read about one dimension of a model. That covers its
 * caches, its model, dimension and view beans, the member model and table names, and the acting
 * user, time and language. Only the dataset id, operation type, permission-check flag and
 * permission user id have setters, so they are the only values a caller can change after creation.
 */
package kd.epm.epbs.business.model.view.context;

import java.util.Date;
import java.util.List;

import kd.bos.lang.Lang;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsPropCache;

public interface IMemberContext {

    EpbsModelCache getModelCache();

    EpbsMemberCache getMemberCache();

    EpbsPropCache getPropCache();

    boolean hasCustomProperty();

    List<PropBean> getProperties();

    ModelBean getModel();

    String getDimNumber();

    Long getDimensionId();

    String getMemberModel();

    String getMemberTable();

    DimensionBean getDimension();

    Long getViewId();

    ViewBean getView();

    void setDatasetId(Long datasetId);
    Long getDatasetId();

    Long getUserId();

    Date getTime();

    Lang getLang();

    void setOperationType(MemberOperEnum operationType);
    MemberOperEnum getOperationType();

    void setCheckPermission(boolean checkPermission);
    boolean isCheckPermission();

    void setPermissionUserId(Long permissionUserId);
    Long getPermissionUserId();
}
