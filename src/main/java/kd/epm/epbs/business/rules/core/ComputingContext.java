/*
 * Holds the state for evaluating a rule against one business model: the OLAP connection, the
 * outline, the model and domain ids, the rule, and the model bean the rule resolves for that model
 * id. The constructor decides whether the model is multidimensional or relational and fails for
 * any other type, so a context only exists for those two kinds. Callers attach a variable provider
 * and a script name afterwards, can switch verification off, and push and pop scopes on the shared
 * stack, whose top is read as the current scope.
 */
package kd.epm.epbs.business.rules.core;

import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.VarProvider;
import kd.epm.epbs.business.rules.api.IOutline;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;

import org.apache.commons.collections4.CollectionUtils;

public class ComputingContext {

    public static final Log LOG = LogFactory.getLog(ComputingContext.class);
    private final OlapConnection olapConnection;
    private final IOutline outline;
    /**
     * Not set by the constructor; stays null until setVarProvider is called.
     */
    private VarProvider varProvider;
    private final Long modelId;
    private final Long domainId;
    private final Rule rule;
    private final boolean isRuntimeBizModelMulti;
    private final BizModelBean bizModelBean;
    private String scriptName;
    /**
     * Defaults to false, so verification runs unless ignoreVerify(true) is called.
     */
    private boolean isIgnoreVerify = false;
    /**
     * 作用域范围
     */
    private final Stack<ScopeInfo> scopeStack = new Stack<>();
    /**
     * Null when the context is built through create.
     */
    private final BizRuleExecParam.BizRuleExecCommonParam commParam;

    /* ------------------【构造方法区】-------------------- */

    public ComputingContext(OlapConnection olapConnection, IOutline outline, Long modelId, Long domainId, Rule rule, BizRuleExecParam.BizRuleExecCommonParam commParam) {
        this.olapConnection = olapConnection;
        this.outline = outline;
        this.modelId = modelId;
        this.domainId = domainId;
        this.rule = rule;
        this.commParam = commParam;
        // Must run before the next line, because isMultiOrRelation reads bizModelBean; the bean
        // comes from the rule, keyed by modelId.
        this.bizModelBean = rule.getBizModel(modelId);
        // Computed once here; a model type other than multi or relation throws RuleException, so
        // construction itself fails.
        this.isRuntimeBizModelMulti = isMultiOrRelation();
    }

    public static ComputingContext create(OlapConnection oc, IOutline outline, Long modelId, Long domainId, Rule rule) {
        return new ComputingContext(oc, outline, modelId, domainId, rule, null);
    }


    /* ------------------【getter|setter】-------------------- */

    public Long getModelId() {
        return this.modelId;
    }

    public Long getDomainId() {
        return this.domainId;
    }

    public VarProvider getVarProvider() {
        return this.varProvider;
    }

    public void setVarProvider(VarProvider varProvider) {
        this.varProvider = varProvider;
    }

    /**
     * Returns the live stack, not a copy, so pushes and pops by callers change what
     * getRuntimeScope sees.
     */
    public Stack<ScopeInfo> getScopeStack() {
        return this.scopeStack;
    }

    public void ignoreVerify(boolean v) {
        this.isIgnoreVerify = v;
    }

    public boolean isIgnoreVerify() {
        return this.isIgnoreVerify;
    }

    public OlapConnection getOlapConnection() {
        return this.olapConnection;
    }

    /**
     * 获取最新的range值
     */
    public ScopeInfo getRuntimeScope() {
        // With nothing pushed, a fresh empty ScopeInfo is returned; it is not put on the stack, so
        // changes to it are not kept by the context. Otherwise the top is read without being
        // removed.
        if(CollectionUtils.isEmpty(this.scopeStack)) {
            return new ScopeInfo();
        } else {
            return this.scopeStack.peek();
        }
    }

    public Rule getRule() {
        return rule;
    }

    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }


    /**
     * 判断当前业务模型是否为多维或者关系型
     */
    public boolean isRuntimeBizModelMulti() {
        return isRuntimeBizModelMulti;
    }

    /**
     * 判断是否是多维或者关系模型
     */
    private boolean isMultiOrRelation() {
        // MUITL maps to true and RELATION to false; for example, a relation model makes
        // isRuntimeBizModelMulti() return false.
        if (bizModelBean.getBizModelType() == BizModelTypeEnum.MUITL) {
            return true;
        } else if (bizModelBean.getBizModelType() == BizModelTypeEnum.RELATION) {
            return false;
        } else {
            throw new RuleException(String.format(ResManager.loadKDString("仅支持多维和关系模型，当前模型[%s]","ComputingContext_1",
                    "epm-epbs-business"), this.bizModelBean.getNumber()));
        }
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public Set<String> getExtendNumbers(){
        return null;
    }

}
