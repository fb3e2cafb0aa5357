package kd.epm.epbs.common.member.f7.tree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * Builds the tree of a dimension's custom properties and their values, by which a picker selects
 * members.
 */
public abstract class BaseCusPropertyTreeBuilder {
    private final AbstractMemberF7Parameter f7Parameter;

    protected BaseCusPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected AbstractMemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    /** The filters of the properties shown: those of the parameter's model and dimension. */
    protected QFBuilder getQueryCustomPropertyQFBuilder() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", f7Parameter.getModelId());
        builder.add("dimension", "=", f7Parameter.getDimensionId());
        return builder;
    }

    /** A node "root" with a node per property (epbs_customproperty) and under each a node per value. */
    public TreeNode buildTree() {
        // The root's id is "root" and its parent id is empty; property nodes hang under that id.
        TreeNode root = new TreeNode("", "root", "root");
        Map<Long, TreeNode> props = new HashMap<>();
        // Properties come in number order, and the map below keeps each one's node by its long id.
        for (DynamicObject prop : QueryServiceHelper.query("epbs_customproperty", "id,name",
                getQueryCustomPropertyQFBuilder().toArray(), "number")) {
            TreeNode node = new TreeNode(root.getId(), prop.getString("id"), prop.getString("name"));
            root.addChild(node);
            props.put(prop.getLong("id"), node);
        }
        // Values in number order; only those of the properties just found are read.
        for (DynamicObject value : QueryServiceHelper.query("epbs_custompropvalue", "id,name,property",
                new QFilter("property", "in", props.keySet()).toArray(), "number")) {
            // The filter takes only values of properties in the map, so this lookup finds a node.
            TreeNode prop = props.get(value.getLong("property"));
            prop.addChild(new TreeNode(prop.getId(), value.getString("id"), value.getString("name")));
        }
        return root;
    }
}
