/*
 * Helpers for a role's data-permission page. They map first-level tab keys to auth types and back.
 * createModelTabManagerCache runs two queries, one for the role's permission trees and one for all
 * their assignment rows, groups the rows per model and group set into TabRowBean/PermMemberBean,
 * and stores one tab per group set in the page cache through TabManagerHelper. transfer2TabRowBean
 * turns an edited form entry into the same beans, with a combined permission value. The tree
 * methods merge new branches into an existing TreeNode and pick a leaf to focus, using node data
 * of the form "treeId&entityNumber".
 */
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless static helpers. The *_DIM constants are field-name prefixes to which
 * transformMemberBean appends a detail index; the others are control or cache keys.
 */
public class DataRoleUtils {

    /**
     * Prefix plus detail index gives the field read, e.g. detail 0 reads range_dim0.
     */
    public static final String RANGE_DIM = "range_dim";
    public static final String NUMBER_DIM = "number_dim";
    public static final String NAME_DIM = "name_dim";
    public static final String VIEW_DIM = "view_dim";
    public static final String INFO_DIM = "info_dim";


    public static final Log LOG = LogFactory.getLog(DataRoleUtils.class);

    public static final String FOCUS_NODE_DATA = "focusNodeData";

    public static final String FOCUS_NODE_ID = "focusNodeId";



    public static final String TAB_DIMENSION = "tab_dimension";
    public static final String TAB_BUSINESS = "tab_business";
    public static final String TAB_MANGE = "tab_mange";
    public static final String TAB_PERMISSIONENTITY = "tab_permissionentity";

    public static final String SECOND_LEVEL_TABAP = "tabap1";
    public static final String FIRST_LEVEL_TABAP = "tabap";
    /**
     * Same three keys, in the same DIM, BIZ, ADMIN order used by getAuthType and
     * authTypeEnum2FirstLevelTab.
     */
    public static final String[] FIRST_LEVEL_TABS = new String[]{TAB_DIMENSION, TAB_BUSINESS, TAB_MANGE};
    public static final String AUTH_BIZ_BEANS = "authBizBeans";
    public static final String SELECT_BIZMODEL_ID = "leftTreeBizModelId";

    public static final String DELETE_BIZMODEL_ID = "deleteLeftTreeBizModelId";
    public static final String SELECT_BIZMODEL_ENTITYNUMBER = "leftTreeEntityNumber";
    public static final String ENTITY_NUMBER = "entityNumber";

    public static final String USERGROUP = "usergroup";
    public static final String PAGE_ID_LIST = "pageIdList";
    public static final String USER = "user";
    public static final String DATA_CHANGED = "DATA_CHANGED";


    /**
     * Same mapping as firstLevelTab2AuthTypeEnum: unknown keys give null, and a null key throws
     * NullPointerException because a String switch calls hashCode.
     */
    public static AuthTypeEnum getAuthType(String firstLevelTab) {
        switch (firstLevelTab) {
            case TAB_DIMENSION:
                return AuthTypeEnum.DIM;
            case TAB_BUSINESS:
                return AuthTypeEnum.BIZ;
            case TAB_MANGE:
                return AuthTypeEnum.ADMIN;
            default:
                return null;
        }
    }

    /**
     * Resolves the TreeView's focused node id against the root that AbstractTreeBuilder cached for
     * this view, so that root must already be cached.
     */
    public static TreeNode getFocusTreeNode(TreeView treeView) {
        TreeNode rootWithCache = AbstractTreeBuilder.getRootWithCache(treeView);
        return rootWithCache.getTreeNode(treeView.getTreeState().getFocusNodeId());
    }


    /**
     * A null or empty string gives a new empty TabManager; anything else must be a value
     * serialized in ObjectSerialUtil's format.
     */
    public static TabManager<TabInfo<DynamicObjectCollection>> getTabManager(String serializedStr) {
        return StringUtils.isNotEmpty(serializedStr) ? ObjectSerialUtil.deSerializedBytes(serializedStr) : new TabManager<>();
    }

    /**
     * 生成模型第一级别页签管理器的缓存键
     *
     * @param entityPrimaryId 模型ID
     */
    @NotNull
    public static String genCacheModelFirstLevelTabManagers(long entityPrimaryId) {
        // e.g. model id 42 gives the key "modelFirstLevelTabManagers#42".
        return String.format("modelFirstLevelTabManagers#%d", entityPrimaryId);
    }

