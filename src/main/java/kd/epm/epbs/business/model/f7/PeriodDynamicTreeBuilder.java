/*
 * Builds the period selector tree as every year crossed with every period. It loads year rows
 * through the year filters and period rows through the base initial query, then joins them into
 * composite rows keyed "yearId@periodId". Each row becomes a tree node, and nodes are linked to
 * parents by composite key, with top-level ones placed under a synthetic root. Selected nodes and
 * the focus node are found by comparing node ids with SelectedPeriod.toPeriodKey values.
 */
package kd.epm.epbs.business.model.f7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;

import org.jetbrains.annotations.NotNull;

public class PeriodDynamicTreeBuilder extends DynamicTreeBuilder {
    protected PeriodDynamicTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    @Override
    protected TreeNode buildRootTree(@NotNull IPageCache pageCache) {
        List<Map<String, Object>> yearMaps = queryYearData();
        List<Map<String, Object>> periodMaps = queryInitData();
        // Cross product of year and period to obtain all year-period data
        List<Map<String, Object>> yearPeriodMaps = new ArrayList<>(periodMaps.size() * yearMaps.size());
        for (Map<String, Object> yearMap : yearMaps) {
            for (Map<String, Object> periodMap : periodMaps) {
                Map<String, Object> yearPeriodMap = new LinkedHashMap<>(16);
                for (Map.Entry<String, Object> entry : periodMap.entrySet()) {
                    String key = entry.getKey();
                    // Ids become composite: year id 101 with period id 5 gives "101@5".
                    if ("id".equals(key)) {
                        yearPeriodMap.put(key, yearMap.get(key) + "@" + entry.getValue());
                    } else if ("parent.id".equals(key)) {
                        // The parent keeps the same year, so under year 101 a period whose parent
                        // is period 2 points to "101@2". This links periods only inside one year.
                        yearPeriodMap.put(key, yearMap.get("id") + "@" + entry.getValue());
                    } else if ("number".equals(key) || "shownumber".equals(key) || "name".equals(key)) {
                        int level = (int) periodMap.get("level");
                        if(level == 1 && "name".equals(key)){
                            // For the name of a year level, only the year name is retained
                            yearPeriodMap.put(key, yearMap.get(key));
                        }else{
                            // Year text is prefixed to period text, for example year number FY24
                            // and period number M01 give FY24M01.
                            yearPeriodMap.put(key, yearMap.get(key) + "" + entry.getValue());
                        }
                    } else {
                        // Other columns, such as level, are copied from the period row unchanged.
                        yearPeriodMap.put(key, entry.getValue());
                    }
                }
                yearPeriodMaps.add(yearPeriodMap);
            }
        }
        TreeNode root = new TreeNode("", "root", "root");
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(yearPeriodMaps.size());
        for (Map<String, Object> yearPeriodMap : yearPeriodMaps) {
            TreeNode treeNode = new TreeNode((String) yearPeriodMap.get("parent.id"), (String) yearPeriodMap.get("id"), "");
            treeNode.setText(F7TreeUtils.nodeShowType(yearPeriodMap, getF7Parameter().getShowType()));
            nodeMap.put(treeNode.getId(), treeNode);
            if (checkHasSelect(treeNode.getId())) {
                getSelected().add(treeNode);
            }
        }
        // Linking runs only after all nodes exist, so a child met before its parent still finds
        // it. A node whose parent is unknown and whose parent id lacks "@0" is left unattached and
        // does not appear.
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            TreeNode treeNode = entry.getValue();
            TreeNode parent = nodeMap.get(treeNode.getParentid());
            if (parent != null) {
                parent.addChild(treeNode);
            } else {
                // Nodes whose parent id ends in the period root are attached to the root
                if (treeNode.getParentid().contains("@0")) {
                    treeNode.setParentid("root");
                    root.addChild(treeNode);
                }
            }
        }

        // Root display is turned off, so the synthetic root only groups the top nodes.
        setShowRoot(false);
        return root;
    }

    private Set<String> selectedNodeIds = null;

    /**
     * Builds the set of selected keys on the first call and keeps it, so later changes to the
     * selected list are not seen. While the list is null, the result stays null and is rebuilt on
     * each call.
     */
    public Set<String> getSelectedNodeIds() {
        if (selectedNodeIds == null) {
            PeriodMemberF7Parameter f7Parameter = getF7Parameter();
            List<SelectedPeriod> selectedPeriodList = f7Parameter.getSelectedPeriodList();
            if (selectedPeriodList != null) {
                selectedNodeIds = selectedPeriodList.stream().map(SelectedPeriod::toPeriodKey).collect(Collectors.toSet());
            }
        }
        return selectedNodeIds;
    }

    /**
     * Marks a node as preselected only when the parameter's function type is 1 and the node id is
     * among the selected period keys; any other function type selects nothing.
     */
    protected boolean checkHasSelect(@NotNull String nodeId) {
        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        if (f7Parameter.getFunctionType() == 1) {
            Set<String> selectedNodeIds = getSelectedNodeIds();
            if (selectedNodeIds != null) {
                return selectedNodeIds.contains(nodeId);
            }
        }
        return false;
    }

    @Override
    protected PeriodMemberF7Parameter getF7Parameter() {
        return (PeriodMemberF7Parameter) super.getF7Parameter();
    }

    protected QFilter[] getYearDimInitFilters() {
        // Turns the year filter builder from PeriodMemberF7Parameter into the array that the data
        // set query takes.
        return (QFilter[]) getF7Parameter().getYearDimFilters().getFilters().toArray(new QFilter[0]);
    }

    /**
     * Queries the year dimension's member tree entity with the shared initial fields and order,
     * and converts the rows to maps. Try-with-resources closes the data set even if conversion
     * throws.
     */
    protected List<Map<String, Object>> queryYearData() {
        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
        long yearDimId = f7Parameter.getYearDimId();
        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(yearDimId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", dimType.getMemberTreemodel(), getInitFields(), getYearDimInitFilters(), getInitOrder())) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    /**
     * Focuses the node of the first selected period. It falls back to the root when nothing is
     * selected or when that key is not in the tree.
     */
    protected TreeNode getFocusNode(TreeNode root) {
        PeriodMemberF7Parameter f7Parameter = getF7Parameter();
        List<SelectedPeriod> selectedPeriodList = f7Parameter.getSelectedPeriodList();
        TreeNode focusNode = null;
        if (selectedPeriodList != null && !selectedPeriodList.isEmpty()) {
            SelectedPeriod selectedPeriod = selectedPeriodList.get(0);
            focusNode = root.getTreeNode(selectedPeriod.toPeriodKey());
        }
        if (focusNode == null) {
            focusNode = root;
        }
        return focusNode;
    }
}
