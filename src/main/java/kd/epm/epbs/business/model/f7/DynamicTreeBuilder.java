/*
 * Gives the dynamic member tree its root rule: a member is a root when its level is 1. The first
 * load queries only level-1 members of the parameter's model and dimension, narrowed to the view
 * when one is set.
 */
package kd.epm.epbs.business.model.f7;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseDynamicTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class DynamicTreeBuilder extends BaseDynamicTreeBuilder {
    protected DynamicTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    @Override
    protected boolean isRootMember(AbstractMemberF7Parameter f7Param, Map<String, Object> data) {
        // The level value must be present and be an Integer, because the cast and unboxing fail on
        // a missing value or any other type.
        return 1 == (int) data.get("level");
    }

    /**
     * Get the initial root node filter
     */
    @Override
    protected QFilter[] getInitRootFilters() {
        AbstractMemberF7Parameter f7Param = (AbstractMemberF7Parameter) this.getF7Parameter();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", f7Param.getModelId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        builder.add("level", "=", 1);
        Long viewId = f7Param.getViewId();
        if (IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        }
        return builder.toArray();
    }
}