    /**
     * Leaves the page cache untouched when the role has no permission-tree rows; otherwise
     * grouping by model and auth type, row building, and then tab creation must run in this order.
     */
    public static void createModelTabManagerCache(long roleId, IPageCache pageCache) {
        // 初始化当前模型的三个第一级别的页签缓存
        DynamicObjectCollection leftTreeDys = QueryServiceHelper.query("epbs_dataperm_tree",
                "id,model,entryentity.groupset,entryentity.authtype", new QFilter[]{new QFilter("role", QCP.equals, roleId)});

        // 首先缓存权限树的ID标识，用于第一级别标签上存储
        Map<String, List<DynamicObject>> permTreeDys = new LinkedHashMap<>();

        QFBuilder qFilter = new QFBuilder();
        List<Long> permTreeIds = new ArrayList<>();

        // 判断是否为空
        if (CollectionUtils.isEmpty(leftTreeDys)) {
            return;
        }
        // 按模型+授权维度分组
        leftTreeDys.forEach(dy -> {
            // Grouping key is model id, "_" and auth type, e.g. model 1001 with auth type 2 gives
            // "1001_2"; createTabManagerBean splits it back apart on "_".
            permTreeDys.computeIfAbsent(dy.getString("model") + "_" + dy.getInt("entryentity.authtype"), k -> new ArrayList<>()).add(dy);
            permTreeIds.add(dy.getLong("id"));
        });
        //单次查询全部权限明细
        Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows = new LinkedHashMap<>();
        Map<Long, List<DynamicObject>> modelId2AssignDys = new LinkedHashMap<>();

        // Sorted by model, dseq and entry seq, so the LinkedHashMaps built from these rows keep
        // rows and members in display order.
        DynamicObjectCollection rowDetails = QueryServiceHelper.query("epbs_dataperm_assign",
                "id,groupset,permtree.id,permtree.model,permval,entryentity.id,entryentity.memberid,entryentity.scope,entryentity.dimnumber,entryentity.entitynumber,entryentity.seq",
                qFilter.add("permtree", QCP.in, permTreeIds).toArray(), "permtree.model,dseq,entryentity.seq");
        rowDetails.forEach(rowDetail -> modelId2AssignDys.computeIfAbsent(rowDetail.getLong("permtree.model"), k -> new ArrayList<>()).add(rowDetail));

        // 创建明细数据
        createTabRowBean(modelId2AssignDys, modelGroupId2Rows);

        // 创建标签头
        createTabManagerBean(pageCache, permTreeDys, modelGroupId2Rows);
    }

    /**
     * Each query row carries one member entry, so rows that share an assignment id fold into one
     * TabRowBean holding several PermMemberBeans. The result is filled into modelGroupId2Rows as
     * model id to group set id to rows.
     */
    private static void createTabRowBean(Map<Long, List<DynamicObject>> modelId2AssignDys, Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows) {
        modelId2AssignDys.forEach((modelId, dys) -> {
            // Lists built by computeIfAbsent hold at least one row, so this return never skips a
            // model filled by createModelTabManagerCache.
            if (CollectionUtils.isEmpty(dys)) {
                return;
            }
            for (DynamicObject dynamicObject : dys) {
                long id = dynamicObject.getLong("id");

                // Created lazily, so only models that have assignment rows get an inner map.
                modelGroupId2Rows.putIfAbsent(modelId, new LinkedHashMap<>());

                // 组合查询
                long groupId = dynamicObject.getLong("groupset");
                TabRowBean tabRowBean = new TabRowBean(groupId, id);
                Map<Long, List<TabRowBean>> groupId2Row = modelGroupId2Rows.get(modelId);

                groupId2Row.putIfAbsent(tabRowBean.getGroupId(), new ArrayList<>());
                // 如果已存在则是查询其他的成员字段 否则添加数据
                int index = groupId2Row.get(tabRowBean.getGroupId()).indexOf(tabRowBean);

                // Reuse the existing bean: its permVal was already set from the first row, so only
                // the member is appended below.
                if (index > -1) {
                    tabRowBean = groupId2Row.get(groupId).get(index);
                } else {
                    groupId2Row.get(tabRowBean.getGroupId()).add(tabRowBean);
                    tabRowBean.setPermVal(dynamicObject.getInt("permval"));
                }

                // 添加当前行的详细成员数据
                PermMemberBean permMemberBean = new PermMemberBean(dynamicObject.getLong("entryentity.id"));
                permMemberBean.setMemberid(dynamicObject.getString("entryentity.memberid"));
                permMemberBean.setScope(dynamicObject.getInt("entryentity.scope"));
                permMemberBean.setDimnumber(dynamicObject.getString("entryentity.dimnumber"));
                permMemberBean.setEntityNumber(dynamicObject.getString("entryentity.entitynumber"));
                permMemberBean.setSeq(dynamicObject.getInt("entryentity.seq"));
                tabRowBean.addPermMemberBean(permMemberBean);
            }
        });
    }

