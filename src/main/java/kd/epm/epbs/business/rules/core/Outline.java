/*
 * Bundles what a rule run needs around one OLAP connection: the computing context, the built-in
 * function manager, the script executor, and the model and domain ids. All of these are filled in
 * through setters after construction.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.script.ScriptExecutor;
import kd.epm.epbs.business.rules.api.IOutline;

public class Outline implements IOutline {

    private final OlapConnectionStringBuilder conBuilder;
    private ComputingContext ctx;
    private RuleFunctionManager builtin;
    private ScriptExecutor executor;
    private Long modelId;
    private Long domainId;

    /**
     * A null connection is allowed and leaves conBuilder null; otherwise the builder parses the
     * connection's connection string.
     */
    public Outline(OlapConnection olapConnection) {
        if(olapConnection == null) {
            this.conBuilder = null;
        } else {
            this.conBuilder = new OlapConnectionStringBuilder(olapConnection.getConnectionString());
        }
    }

    public static Outline create(OlapConnection olapConnection) {
        return new Outline(olapConnection);
    }

    public ComputingContext getComputingContext() {
        return this.ctx;
    }

    public void setComputingContext(ComputingContext ctx) {
        this.ctx = ctx;
    }

    public RuleFunctionManager getBuiltin() {
        return builtin;
    }

    /**
     * RuleVarProvider's constructor calls this with the manager it creates.
     */
    public void setBuiltin(RuleFunctionManager builtin) {
        this.builtin = builtin;
    }

    public ScriptExecutor getScriptExecutor() {
        return this.executor;
    }

    public void setScriptExecutor(ScriptExecutor executor) {
        this.executor = executor;
    }

    /**
     * Unboxes the stored Long, so calling this before setModelId throws NullPointerException;
     * getDomainId has the same rule with setDomainId.
     */
    public long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }
}
