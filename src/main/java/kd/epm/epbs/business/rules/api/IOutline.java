package kd.epm.epbs.business.rules.api;

import kd.bos.script.ScriptExecutor;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.RuleFunctionManager;

/**
 * 公式引擎提供统一IOutline容器
 */
public interface IOutline {
    /**
     * 获取上下文
     *
     * @return ComputingContext
     */
    ComputingContext getComputingContext();

    /**
     * 设置上下文
     *
     * @param computingContext ComputingContext
     */
    void setComputingContext(ComputingContext computingContext);

    /**
     * 内置方法
     *
     * @return RuleFunctionManager
     */
    RuleFunctionManager getBuiltin();

    /**
     * 内置方法
     *
     * @param builtin RuleFunctionManager
     */
    void setBuiltin(RuleFunctionManager builtin);

    /**
     * 执行器
     *
     * @return ScriptExecutor
     */
    ScriptExecutor getScriptExecutor();

    /**
     * 执行器
     * @param scriptExecutor ScriptExecutor
     */
    void setScriptExecutor(ScriptExecutor scriptExecutor);

    /**
     * 业务模型ID
     *
     * @return long
     */
    long getModelId();

    /**
     * 业务模型ID
     *
     * @param modelId Long
     */
    void setModelId(Long modelId);

    /**
     * 应用ID
     *
     * @return long
     */
    long getDomainId();

    /**
     * 应用ID
     *
     * @param domainId Long
     */
    void setDomainId(Long domainId);

}
