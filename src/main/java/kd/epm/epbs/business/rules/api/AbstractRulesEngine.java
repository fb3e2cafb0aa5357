/*
 * Runs one rule script in the platform script executor against an OLAP connection and an outline
 * shared by the script's variable provider. Each call creates a fresh executor, registers it on
 * the outline, and runs a fixed sequence of script sources with the rule script last. The
 * executor's lifecycle is begin, exec, then end and KContextEnv.exit in finally, so the
 * environment is released on success and on every failure. Failures are sorted by type: Rhino
 * errors are rethrown as-is, and the other types are logged and rethrown as user-facing messages.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.mate.KContextEnv;
import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.RuleVarProvider;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.JavaScriptLoader;
import kd.epm.epbs.business.rules.support.PlatFormVersionUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

public abstract class AbstractRulesEngine implements RulesEngine {

    private final static Log LOG = LogFactory.getLog(AbstractRulesEngine.class);

    /**
     * Compared with the platform version string through compareToIgnoreCase, so the order is plain
     * string order, not numeric.
     */
    private static final String MIN_PLATFORM_VERSION = "5.0.014.0";

    private final OlapConnection olapConnection;

    protected final IOutline outline;

    public AbstractRulesEngine(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    @Override
    public ComputingContext getRulesEngineContext() {
        return outline.getComputingContext();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(String script) {

        ScriptExecutor executor = ScriptExecutor.create();
        // The provider and the outline share this connection, so variables the script reads
        // resolve against the same OLAP source that the caller opened.
        VarProvider varProvider = new RuleVarProvider(this.olapConnection, outline);
        outline.setScriptExecutor(executor);

        // 自定义脚本信息
        List<ScriptInfo> scriptInfos = new ArrayList<>();
        scriptInfos.add(JavaScriptLoader.getInstance().getBizRuleScript());
        // The decimal-scale script, which sets scale 15 with half_up rounding, is added only when
        // the platform version string sorts at or after MIN_PLATFORM_VERSION. It is placed before
        // the rule script so that the rule's arithmetic already uses that scale.
        if (PlatFormVersionUtil.getVersionInfos().compareToIgnoreCase(MIN_PLATFORM_VERSION) >= 0) {
            scriptInfos.add(new SimpleScriptInfo("biz_scale.js", "beginBigDecimalScale(15,'half_up');"));
        }
        // The rule script goes last and takes its source name from the context's script name;
        // String.valueOf turns a null name into the text "null" instead of failing.
        scriptInfos.add(new SimpleScriptInfo(String.valueOf(getRulesEngineContext().getScriptName()), script));

        // The variable provider and the execution limits are installed on each context the
        // executor creates; the limits take both timeouts from ScriptConfig plus two fixed values.
        executor.init(ctx -> {
            ctx.setVarProvider(varProvider);
            ((KContext) ctx).setLimit(ScriptConfig.getTimeOut(), ScriptConfig.getDebugTimeOut(), -1, 100_000);
        });
        try {
            //当kcontext不为空，证明是重复执行
            if (KContext.get() != null) {
                throw new RuleException(ResManager.loadKDString("不允许重复执行","AbstractRulesEngine_1","epm-epbs-business", new Object[]{}));
            }
            executor.begin();

            ((Context) executor.getContext()).getWrapFactory().setJavaPrimitiveWrap(false);
            return (T) executor.exec(scriptInfos.toArray(new ScriptInfo[0]));
        }  catch (RhinoException re) {
            LOG.error(ResManager.loadKDString("业务规则脚本执行异常。","AbstractRulesEngine_2","epm-epbs-business", new Object[]{}), re);
            throw re;
        } catch (ClassCastException classCastException) {
            LOG.error(classCastException);
            throw new RuntimeException(ResManager.loadKDString("脚本或者传参错误，请确认相关维度成员是否存在。","AbstractRulesEngine_3","epm-epbs-business", new Object[]{}), classCastException);
        } catch (ArrayIndexOutOfBoundsException indexException) {
            LOG.error(indexException);
            // The frame at index 1 is the caller of the method that overflowed. When that caller
            // is matchMethodInfo, a script called a function with too few arguments, and this is
            // reported as a business error rather than a raw index failure.
            if (indexException.getStackTrace() != null && indexException.getStackTrace().length > 1 && indexException.getStackTrace()[1].getMethodName().equals("matchMethodInfo")) {
                // 方法匹配时参数不足
                throw new KDBizException(ResManager.loadKDString("函数或方法缺少参数","AbstractRulesEngine_4","epm-epbs-business", new Object[]{}));
            }
            throw new RuntimeException(indexException);
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(String.format(ResManager.loadKDString("OLAP 操作失败，%s","AbstractRulesEngine_5","epm-epbs-business", new Object[]{}), e.getMessage()), e);
        } finally {
            executor.end();
            KContextEnv.exit();
            // Runs even when execution failed, and reads the rule content again from the context
            // for the completion log.
            String script2 = getRulesEngineContext().getRule().getContent();
            LOG.info(String.format("执行规则逻辑[%s]完成", script2));
        }

    }


}
