/*
 * Serializable contract for the state that data permission processing carries along, and for the
 * handler that resolves dimension members from that state.
 */
package kd.epm.epbs.business.permission.data.context;

import java.io.Serializable;
import java.util.Collection;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * 数据权限上下文，贯穿数据权限流程处理
 */
public interface IPermContext extends Serializable {

    long getViewId();

    void setViewId(long viewId);

    Long getModelId();

    void setModelId(Long modelId);

    Collection<Long> getBizModelIds();

    void setBizModelIds(Collection<Long> bizModelIds);

    Long getUserId();

    boolean isAdmin();

    IDimDataPermHandler getHandler();

    DataPermTypeEnum getDataPermType();

    void setDataPermType(DataPermTypeEnum dataPermType);

    Collection<RoleVersionBean> getRoles();

    /**
     * True only for a non-empty form id ending in propertydefinedvalue; DefaultDataPermHandler
     * uses this to send items to the property cache.
     */
    default boolean isDefinedPropertyFormId(String formId) {
        if (StringUtils.isNotEmpty(formId) && formId.endsWith("propertydefinedvalue")) {
            return true;
        }
        return false;
    }
}
