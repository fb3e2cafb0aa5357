/*
 * Saves a data role edited in a form view. It validates the base fields, creates or loads the
 * epbs_dataperm_role record, turns the view's tree nodes and per-node tab data into
 * epbs_dataperm_tree and epbs_dataperm_assign records, and writes them in one transaction. save
 * drives the flow, and buildDataPermLeftTreeAndRigthRows fills six instance lists of records to
 * insert, update or delete, while errLogs collects row problems that stop the save. The page cache
 * is the shared state: it holds the role id and the tree ids stored by the previous save, which
 * are compared with the current tree to find trees to delete. The lists and errLogs are never
 * cleared, so they accumulate across calls on one instance.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.DataRoleTabEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.TXUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据角色保存逻辑
 *
 */
public class DataRoleSaveOp {

    /**
     * Form whose model, controls and page cache supply every input; set once by the constructor.
     */
    private IFormView view;

    /**
     * Resolved lazily from the model's type field by getType; null means a plain data role without
     * a linked user record.
     */
    private ModelUserTypeEnum type;

    /**
     * Cached role id, read from the page cache on first use or assigned by getOrCreateDataRole for
     * a new role.
     */
    private Long roleId;

    /**
     * Cached after the first call; because getOrCreateDataRole writes the new id to the page
     * cache, the cached value keeps isNew true for the rest of the same save, so
     * createAssignRecord still runs.
     */
    private Boolean isNew;


    /**
     * 页面缓存key
     */
    public static final String DATAROLE_ID = "roleId";

    /**
     * Key of the form's custom parameter whose id becomes the role id and the user for typed
     * roles.
     */
    public static final String AUTH_TYPE_ID = "authTypeId";

    /**
     * Page cache key for the serialized list of tree ids written at the end of a successful save
     * and read back by getHistoryDataRoleLeftTreeIds.
     */
    public static final String LOADING_TREEIDS_CACHE = "loadingTreeIds";


    /**
     * The page cache stores the id as text, for example "12345", which IDUtils.toLong converts
     * once and keeps.
     */
    public Long getRoleId() {
        if (roleId == null) {
            roleId = IDUtils.toLong(view.getPageCache().get(DATAROLE_ID));
        }
        return roleId;
    }

    /**
     * A role counts as new when the cached id converts to 0; the answer is fixed after the first
     * call.
     */
    public boolean isNew() {
        if (isNew == null) {
            isNew = IDUtils.toLong(view.getPageCache().get(DATAROLE_ID)) == 0;
        }
        return isNew;
    }

    /**
     * Resolves the enum once from the string field; a null result from
     * ModelUserTypeEnum.indexOfVal marks a plain data role.
     */
    protected ModelUserTypeEnum getType() {
        if (type == null) {
            String types = (String) view.getModel().getValue("type");
            type = ModelUserTypeEnum.indexOfVal(types);
        }
        return type;
    }

