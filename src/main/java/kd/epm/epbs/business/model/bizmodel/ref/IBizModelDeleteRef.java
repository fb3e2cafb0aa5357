package kd.epm.epbs.business.model.bizmodel.ref;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * One delete-reference rule for a business model.
 */
public interface IBizModelDeleteRef {
    /**
     * 执行当前业务模型的引用校验
     *
     * @param id 当前业务模型的id
     * @param modelId         当前模型
     */
    public BizModelRefResult check(long id, long modelId);

    /**
     * The type name is used as the "referenced by" part of the helper's message.
     */
    public RefBizTypeEnum getRefBizType();
}
