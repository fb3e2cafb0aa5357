/*
 * Runs every rule of a Rules set in turn, each against its own OLAP connection, outline, computing
 * context and DefaultRulesEngine. The outcome of each rule is recorded in TraceLogCache under the
 * rule set id, keyed by the rule's business model id: an empty list means success, and a list
 * holding one formatted message means failure. The first failure is rethrown, so later rules do
 * not run, and the connection is closed in finally in every case. The error text is built from the
 * deepest cause and from the first RhinoException found in the cause chain.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.DefaultRulesEngine;
import kd.epm.epbs.business.rules.core.Outline;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;

public class DefaultRuleExecutor implements RuleExecutor {

    private static final Log LOG = LogFactory.getLog(DefaultRuleExecutor.class);

    @Override
    public void execute(Rules rules, Map<String, Object> args) {
        Long modelId = rules.getModelId();

        // Rules iterates in ascending rule priority, so the rules run in that order.
        for (Rule rule : rules) {

            // This can be null when the rule's business model has no cube; the open and close
            // calls below guard for that.
            OlapConnection olapConnection = rule.getOlapConnection(modelId);

            IOutline outline = new Outline(olapConnection);
            ComputingContext ctx = ComputingContext.create(olapConnection, outline, rules.getModelId(), rules.getDomainId(), rule);
            ctx.setScriptName(rules.getNumber());
            // The context is bound to the outline before the engine is built, because the engine
            // reads the script name and the rule back through outline.getComputingContext().
            outline.setComputingContext(ctx);

            RulesEngine defaultRulesEngine = new DefaultRulesEngine(olapConnection, outline);

            try {
                // Fetched before execution so that the per-rule map exists in the cache; a
                // LinkedHashMap keeps the entries in execution order.
                Map<Long, List<String>> ruleSegment = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
                if (olapConnection != null) {
                    olapConnection.Open();
                }
                String script = rule.getContent();
                defaultRulesEngine.execute(script);
                // An empty list marks this business model's rule as having succeeded; a later rule
                // with the same business model id replaces this entry.
                ruleSegment.put(rule.getBizModelId(), new ArrayList<>());
            } catch (Exception e) {
                LOG.error("olap operator: excute script(" + rule.getContent()  + "), result: failure, spendtime ", e);
                Map<Long, List<String>> ruleSegment;
                ruleSegment = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
                List<String> messages = new ArrayList<>();
                // Rules whose business model id matches an earlier entry overwrite it, so the
                // cache keeps only the latest outcome per business model.
                ruleSegment.put(rule.getBizModelId(), messages);
                messages.add(String.format(ResManager.loadKDString("规则逻辑[%1$s],%2$s","DefaultRuleExecutor_1","epm-epbs-business", new Object[0]),
                        rule.getName(),
                        getErrMsg(e, rules.isDebug())));
                // Rethrowing stops the loop, so rules after a failing one are never executed and
                // get no cache entry.
                throw e;
            } finally {
                if (olapConnection != null) {
                    olapConnection.close();
                }
            }
        }
    }

    /**
     * Uses the deepest cause's message, or that cause's toString when the message is empty.
     */
    private static String getErrMsg(Throwable e) {
        Throwable bottomEx = getBottomEx(e);
        return StringUtils.isEmpty(bottomEx.getMessage()) ? Objects.toString(bottomEx) : bottomEx.getMessage();
    }

    /**
     * Walks the cause chain from e to the first RhinoException and formats its location as "at
     * file:line" followed by the deepest cause's message. When no RhinoException is found, the
     * result is the deepest message in debug mode, or e's message plus the full throwable text
     * otherwise.
     */
    private static String getErrMsg(Throwable e, boolean isDebug) {
        Throwable ex = e;
        StringBuilder sb = new StringBuilder();
        if (ex == null) {
            return sb.toString();
        }
        Throwable bottomEx = getBottomEx(e);

        // Returns inside the first RhinoException it reaches, so at most one script error is
        // formatted, even if the chain holds more.
        while (ex != null) {
            if (!(ex instanceof RhinoException)) {
                ex = ex.getCause();
                continue;
            }
            RhinoException exception = (RhinoException) ex;
            ScriptStackElement scriptStackElement = null;
            String bottomMessage = getBottomMessage(bottomEx);

            // When the deepest message carries this engine marker, a hint is appended telling the
            // user to use the v-function form for member codes that contain operators.
            if (StringUtils.isNotEmpty(bottomMessage)&& bottomMessage.contains("#DragonEngineException1000")) {
                bottomMessage = bottomMessage + ResManager.loadKDString("成员编码中存在运算符号的，请使用带v函数的写法。","DefaultRuleExecutor_2","epm-epbs-business", new Object[0]);
            }

            // With a script stack, the function name comes from the top frame [0] and the location
            // comes from the bottom frame [length-1]. For example, in a 3-frame stack the file and
            // line are read from frame [2].
            if (exception.getScriptStack() != null && exception.getScriptStack().length > 0) {
                if (StringUtils.isNotEmpty(exception.getScriptStack()[0].functionName)) {
                    sb.append(String.format(ResManager.loadKDString("%s函数执行失败","DefaultRuleExecutor_3","epm-epbs-business", new Object[0]), exception.getScriptStack()[0].functionName)).append(",");
                }
                scriptStackElement = exception.getScriptStack()[exception.getScriptStack().length - 1];
                sb.append(String.format("at %s:%s", scriptStackElement.fileName, scriptStackElement.lineNumber)).append(
                        System.lineSeparator()).append(bottomMessage);
            } else {
                sb.append(String.format("at %s:%s", ((RhinoException) ex).sourceName(), ((RhinoException) ex).lineNumber()))
                        .append(System.lineSeparator())
                        .append(bottomMessage);
            }
            // Debug output stops at the location and message; non-debug output adds the full text
            // of the original exception.
            if (isDebug) {
                return sb.toString();
            } else {
                return sb.append(System.lineSeparator()).append(ThrowableHelper.toString(e)).toString();
            }
        }
        if (isDebug) {
            return sb.append(getBottomMessage(bottomEx)).toString();
        } else {
            return sb.append(e.getMessage()).append(System.lineSeparator()).append(ThrowableHelper.toString(e)).toString();
        }
    }
    private static String getBottomMessage(Throwable bottomEx) {
        return StringUtils.isEmpty(bottomEx.getMessage())
                ? ThrowableHelper.toString(bottomEx):
                bottomEx.getMessage();
    }

    /**
     * Follows getCause down to the last link and returns it. For A caused by B caused by C, the
     * result is C; when e has no cause, the result is e itself.
     */
    private static Throwable getBottomEx(Throwable e) {
        Throwable ex = e.getCause();
        while (ex != null) {
            if (ex.getCause() != null) {
                ex = ex.getCause();
            } else {
                return ex;
            }
        }
        return e;
    }
}
