/*
 * Reads model parameter switches and turns stored role permissions into cache items. The role
 * queries resolve the role-user links of the ids returned for the context's user. queryDataPerm
 * and queryPermClass both start from a role-to-models map, find the matching permission trees, and
 * then read the rows attached to those trees. They fold each run of consecutive rows that share a
 * tree into one item, stored under the key genCacheKey builds from the role's RoleVersionBean, the
 * model and a tab id. queryPermClassEntity looks up the permission class of a single entity
 * record.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.context.RoleVersionBean;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.PermClassTreeItem;
import kd.epm.epbs.common.cache.permset.bean.UserDataPerm;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;

/**
 * @description 查询角色的数据权限，管理的权限，解析出结果
 */
public class DataPermServiceHelper {


    /**
     * 是否开启权限类
     */
    public static boolean openPermClass(long modelId) {
        return ParamSettingServiceHelper.getBoolean(modelId, "EPM003");
    }

    /**
     * 是否开启权限优先级
     */
    public static boolean openPermPriority(long modelId) {
        return ParamSettingServiceHelper.getBoolean(modelId, "PermissionPriority");
    }

    /**
     * 是否开启例外。
     *
     *@return boolean
     */
    public static boolean openExcept(long modelId) {
        // The switch is read with model id 0, so the modelId argument does not affect the result.
        return ParamSettingServiceHelper.getBoolean(0L, "EPM005");
    }

    /**
     * 取角色，包括用户和用户组的角色
     *
     *@return java.util.Set<java.lang.Long>
     */
    public static Set<Long> queryDataPermRoleIds(PermContext _ctx) {
        Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(_ctx.getUserId());
        Set<Long> allUser = new HashSet<>(groupIds);
        // Role ids are collected into their own set, so the result holds only role ids.
        Set<Long> roleIds = new HashSet<>();
        QueryServiceHelper.query("epbs_dataperm_roleuser", "user_id,usertype,role_id", new QFilter[]{new QFilter("user_id", "in", allUser)}).forEach(dy -> roleIds.add(dy.getLong("role_id")));
        return roleIds;
    }

    /**
     * This is the same lookup as queryDataPermRoleIds, but it returns the raw rows, one per
     * role-user link, so a role linked through several ids appears more than once.
     */
    private static DynamicObjectCollection queryRole(PermContext _ctx) {
        Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(_ctx.getUserId());
        Set<Long> allUser = new HashSet<>(groupIds);

        return QueryServiceHelper.query("epbs_dataperm_roleuser", "user_id,usertype,role_id", new QFilter[]{new QFilter("user_id", "in", allUser)});
    }

    /**
     * Builds one RoleVersionBean per role-user row, all with the current account id. Duplicates
     * are kept, and no rows give an empty immutable list.
     */
    public static List<RoleVersionBean> queryRoleVersions(PermContext _ctx) {
        String acctId = CacheKeyUtil.getAcctId();

        DynamicObjectCollection dys = queryRole(_ctx);
        if (!dys.isEmpty()) {
            List<RoleVersionBean> list = new ArrayList<>(dys.size());
            dys.forEach(dy -> list.add(new RoleVersionBean(dy.getLong("role_id"), acctId)));
            return list;
        }

        return Collections.emptyList();
    }


    public static Map<String, DataPermTreeItem> queryDataPerm(Map<Long, Tuple<RoleVersionBean, Set<Long>>> role2BizModelMap, Long groupSetId) {
        QFilter qFilter = new QFilter("role", "in", role2BizModelMap.keySet());
        // The model filter is the union of every role's models, so a tree matches when its model
        // is requested for any role, not only for its own.
        qFilter.and("model", "in", role2BizModelMap.values().stream().flatMap(e -> e.item2.stream()).collect(Collectors.toSet()));

        Map<Long, Tuple<RoleVersionBean, Long>> tree2KeyMap = new HashMap<>(16);
        // Maps each tree id to its role's version bean and the tree's model, which are the two
        // parts of the cache key.
        QueryServiceHelper.query("epbs_dataperm_tree", "id,model,role_id", new QFilter[]{qFilter}).forEach(dy1 -> tree2KeyMap.put(dy1.getLong("id"), Tuple.create(role2BizModelMap.get(dy1.getLong("role_id")).item1, dy1.getLong("model"))));

        Map<String, DataPermTreeItem> resMap = new HashMap<>(16);
        QFilter qFilter2 = new QFilter("permtree", "in", tree2KeyMap.keySet());
        qFilter2.and("groupset", "=", groupSetId);
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_dataperm_assign", "id,groupset,permtree,permval,dseq,entryentity.memberid,entryentity.scope,entryentity.dimnumber,entryentity.seq,entryentity.entitynumber",
                qFilter2.toArray(), "id,groupset,permtree,entryentity.seq");
        // currId 0 means no assignment is pending. treeId and groupsetId hold the tree and group
        // set of the run being folded.
        Long currId = 0L;
        List<DataPermMemItem> list = new ArrayList<>(10);
        UserDataPerm userDataPerm = new UserDataPerm();
        long treeId = 0, groupsetId = 0;
        int permval = 0;
        for (DynamicObject dy : dys) {
            // A change of tree or group set closes the run: the pending assignment is flushed and
            // the tree's item is stored under its cache key. Example: rows (id 1, tree 10, a), (1,
            // 10, b), (2, 10, c), (3, 11, d). Row three flushes [a, b] for id 1. Row four flushes
            // [c] for id 2 and stores tree 10. [d] for id 3 and tree 11 are stored after the loop.
            if (!(treeId == dy.getLong("permtree") && groupsetId == dy.getLong("groupset"))) {
                // 更新角色的权限
                if (currId != 0) {
                    userDataPerm.add(permval, new DataPermValueItem(currId + "", list.toArray(new DataPermMemItem[0])));
                    list.clear();

                    Tuple<RoleVersionBean, Long> tup = tree2KeyMap.get(treeId);
                    resMap.put(tup.item1.genCacheKey(tup.item2, groupSetId), userDataPerm.gen(tup.item1.getOrCreateVersion()));
                }
                treeId = dy.getLong("permtree");
                groupsetId = dy.getLong("groupset");
            }

            // A new assignment id within the same run flushes the previous assignment's members.
            // The list is already empty if the tree branch has just flushed.
            if (dy.getLong("id") != currId) {
                // 切换到新的权限记录
                if (!list.isEmpty()) {
                    userDataPerm.add(permval, new DataPermValueItem(currId + "", list.toArray(new DataPermMemItem[0])));
                    list.clear();
                }
                currId = dy.getLong("id");
            }

            // permval is updated only after the flush checks, so each flush still uses the value
            // belonging to the assignment being flushed.
            permval = dy.getInt("permval");

            // Each row contributes one member item built from its entry fields.
            list.add(new DataPermMemItem(dy.getLong("entryentity.memberid"), dy.getString("entryentity.dimnumber"), dy.getString("entryentity.entitynumber"), dy.getInt("entryentity.scope")));
        }
        // The loop leaves the last assignment and the last tree pending, so they are flushed here.
        if (!list.isEmpty()) {
            userDataPerm.add(permval, new DataPermValueItem(currId + "", list.toArray(new DataPermMemItem[0])));
            list.clear();
        }