    /**
     * For each model and auth-type group, builds tab beans from the auth-set rows and adds a tab
     * only for group sets that have assignment rows.
     */
    private static void createTabManagerBean(IPageCache pageCache, Map<String, List<DynamicObject>> permTreeDys, Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows) {

        permTreeDys.forEach((k, v) -> {
            String[] split = k.split("_");
            String modelId = split[0];
            // The auth type written by getInt is parsed back as a byte to find the enum.
            AuthTypeEnum authTypeEnum = AuthTypeEnum.indexof(Byte.parseByte(split[1]));
            long modelIdLong = Long.parseLong(modelId);

            //找到权限树的唯一性ID
            Map<Long, Long> groupId2Id = v.stream().filter(dy -> dy.getLong("entryentity.groupset") > 0).collect(Collectors.toMap(dy -> dy.getLong("entryentity.groupset"), dy -> dy.getLong("id")));
            //查询模型权限组合设置
            List<AuthBizBean> authBizBeans = AuthSetUtils.queryAuthSets(authTypeEnum, modelIdLong, 1,
                    new QFilter("entryentity.group", QCP.in, groupId2Id.keySet()));

            List<TabManagerBean> tabManagerBeans = processAuthBizBean(authBizBeans, modelIdLong);

            // One helper per model, keyed by the model id string.
            TabManagerHelper<TabManagerBean> tabManagerHelper = TabManagerHelper.getInstance(pageCache, modelId);
            tabManagerBeans.forEach(tabManagerBean -> {
                // Beans whose group set has no tree row keep their default permTreeId.
                if (groupId2Id.containsKey(tabManagerBean.getGroupId())) {
                    tabManagerBean.setPermTreeId(groupId2Id.get(tabManagerBean.getGroupId()));
                }
                // A missing model or group set yields an empty list, and that tab is skipped.
                List<TabRowBean> tabRowBeans = modelGroupId2Rows.getOrDefault(modelIdLong, Collections.emptyMap()).getOrDefault(tabManagerBean.getGroupId(), Collections.emptyList());
                if (CollectionUtils.isNotEmpty(tabRowBeans)) {
                    tabManagerBean.setTabRowBeans(tabRowBeans);

                    // 多个组合分组明细加入到标签页面
                    tabManagerHelper.addTab(pageCache, authTypeEnum2FirstLevelTab(authTypeEnum), false, tabManagerBean);
                }

            });
        });
    }

    /**
     * Inverse of firstLevelTab2AuthTypeEnum: other auth types give an empty string, and a null
     * type throws NullPointerException from the enum switch.
     */
    private static String authTypeEnum2FirstLevelTab(AuthTypeEnum authType) {
        switch (authType) {
            case DIM:
                return TAB_DIMENSION;
            case BIZ:
                return TAB_BUSINESS;
            case ADMIN:
                return TAB_MANGE;
            default:
                return "";
        }
    }

    public static AuthTypeEnum firstLevelTab2AuthTypeEnum(String firstLevelTab) {
        switch (firstLevelTab) {
            case TAB_DIMENSION:
                return AuthTypeEnum.DIM;
            case TAB_BUSINESS:
                return AuthTypeEnum.BIZ;
            case TAB_MANGE:
                return AuthTypeEnum.ADMIN;
            default:
                return null;
        }
    }

    /**
     * One TabManagerBean per entry of each AuthBizBean's data map, in iteration order. Every bean
     * gets selectleftTreeModelId as its model id and the auth biz id of the bean it came from.
     */
    public static List<TabManagerBean> processAuthBizBean(List<AuthBizBean> authBizBeanList,
                                                          long selectleftTreeModelId) {

        List<TabManagerBean> tabManagerBeans = new ArrayList<>();
        authBizBeanList.forEach(authBizBean -> authBizBean.getDatas().forEach((k, rowBean) -> {
            TabManagerBean tabManagerBean = createTabManagerBean(rowBean,
                    AuthTypeEnum.indexof(authBizBean.getAuthType()), selectleftTreeModelId, authBizBean.getAuthbiz());
            tabManagerBeans.add(tabManagerBean);
        }));
        return tabManagerBeans;
    }

