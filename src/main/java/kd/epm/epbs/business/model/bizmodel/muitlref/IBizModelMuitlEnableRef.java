package kd.epm.epbs.business.model.bizmodel.muitlref;

/**
 * One enable/disable rule. A result whose isResult() is false stops the helper.
 */
public interface IBizModelMuitlEnableRef {
    /**
     * 执行当前启用/禁用校验
     *
     * @param modelId          当前模型
     * @param bizModelId       当前业务模型
     * @param params           入参
     */
    public BizModelMuitlRefResult execute(Long modelId, Long bizModelId, BizModelMuitlRefParam params);

}
