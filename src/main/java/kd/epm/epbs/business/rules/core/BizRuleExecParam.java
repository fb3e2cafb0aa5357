package kd.epm.epbs.business.rules.core;

/**
 * 类说明：业务规则执行参数
 *
 *
 */
public class BizRuleExecParam {

    /**
     * 类说明：公共执行参数
     *
     *
     */
    public static class BizRuleExecCommonParam {

    }
}
