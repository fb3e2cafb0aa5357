package kd.epm.epbs.business.model.dimension;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * One reference check run before a dimension is deleted, tagged with the business type it covers.
 */
public interface IDimDeleteRef {

    /***
     * 删除维度校验
     * @param dimensionId
     * @param modelId
     * @return
     */
    DimRefResult check(long dimensionId, long modelId);

    /***
     * 引用类型
     * @return
     */
    RefBizTypeEnum getRefBizType();
}
