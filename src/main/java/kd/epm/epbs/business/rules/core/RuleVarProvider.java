/*
 * Script variable provider that exposes exactly one variable, the rule function manager. It
 * creates the manager at construction and also registers it on the outline as its built-in.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.VarProvider;
import kd.epm.epbs.business.rules.api.IOutline;
import kd.epm.epbs.business.rules.exception.RuleException;

public class RuleVarProvider implements VarProvider {

    private final OlapConnection olapConn;
    private final IOutline outline;
    /**
     * 内置参数
     */
    private final RuleFunctionManager ruleFunctionManager;

    public RuleVarProvider(OlapConnection olapConn, IOutline outline) {
        this.olapConn = olapConn;
        this.outline = outline;

        // The outline must not be null, since setBuiltin is called on it right after; provider and
        // outline then share the same manager.
        this.ruleFunctionManager = new RuleFunctionManager(olapConn, outline);
        outline.setBuiltin(this.ruleFunctionManager);
    }

    /**
     * param is ignored; only the name "$rulefunction" resolves, and any other name, null included,
     * throws RuleException.
     */
    public Object get(String name, Object param) {
        if (name != null && "$rulefunction".equals(name)) {
            return this.ruleFunctionManager;
        } else {
            throw new RuleException(String.format(ResManager.loadKDString("不存在编码为[%s]的多维或者关系模型。","RuleVarProvider_1",
                    "epm-epbs-business"), name));
        }
    }
}