    /**
     * Checks run only for plain roles (type null): required number, name and group, then the
     * number format, then uniqueness in epbs_dataperm_role excluding this role's own id. Each
     * failure shows a tip and returns false at the first problem.
     */
    protected boolean validateRoleBaseInfo() {
        DynamicObject dy = view.getModel().getDataEntity();
        if (getType() == null) {
            // 编码、名称、分组
            String[] fieldKeys = new String[]{"role_number", "role_name", "role_group"};
            if (ControlValIfNullUtil.
                    validateFail2ShowTips(view, fieldKeys)) {
                return false;
            }

            // 编码合法性校验
            if (!NumberRuleUtils.
                    checkNumber(dy.getString("role_number"))) {
                view.showTipNotification(NumberRuleUtils.getMessage());
                return false;
            }
            // 唯一性校验
            Optional<String> optional = NumberRuleUtils
                    .checkIfRepeat("epbs_dataperm_role",
                            dy.getString("role_number"),
                            this.getRoleId());
            if (optional.isPresent()) {
                view.showTipNotification(optional.get());
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the id from the form's custom parameters under AUTH_TYPE_ID.
     */
    protected long getAuthTypeId() {
        return IDUtils.toLong(view.getFormShowParameter().getCustomParam(AUTH_TYPE_ID));
    }


    public DataRoleSaveOp(IFormView view) {
        this.view = view;
    }


    /**
     * For a new role it builds, saves and caches the role at once, with a global id for plain
     * roles or the auth type id for typed ones. For an existing role it fails if the record is
     * gone, otherwise it loads the record and stamps modifier data. Both paths then copy number,
     * name, group and description from the form, and the caller must still save them.
     */
    private DynamicObject getOrCreateDataRole() {
        DynamicObject dataRole;
        DynamicObject editDy = view.getModel().getDataEntity();
        if (isNew()) {
            dataRole = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_role");
            roleId = getType() == null ?
                    GlobalIdUtil.genGlobalLongId() : this.getAuthTypeId();
            dataRole.set("id", roleId);
            dataRole.set("enable", "1");
            dataRole.set("createtime", new Date());
            dataRole.set("creator", RequestContext.get().getCurrUserId());
            dataRole.set("type", editDy.get("type"));
            // This save happens before the transaction in save, so the role record exists even if
            // later checks stop the save.
            SaveServiceHelper.save(new DynamicObject[]{dataRole});
            view.getPageCache().put(DATAROLE_ID, roleId + "");
        } else {
            // Stops the save when the role has been deleted while the form was open; the message
            // names the number shown in the form.
            if (!QueryServiceHelper.
                    exists("epbs_dataperm_role", new QFilter("id", "=", this.getRoleId()).toArray())) {
                throw new KDBizException(ResManager.loadKDString("角色【%s】已删除，保存失败。",
                        "DataRoleSaveOp_1", "epm-epbs-business", editDy.get("role_number")));
            }
            dataRole = BusinessDataServiceHelper.
                    loadSingle("epbs_dataperm_role",
                            "number,type,name,group,description,modifier,modifytime",
                            new QFilter[]{new QFilter("id", "=", this.getRoleId())});
            dataRole.set("modifytime", new Date());
            dataRole.set("modifier", RequestContext.get().getCurrUserId());
        }
        dataRole.set("number", editDy.get("role_number"));
        dataRole.set("name", editDy.get("role_name"));
        dataRole.set("group", editDy.get("role_group"));
        dataRole.set("description", editDy.get("role_description"));
        return dataRole;
    }


    /**
     * An empty cache entry, as on a role never saved from this page, yields no old ids, so nothing
     * is scheduled for tree deletion.
     */
    private Collection<Long> getHistoryDataRoleLeftTreeIds() {
        String treeIdStr = view.getPageCache().get(LOADING_TREEIDS_CACHE);
        return StringUtils.isEmpty(treeIdStr) ?
                Collections.emptyList() :
                (Collection<Long>) ObjectSerialUtil
                        .deSerializedBytes(treeIdStr);
    }


    /**
     * Tree records not yet stored; their ids come from DB.genGlobalLongId.
     */
    List<DynamicObject> newDataRolePermTree = new ArrayList<>();

    /**
     * Stored tree records found again under the current tree, stamped with modifier data.
     */
    List<DynamicObject> updateDataRolePermTree = new ArrayList<>();


    /**
     * Ids of trees saved last time that no current node refers to; save deletes their assignments
     * with them.
     */
    List<Long> rmDataRolePermTree = new ArrayList<>();

    /**
     * New assignment records built from tab rows that matched no loaded record.
     */
    List<DynamicObject> newDataPermPermRows = new ArrayList<>();

    /**
     * Loaded assignment records reused by a tab row and stamped with modifier data.
     */
    List<DynamicObject> updateDataPermRows = new ArrayList<>();

    /**
     * Assignment records loaded for current trees that no tab row claimed; save deletes them.
     */
    List<Long> rmDataPermRows = new ArrayList<>();

    /**
     * Collects stored tree ids from every node except root "0", loads their tree and assignment
     * records, and walks the tree to fill the lists. Assignment records still in the map after the
     * walk were matched by no row and are marked for deletion.
     */
    protected void buildDataPermLeftTreeAndRigthRows() {
        // 左侧树
        TreeNode rootNode = AbstractTreeBuilder.
                getRootWithCache((TreeView) view.getControl("treeviewap"));
        Collection<Long> oldedTreeIds = this.getHistoryDataRoleLeftTreeIds();
        Set<Long> exitsTreeIds = new HashSet(10);
        // Nodes whose p1 is "0" have no stored tree yet; the walk creates one for them.
        rootNode.iterate(10, e -> {
            if ("0".equals(e.getId())) {
                return;
            }
            String treeId = DataRoleUtils.genTreeNodeData(e).p1;
            if (!"0".equals(treeId)) {
                exitsTreeIds.add(IDUtils.toLong(treeId));
            }
        });

        // 查询模型、维度、成员
        Map<Long, DynamicObject> tree2NeedUpdate = getModel2NeedUpdateMap(exitsTreeIds);
        Map<Long, DynamicObject> assignDataPermRecords = getAssignDataPermRecord(exitsTreeIds);
        buildModelDataRoleDy(rootNode, tree2NeedUpdate, assignDataPermRecords, 1);

        if (!assignDataPermRecords.isEmpty()) {
            rmDataPermRows.addAll(assignDataPermRecords.keySet());
        }

        // Difference of old and current ids: for example, old {7, 8, 9} and current {7, 9}
        // schedule tree 8 for deletion.
        oldedTreeIds.stream().filter(e -> !exitsTreeIds.contains(e))
                .forEach(e -> rmDataRolePermTree.add(e));

    }

    /**
     * Loads the assignment records of the given trees, keyed by their own id. On empty input no
     * query runs and the map is empty. The caller mutates this map, removing each record that a
     * row reuses.
     */
    public Map<Long, DynamicObject> getAssignDataPermRecord(Collection<Long> treeIds) {
        Map<Long, DynamicObject> pramodelMembPermdseqMap = new HashMap<>(16);
        if (!treeIds.isEmpty()) {
            DynamicObject[] permAssignDys = BusinessDataServiceHelper.load("epbs_dataperm_assign",
                    "id,groupset,dseq,permval,modifier,modifytime,entryentity,entryentity.memberid,entryentity.scope,"
                            + "entryentity.dimnumber,entryentity.entitynumber,entryentity.seq",
                    new QFilter("permtree", "in", treeIds).toArray());
            if (ArrayUtils.isNotEmpty(permAssignDys)) {
                for (DynamicObject permAssignDy : permAssignDys) {
                    pramodelMembPermdseqMap.putIfAbsent(permAssignDy.getLong("id"), permAssignDy);
                }
            }
        }
        return pramodelMembPermdseqMap;
    }

    /**
     * Loads tree records by id and keys them by their model field, which matches the node ids
     * looked up in buildModelDataRoleDy; if two records share a model, the later one in the array
     * wins.
     */
    public Map<Long, DynamicObject> getModel2NeedUpdateMap(Collection<Long> treeIds) {
        Map<Long, DynamicObject> treeMap = new HashMap<>(treeIds.size() + 1);
        if (!treeIds.isEmpty()) {
            DynamicObject[] treeDys = BusinessDataServiceHelper
                    .load(treeIds.toArray(), MetadataServiceHelper.getDataEntityType("epbs_dataperm_tree"));
            for (DynamicObject treeDy : treeDys) {
                treeMap.put(treeDy.getLong("model"), treeDy);
            }
        }
        return treeMap;
    }


    /**
     * Recursively creates or updates the tree record and tab entries for each non-root node, then
     * visits its children. Child i receives the parent's sequence plus i: with dseq 1 the root's
     * children get 1, 2 and 3, and the children of the second child get 2, 3 and 4.
     */
    private void buildModelDataRoleDy(TreeNode child, Map<Long, DynamicObject> tree2NeedUpdate,
                                      Map<Long, DynamicObject> assignDataPermRecords, int dseq) {
        // The root "0" gets no record, but its children are still visited.
        if (!"0".equals(child.getId())) {
            long bizModelId = IDUtils.toLong(child.getId());
            DynamicObject permTreeDy = tree2NeedUpdate.get(bizModelId);
            // A model with no stored tree gets a fresh record owned by this role; its parent is
            // the node's parent id and its entity number is p2 of the node data.
            if (permTreeDy == null) {
                permTreeDy = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_tree");
                permTreeDy.set("id", DB.genGlobalLongId());
                permTreeDy.set("parent", IDUtils.toLong(child.getParentid()));
                permTreeDy.set("entitynumber", DataRoleUtils.genTreeNodeData(child).p2);
                permTreeDy.set("model", child.getId());
                permTreeDy.set("creator", RequestContext.get().getCurrUserId());
                permTreeDy.set("role", this.getRoleId());
                permTreeDy.set("createtime", new java.util.Date());
                newDataRolePermTree.add(permTreeDy);
            } else {
                permTreeDy.set("modifytime", new Date());
                permTreeDy.set("modifier", RequestContext.get().getCurrUserId());
                updateDataRolePermTree.add(permTreeDy);
            }
            permTreeDy.set("dseq", dseq);

            TabManagerHelper<TabManagerBean> helper = TabManagerHelper.
                    getInstance(this.view.getPageCache(), child.getId());
            // Without tab data in the page cache for this node, the method returns before the
            // child loop, so its subtree is not processed.
            if (helper == null) {
                return;
            }

            DynamicObjectCollection authTabDys = permTreeDy.getDynamicObjectCollection("entryentity");
            // Existing tab entries keyed by group id, so each tab updates its group's entry
            // instead of adding another.
            Map<Long, DynamicObject> map = new HashMap<>();
            if (CollectionUtils.isNotEmpty(authTabDys)) {
                authTabDys.forEach(authTabDy1 ->
                        map.putIfAbsent(authTabDy1.getLong("groupset"), authTabDy1));
            }

            // Every first-level tab kind is read from the helper; only tabs with rows produce
            // assignment records.
            for (DataRoleTabEnum firstLevelTab : DataRoleTabEnum.values()) {
                TabManager<TabInfo<TabManagerBean>> tabManager = helper.getTabManager(this.view.getPageCache(),
                        firstLevelTab.getTabKey());
                List<TabInfo<TabManagerBean>> tabs = tabManager.getTabs();
                for (TabInfo<TabManagerBean> tab : tabs) {
                    TabManagerBean data = tab.getData();
                    DynamicObject authTabDy = map.get(Long.valueOf(data.getGroupId())) == null ?
                            authTabDys.addNew() : map.get(Long.valueOf(data.getGroupId()));
                    // 分组
                    authTabDy.set("groupset", data.getGroupId());
                    // 授权类型
                    authTabDy.set("authtype", data.getAuthType());
                    if (CollectionUtils.isNotEmpty(data.getTabRowBeans())) {
                        buildAuthDataRowDys(data, permTreeDy, assignDataPermRecords);
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(child.getChildren())) {
            List<TreeNode> children = child.getChildren();
            for (int i = 0; i < children.size(); i++) {
                buildModelDataRoleDy(children.get(i), tree2NeedUpdate, assignDataPermRecords, dseq + i);
            }
        }

    }

    /**
     * Problems keyed by auth type, then by tab name, each holding a list of messages; any entry
     * blocks the save.
     */
    Map<Integer, Map<String, List<String>>> errLogs = new HashMap<>(16);

    /**
     * Creates the nested map and list on first use, so messages for the same type and name are
     * appended in order.
     */
    protected void addLog(int authtype, String name, String logInfo) {
        errLogs.computeIfAbsent(authtype, k -> new HashMap<>(16))
                .computeIfAbsent(name, k -> new ArrayList<>(10))
                .add(logInfo);
    }


    /**
     * Turns each tab row into an assignment record with member entries. A loaded record is reused
     * by the row's pk id and removed from permAssignDyMap so it is not deleted. Messages number
     * rows from 1, while dseq stores the 0-based index.
     */
    private void buildAuthDataRowDys(TabManagerBean authData,
                                     DynamicObject permTreeDy,
                                     Map<Long, DynamicObject> permAssignDyMap) {
        List<TabRowBean> tabRowBeans = authData.getTabRowBeans();
        Map<String, Integer> sampleValidateMap = new HashMap<>(16);
        for (int i = 0; i < tabRowBeans.size(); i++) {
            TabRowBean rowDy = tabRowBeans.get(i);
            // A row without a positive permission value is logged and produces no record.
            if (rowDy.getPermVal() < 1) {
                addLog(authData.getAuthType(), authData.getName(),
                        String.format(ResManager.loadKDString("第%s行未设置权限值。",
                                "DataRoleSaveOp_2", "epm-epbs-business"),
                                i + 1));
                continue;
            }
            DynamicObject rowDetail = permAssignDyMap.remove(Long.valueOf(rowDy.getPkId()));
            if (rowDetail != null) {
                rowDetail.set("modifytime", new Date());
                rowDetail.set("modifier", RequestContext.get().getCurrUserId());
                updateDataPermRows.add(rowDetail);
            } else {
                rowDetail = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_assign");
                rowDetail.set("id", DB.genGlobalLongId());
                rowDetail.set("groupset", rowDy.getGroupId());
                rowDetail.set("permtree", permTreeDy.getLong("id"));
                rowDetail.set("creator", permTreeDy.get("creator"));
                rowDetail.set("createtime", permTreeDy.get("createtime"));
                newDataPermPermRows.add(rowDetail);
            }
            rowDetail.set("dseq", i);
            rowDetail.set("permval", rowDy.getPermVal());
            DynamicObjectCollection rowDetailDys = rowDetail.getDynamicObjectCollection("entryentity");
            Map<Integer, DynamicObject> rowDetailDyMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(rowDetailDys)) {
                // A reused record whose entry count differs from the row's member count is logged,
                // and its entries are left untouched.
                if (rowDetailDys.size() != rowDy.getPermMemberBeanList().size()) {
                    addLog(authData.getAuthType(), authData.getName(),
                            String.format(ResManager.loadKDString("第%s行记录匹配不对。",
                                    "DataRoleSaveOp_3", "epm-epbs-business"),
                                    i + 1));
                    continue;
                }
                // Entries are matched to members by seq; a member with no match adds a new entry.
                for (DynamicObject rowDetailDy : rowDetailDys) {
                    rowDetailDyMap.putIfAbsent(rowDetailDy.getInt("seq"), rowDetailDy);
                }
            }
            StringJoiner sj = new StringJoiner("|");
            for (PermMemberBean permMemberBean : rowDy.getPermMemberBeanList()) {
                DynamicObject rowDetailDy;
                if (rowDetailDyMap.containsKey(permMemberBean.getSeq())) {
                    rowDetailDy = rowDetailDyMap.get(permMemberBean.getSeq());
                } else {
                    rowDetailDy = rowDetailDys.addNew();
                }
                Long memId = IDUtils.toLong(permMemberBean.getMemberid());
                // An incomplete member (id not positive, or blank dimension or entity number) is
                // logged and ends the member loop for this row.
                if (memId <= 0 || StringUtils.isEmpty(permMemberBean.getDimnumber())
                        || StringUtils.isEmpty(permMemberBean.getEntityNumber())) {
                    addLog(authData.getAuthType(), authData.getName(),
                            String.format(ResManager.loadKDString("第%s行成员不完整。",
                                    "DataRoleSaveOp_4", "epm-epbs-business"),
                                    i + 1));
                    break;
                }
                rowDetailDy.set("memberid", memId);
                rowDetailDy.set("scope", permMemberBean.getScope());
                rowDetailDy.set("dimnumber", permMemberBean.getDimnumber());
                rowDetailDy.set("entitynumber", permMemberBean.getEntityNumber());
                rowDetailDy.set("seq", permMemberBean.getSeq());
                // The key lists memberid&scope per member: members 101 with scope 1 and 205 with
                // scope 2 give "101&1|205&2".
                sj.add(permMemberBean.getMemberid() + "&" + permMemberBean.getScope());
            }
            String memberKey = sj.toString();
            // Two rows with equal keys are logged with the first row's number and the current one,
            // and the remaining rows of this tab are not processed.
            if (sampleValidateMap.containsKey(memberKey)) {
                addLog(authData.getAuthType(), authData.getName(),
                        String.format(
                                ResManager.loadKDString("第%1$d行和第%2$d配置成员相同。",
                                        "DataRoleSaveOp_8", "epm-epbs-business"),
                                sampleValidateMap.get(memberKey), (i + 1)));
                return;
            }
            sampleValidateMap.put(sj.toString(), (i + 1));
        }
    }

    /**
     * Only a new role with a type gets a link record, with the auth type id as its user and the
     * lowercase enum name as its user type; otherwise the result is empty.
     */
    protected Collection<DynamicObject> createAssignRecord(DynamicObject role) {
        ModelUserTypeEnum type = ModelUserTypeEnum.indexOfVal(
                role.getString("type"));
        if (!this.isNew() || type == null) {
            return Collections.emptyList();
        }
        DynamicObject roleUser = BusinessDataServiceHelper
                .newDynamicObject("epbs_dataperm_roleuser");
        roleUser.set("role", this.getRoleId());
        roleUser.set("creator", RequestContext.getOrCreate().getCurrUserId());
        roleUser.set("createtime", TimeServiceHelper.now());
        roleUser.set("user", IDUtils
                .toLong(view.getFormShowParameter().
                        getCustomParam(AUTH_TYPE_ID)));
        roleUser.set("usertype", type.name().toLowerCase(Locale.ENGLISH));
        return Collections.singleton(roleUser);
    }


    /**
     * Runs validation, role build, link record and tree walk in that order. Logged problems are
     * shown as one tip and return false before the transaction. On success the transaction saves
     * the role, deletes stale trees with their assignments and stale assignment rows, then saves
     * the rest. isExit picks the parent view for the success notice.
     */
    public boolean save(boolean isExit) {
        if (this.validateRoleBaseInfo()) {
            DynamicObject dataRoleDy = getOrCreateDataRole();
            Collection<DynamicObject> assignRecords = this.createAssignRecord(dataRoleDy);
            this.buildDataPermLeftTreeAndRigthRows();
            // Each message line is a heading, then the tab name, then the messages in brackets
            // joined by ";".
            if (!errLogs.isEmpty()) {
                StringJoiner sj = new StringJoiner("\n");
                errLogs.forEach((authtype, e) -> {
                    // The int key is turned into a byte through its text, for example 2 becomes
                    // "2" and then byte 2, to look up AuthTypeEnum.
                    String heading = String.format(ResManager.loadKDString("\"%s\"下", "DataRoleSaveOp_9",
                            "epm-epbs-business"),
                            AuthTypeEnum.indexof(Byte.parseByte(authtype + ""))
                                    .getDesc().loadKDString());
                    e.forEach((name, list) -> {
                        sj.add(heading + ResManager.loadKDString(
                                        "%1$s授权设置\"%2$s\"的配置",
                                        "",
                                        "",
                                        name,
                                        list.stream().collect(Collectors.joining(";", "[", "]")))
                        );
                    });
                });
                view.showTipNotification(sj.toString());
                return false;
            }
            TXUtils.required(tx -> {
                SaveServiceHelper.save(new DynamicObject[]{dataRoleDy});
                // Deleting assignments by permtree covers those whose tree is gone, beyond the ids
                // in rmDataPermRows.
                if (!rmDataRolePermTree.isEmpty()) {
                    DeleteServiceHelper.delete(MetadataServiceHelper
                                    .getDataEntityType("epbs_dataperm_tree"),
                            rmDataRolePermTree.toArray(new Object[0]));
                    QFilter qFilter = new QFilter("permtree", "in", rmDataRolePermTree);
                    DeleteServiceHelper.delete("epbs_dataperm_assign",
                            qFilter.toArray());
                }
                if (!rmDataPermRows.isEmpty()) {
                    DeleteServiceHelper.delete(MetadataServiceHelper
                                    .getDataEntityType("epbs_dataperm_assign"),
                            rmDataPermRows.toArray(new Object[0]));
                }
                this.saveOrUpdate(assignRecords, newDataRolePermTree, updateDataRolePermTree,
                        newDataPermPermRows, updateDataPermRows);
                // Only saved tree ids are cached, so the next save on this page compares against
                // this set.
                List<Long> treeIds = new ArrayList<>(10);
                newDataRolePermTree.forEach(e -> treeIds.add(e.getLong("id")));
                updateDataRolePermTree.forEach(e -> treeIds.add(e.getLong("id")));
                view.getPageCache().put(LOADING_TREEIDS_CACHE, ObjectSerialUtil.
                        toByteSerialized(treeIds));
                view.getPageCache().put(DATAROLE_ID, this.getRoleId() + "");
                // Cached permissions of this role are invalidated after the writes.
                DataPermCacheHelper.invalidateDataPermCache(this.getRoleId());
                (isExit ? view.getParentView() : view).
                        showSuccessNotification(ResManager.loadKDString("保存成功。", "DataRoleSaveOp_5",
                                "epm-epbs-business"));
                view.returnDataToParent(new EpbsOperationResult());
                // Plain roles are logged under epbs_dataperm_role with their number, and typed
                // ones under epbs_usergroup_user.
                ModelUserTypeEnum type = ModelUserTypeEnum.indexOfVal(dataRoleDy.getString("type"));
                if (type == null) {
                    OperationLogUtil.writeLog(AppTypeEnum.EPBS.getAppNum(),
                            "epbs_dataperm_role", OperationTypeEnum.SAVE,
                            new MultiLangEnumBridge(
                                    "数据角色【%1$s】保存成功。",
                                    "DataRoleSaveOp_6", "epm-epbs-business",
                                    dataRoleDy.getString("number"))
                    );
                } else {
                    OperationLogUtil.writeLog(AppTypeEnum.EPBS.getAppNum(),
                            "epbs_usergroup_user", OperationTypeEnum.SAVE,
                            new MultiLangEnumBridge(
                                    "保存成功。",
                                    "DataRoleSaveOp_7",
                                    "epm-epbs-business")
                    );
                }
                // Clears the page's change flag once the save has gone through.
                view.getPageCache().remove("DATA_CHANGED");
            });
            return true;
        }
        return false;
    }

    /**
     * Saves each non-empty collection in a separate call, in argument order; save passes link
     * records, new trees, updated trees, new rows, then updated rows.
     */
    public void saveOrUpdate(Collection<DynamicObject>... list) {
        for (Collection<DynamicObject> dys : list) {
            if (CollectionUtils.isNotEmpty(dys)) {
                SaveServiceHelper.save(dys.toArray(new DynamicObject[0]));
            }
        }
    }

}