    /**
     * Joins detail names with "-" for the tab name and lower-cased dim numbers with "|" for its
     * number; e.g. details Entity/ENT and Account/ACC give "Entity-Account" and "ent|acc". A row
     * with no details gives two empty strings.
     */
    @NotNull
    private static TabManagerBean createTabManagerBean(AuthSetRowBean rowBean, AuthTypeEnum type,
                                                       long selectleftTreeModelId, long bizId) {
        StringJoiner authNameBuilder = new StringJoiner("-");
        StringJoiner authNumberBuilder = new StringJoiner("|");
        rowBean.getDetails().forEach(detail -> {
            authNameBuilder.add(detail.getName());
            authNumberBuilder.add(detail.getDimNumber().toLowerCase(Locale.ENGLISH));
        });
        TabManagerBean tabManagerBean = new TabManagerBean(rowBean.getGroupId());
        tabManagerBean.setNumber(authNumberBuilder.toString());
        tabManagerBean.setName(authNameBuilder.toString());
        tabManagerBean.setAuthType(type.getType());
        tabManagerBean.setParentTabKey(authTypeEnum2FirstLevelTab(type));
        tabManagerBean.setModelId(selectleftTreeModelId);
        tabManagerBean.setBizId(bizId);
        tabManagerBean.setAuthSetRowBean(rowBean);
        return tabManagerBean;
    }

    /**
     * Returns a bean built from the first AuthBizBean whose data map holds groupSetId. If none
     * does, it throws KDBizException saying the combination type does not exist and the auth
     * settings should be checked.
     */
    public static TabManagerBean createTabManagerBean(AuthTypeEnum authTypeEnum, long modelId, long selectBizModelId, long groupSetId) {
        List<AuthBizBean> authBizBeans = AuthSetUtils.queryAuthSets(authTypeEnum, modelId, 1,
                new QFilter("entryentity.group", QCP.equals, groupSetId));
        if (CollectionUtils.isNotEmpty(authBizBeans)) {
            for (AuthBizBean authBizBean : authBizBeans) {
                Map<Long, AuthSetRowBean> dataMap = authBizBean.getDatas();
                if (dataMap.containsKey(groupSetId)) {
                    AuthSetRowBean authSetRowBean = dataMap.get(groupSetId);
                    TabManagerBean tabManagerBean = createTabManagerBean(authSetRowBean,
                            authTypeEnum,
                            selectBizModelId, authBizBean.getAuthbiz());
                    return tabManagerBean;
                }
            }
        }
        throw new KDBizException(ResManager.loadKDString("当前组合类型不存在，请检查授权设置。", "DataRoleUtils_1",
                "epm-epbs-business", new Object[]{}));
    }


