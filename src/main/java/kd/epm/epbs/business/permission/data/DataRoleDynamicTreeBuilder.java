/*
 * Builds the model tree shown for data roles: a root "0" labelled with the model entity's display
 * name, plus nodes created from query rows. newTreeNode creates each node without text and records
 * its id under the row's entity number. createTreeNode then lets the base class assemble the tree,
 * fetches names with one query per entity number, writes them onto the nodes and picks a default
 * focus. queryTreeNode drops models the current user is not allowed to use.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DataRoleDynamicTreeBuilder<T extends DynamicTreeContext> extends SimpleDynamicTreeBuilder<T> {
    public DataRoleDynamicTreeBuilder(T cxt) {
        super(cxt);
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("epbs_model");
        this.root = new TreeNode("","0", dataEntityType.getDisplayName().getLocaleValue());
    }


    /**
     * Keys are entity numbers and values are node ids. newTreeNode fills it while the base class
     * builds nodes, and createTreeNode reads it afterwards, so nodes must exist before names are
     * looked up.
     */
    Map<String, List<Long>> bizModel2EntityNumberMap = new HashMap<>(16);

    protected TreeNode newTreeNode(Row row) {
        bizModel2EntityNumberMap.computeIfAbsent(row.getString("entitynumber"), k -> new ArrayList<>(10))
                .add(row.getLong("id"));

        // The text stays null here and is set once the names are known. The node data packs the
        // tree id together with the entity number.
        return new TreeNode(row.getString("parent"), row.getString("id"), null,
                DataRoleUtils.genTreeNodeData(row.getLong("treeid"), row.getString("entitynumber")));
    }

    @Override
    protected TreeNode createTreeNode() {
        // 这里需要补充文本。
        TreeNode root = super.createTreeNode();
        Map<String, String> model2NameMap = new HashMap<>(16);
        bizModel2EntityNumberMap.forEach((entityNumber, ids) -> {
            // For epbs_model rows, shownumber is aliased to number so getShowText finds a number
            // field.
            String numberField = "epbs_model".equals(entityNumber) ? "shownumber as number" : "number";
            QueryServiceHelper.query(entityNumber, "id,name," + numberField, new QFilter("id", "in", ids).toArray())
                    .forEach(dy -> model2NameMap.put(dy.getString("id"),
                            TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), dy))
                    );
        });

        // A node whose id has no name row gets the text "NULL".
        root.iterate(4, e -> {
            if (!"0".equals(e.getId())) {
                e.setText(model2NameMap.getOrDefault(e.getId(),"NULL"));
            }
        });

        // 没有焦点节点时，默认选择第一个。
        if (StringUtils.isEmpty(_cxt.getFocusTreeId()) && CollectionUtils.isNotEmpty(root.getChildren())) {
            _cxt.setFocusTreeId(root.getChildren().get(0).getId());
        }
        return root;
    }

    /**
     * 过滤掉当前用户无权限的模型
     */
    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = super.queryTreeNode();
        Set<Long> limitedModelListByUser = ModelPermHelper.getLimitedModelListByUser();
        // The entry keyed "0" is kept. Every other entry stays only when its key, read as a model
        // id, is in the user's allowed set.
        map.entrySet().removeIf(e -> !e.getKey().equals("0") && !limitedModelListByUser.contains(IDUtils.toLong(e.getKey())));
        return map;
    }
}
