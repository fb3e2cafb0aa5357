/*
 * A named rule script tied to one business model id and carrying an integer priority.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;

public class RuleSegment extends SimpleScriptInfo implements Rule {

    private final long bizModelId;
    private int priority;

    public RuleSegment(String name, String script ,long bizModelId,int priority) {
        super(name, script);
        this.bizModelId = bizModelId;
        this.priority=priority;
    }

    /**
     * Leaves priority at the int default of 0.
     */
    public RuleSegment(String name, String script ,long bizModelId) {
        super(name, script);
        this.bizModelId = bizModelId;
    }

    /**
     * Prints the content held by the superclass, so logging a segment shows that content rather
     * than its name.
     */
    @Override
    public String toString() {
        return this.getContent();
    }

    @Override
    public long getBizModelId() {
        return this.bizModelId;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }
}