        Tuple<RoleVersionBean, Long> tup = tree2KeyMap.get(treeId);
        // The last tree is stored only if it is known and gen produced an item. With no rows,
        // treeId stays 0 and nothing is stored.
        if (tup != null) {
            DataPermTreeItem gen = userDataPerm.gen(tup.item1.getOrCreateVersion());
            if (gen != null) {
                resMap.put(tup.item1.genCacheKey(tup.item2, groupSetId), gen);
            }
        }
        return resMap;
    }

    public static Map<String, PermClassTreeItem> queryPermClass(Map<Long, Tuple<RoleVersionBean, List<Long>>> role2BizModelMap) {
        QFilter qFilter = new QFilter("role", "in", role2BizModelMap.keySet());
        qFilter.and("model", "in", role2BizModelMap.values().stream().flatMap(e->e.item2.stream()).collect(Collectors.toSet()));

        Map<Long, Tuple<RoleVersionBean, Long>> tree2KeyMap = new HashMap<>(16);
        QueryServiceHelper.query("epbs_dataperm_tree", "id,model,role_id", new QFilter[]{qFilter}).forEach(dy1 -> tree2KeyMap.put(dy1.getLong("id"), Tuple.create(role2BizModelMap.get(dy1.getLong("role_id")).item1, dy1.getLong("model"))));


        Map<String, PermClassTreeItem> resMap = new HashMap<>(16);
        QFilter qFilter2 = new QFilter("permtree", "in", tree2KeyMap.keySet());
        // Rows are sorted by tree, so each tree's permission classes form one run.
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_permclass_data", "id,permtree,permval,dseq,permclass", qFilter2.toArray(), "permtree");

        long treeId = 0;


        // This placeholder keeps the variable set before the first tree. It is replaced as soon as
        // the first row is read.
        PermClassTreeItem permClassTreeItem = new PermClassTreeItem((long) (0));
        Tuple<RoleVersionBean, Long> tup = null;
        for (DynamicObject dy : dys) {
            if (treeId != dy.getLong("permtree")) {
                // 更新角色的权限
                if (treeId != 0) {
                    // On a tree change, the finished item of the previous tree is stored. Its key
                    // uses the permission-class tab id in the place where queryDataPerm puts a
                    // group set.
                    resMap.put(tup.item1.genCacheKey(tup.item2, AuthTypeTabEnum.PERM_CLASS.getBizId()), permClassTreeItem);
                }
                treeId = dy.getLong("permtree");
                tup = tree2KeyMap.get(treeId);

                // Each tree starts a fresh item stamped with its role's version.
                permClassTreeItem = new PermClassTreeItem(tup.item1.getOrCreateVersion());
            }

            permClassTreeItem.addRecordRow(dy.getLong("permclass"), dy.getInt("permval"));
        }

        // The last tree is stored after the loop unless its item has no data. With no rows at all,
        // tup is null and the map stays empty.
        if (tup != null && !permClassTreeItem.getData().isEmpty()) {
            resMap.put(tup.item1.genCacheKey(tup.item2, AuthTypeTabEnum.PERM_CLASS.getBizId()), permClassTreeItem);
        }
        return resMap;
    }

    public static long queryPermClassEntity(long modelId, String entityNumber, long entityId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entitynumber", "=", entityNumber);
        qFilter.and("entityid", "=", entityId);
        // Returns the permission class of the first matching row, or 0 when nothing matches the
        // model, entity number and entity id.
        return QueryServiceHelper.query("epbs_permclass_entity", "permclass", qFilter.toArray()).stream().map(e -> e.getLong("permclass")).findFirst().orElseGet(() -> 0L);
    }

}
