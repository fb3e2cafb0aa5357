/*
 * Defines a rule as a script source with a priority, tied to a business model, that can resolve
 * its business model and OLAP connection from the cached model metadata.
 */
package kd.epm.epbs.business.rules.api;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptInfo;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 规则定义
 */
public interface Rule extends ScriptInfo, Comparable<Rule> {

    /**
     * This default sits just below Integer.MAX_VALUE, so rules that keep it sort after any rule
     * that sets a lower priority.
     */
    default int getPriority() {
        return Integer.MAX_VALUE - 1;
    }

    /**
     * Orders by ascending priority. In the TreeSet used by Rules, two rules with equal priority
     * count as the same element.
     */
    @Override
    default int compareTo(@NotNull Rule o) {
        return Integer.compare(getPriority(), o.getPriority());
    }

    /**
     * 业务领域ID
     *
     * @return long
     */
    long getBizModelId();

    /**
     * 获取业务模型
     *
     * @return BizModel
     */
    default BizModelBean getBizModel(long modelId) {
        return EpbsModelCacheHelper.get(modelId).getBizModelById(getBizModelId());
    }

    /**
     * 获取olap服务连接
     *
     * @return OlapConnection
     */
    default OlapConnection getOlapConnection(long modelId) {
        BizModelBean bizModel = getBizModel(modelId);
        String cube = bizModel.getCube();
        // Returns null when the business model has no cube, so callers must allow for a rule with
        // no connection.
        if (StringUtils.isEmpty(cube)) {
            return null;
        }
        return OlapServiceHelper.getOlapConnection(cube, modelId);
    }



}