    /**
     * Builds a row bean for one form entry: group from the tab bean, row id from the entry's id
     * field, and display order from dseq.
     */
    public static TabRowBean transfer2TabRowBean(TabManagerBean data, DynamicObject entry, int dseq) {
        TabRowBean tabRowBean = new TabRowBean(data.getGroupId(), entry.getLong("id"));
        tabRowBean.setDseq(dseq);
        int permVal = 0;
        // Field names are the enum names lower-cased, e.g. give, write. Give is added to at most
        // one of write, read or not_perm, checked in that order, so give plus write yields
        // GIVE.getVal() + WRITE.getVal(). Except or manage, when none of the first three is set,
        // replace the value and drop give.
        boolean hasGivePerm = entry.getBoolean(DataPermValEnum.GIVE.name().toLowerCase(Locale.ENGLISH));
        if (hasGivePerm) {
            permVal = DataPermValEnum.GIVE.getVal();
        }

        if (entry.getBoolean(DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH))) {
            permVal += DataPermValEnum.WRITE.getVal();
        } else if (entry.getBoolean(DataPermValEnum.READ.name().toLowerCase(Locale.ENGLISH))) {
            permVal += DataPermValEnum.READ.getVal();
        } else if (entry.getBoolean(DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH))) {
            permVal += DataPermValEnum.NOT_PERM.getVal();
        } else if (entry.getBoolean(DataPermValEnum.EXCEPT.name().toLowerCase(Locale.ENGLISH))) {
            permVal = DataPermValEnum.EXCEPT.getVal();
        } else if (entry.getBoolean(DataPermValEnum.MANAGE.name().toLowerCase(Locale.ENGLISH))) {
            permVal = DataPermValEnum.MANAGE.getVal();
        }
        tabRowBean.setPermVal(permVal);

        // One member per auth-set detail, so the entry needs info_dim, range_dim, number_dim and
        // view_dim fields for each index from 0 to details.size() - 1.
        List<AuthSetDetailBean> details = data.getAuthSetRowBean().getDetails();
        for (int i = 0; i < details.size(); i++) {
            tabRowBean.addPermMemberBean(transformMemberBean(entry, i));
        }
        return tabRowBean;
    }

    /**
     * Reads the i-th set of dim fields, e.g. i = 1 reads info_dim1, range_dim1, number_dim1 and
     * view_dim1. seq is set to i so members keep detail order.
     */
    public static PermMemberBean transformMemberBean(DynamicObject entry, int i) {
        PermMemberBean permMemberBean = new PermMemberBean();
        permMemberBean.setInfoDim(entry.getString(INFO_DIM + i));
        permMemberBean.setScope(entry.getInt(RANGE_DIM + i));
        permMemberBean.setDimnumber(entry.getString(NUMBER_DIM + i));
        permMemberBean.setViewName(entry.getString(VIEW_DIM + i));
        permMemberBean.setSeq(i);
        return permMemberBean;
    }

    //===========================树===========================

    public static String genTreeNodeData(long treeId, String entityNumber) {
        // e.g. tree 7 and entity epbs_model give "7&epbs_model".
        return treeId + "&" + entityNumber;
    }

    public static Pair<String, String> genTreeNodeData(TreeNode node) {
        // Node data must be a String containing "&": other data throws ClassCastException, and a
        // string with no "&" throws ArrayIndexOutOfBoundsException on split[1].
        String text = (String)node.getData();
        String[] split = text.split("&");
        return Pair.onePair(split[0], split[1]);
    }

    // 将节点插入树中，返回新插入分支中的第一个叶子节点作为焦点节点
    public static  Optional<TreeNode>  matchAndInsertTreeNode(TreeNode insertNode, TreeNode root) {
        Optional<TreeNode> focusNode = Optional.empty();
        // The lookup goes through root, so an id already present anywhere under it counts as
        // existing.
        TreeNode treeNode = root.getTreeNode(insertNode.getId());
        if (treeNode == null) {
            // A new node brings its whole branch along; the first childless node visited by
            // iterate becomes the focus.
            root.addChild(insertNode);
            List<TreeNode> list = new ArrayList<>(1);
            insertNode.iterate(4,e -> {if (CollectionUtils.isEmpty(e.getChildren())){list.add(e);}});
            focusNode = Optional.of(list.get(0));
        } else if (CollectionUtils.isNotEmpty(insertNode.getChildren())) {
            // For an existing node, its children are merged one level down, and the first child
            // branch that inserts something supplies the focus.
            for (TreeNode child : insertNode.getChildren()) {
                Optional<TreeNode> s = matchAndInsertTreeNode(child, treeNode);
                if (s.isPresent() && !focusNode.isPresent()){
                    focusNode = s;
                }
            }
        }
        return focusNode;
    }

    // 同上，已存在的节点同时更新其文本
    public static  Optional<TreeNode>  replaceAndInsertTreeNode(TreeNode insertNode, TreeNode root) {
        Optional<TreeNode> focusNode = Optional.empty();
        // Same merge as matchAndInsertTreeNode, except that an existing node's text is overwritten
        // before its children are merged.
        TreeNode treeNode = root.getTreeNode(insertNode.getId());
        if(treeNode == null){
            root.addChild(insertNode);
            List<TreeNode> list = new ArrayList<>(1);
            insertNode.iterate(4,e -> {if (CollectionUtils.isEmpty(e.getChildren())){list.add(e);}});
            focusNode = Optional.of(list.get(0));
        }else {
            treeNode.setText(insertNode.getText());
            if(CollectionUtils.isEmpty(insertNode.getChildren())){
                // An existing node with no new children only gets its text updated and returns no
                // focus.
                return focusNode;
            }
            for (TreeNode child : insertNode.getChildren()) {
                Optional<TreeNode> s = replaceAndInsertTreeNode(child, treeNode);
                if (s.isPresent() && !focusNode.isPresent()){
                    focusNode = s;
                }
            }
        }
        return focusNode;
    }

    /**
     * Walks up parent ids from selectNode until a node whose data names epbs_model, and returns
     * that node's id as a long. Nodes with null data are passed over, and reaching a parent id not
     * found under root returns 0.
     */
    public static long getEpbsModelId(TreeNode root, TreeNode selectNode) {
        if (selectNode.getData() != null && "epbs_model".equals((genTreeNodeData(selectNode).p2)))
            return IDUtils.toLong(selectNode.getId());
        TreeNode treeNode = root.getTreeNode(selectNode.getParentid());
        return treeNode != null ? getEpbsModelId(root, treeNode) : 0;
    }


}
