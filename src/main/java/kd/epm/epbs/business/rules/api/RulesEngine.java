package kd.epm.epbs.business.rules.api;

import kd.epm.epbs.business.rules.core.ComputingContext;

/**
 * Runs a rule script against its computing context and returns the script's result cast to the
 * caller's type.
 */
public interface RulesEngine {

    /**
     * 获得规则运行上下文
     *
     * @return ComputingContext
     */
    ComputingContext getRulesEngineContext();

    /**
     * 执行规则逻辑
     *
     * @param script script
     * @return T
     */
    <T> T execute(String script);
}
