/*
 * Moves granted permissions from an old app, entity and permission item to a new app, entity and
 * item, driven by a list of mapping arrays. upgrade takes a lock and then handles each mapping in
 * its own new transaction. Each mapping can add admin-scheme detail rows for the strategy entries
 * it lists. It then runs six table copies, each of which reads the old rows, collects the rows
 * already present under the new keys and batch-inserts the rest, followed by three in-place
 * updates of special, data-rule and field permission rows. A failing mapping is rolled back,
 * logged and rethrown, while mappings committed before it stay written, and caches are cleared and
 * the lock released whatever the outcome.
 */
package kd.epm.epbs.business.permission.upgrade;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.enums.AppDBRouteEnum;

/**
 * Holds only static methods, and its only fields are the logger and a table-name constant.
 * Concurrent upgrade calls are kept apart by the lock taken in upgrade, not by any object state.
 */
@ApiTest(value = "历史权限项升级", feature = ApiTestFeatureEnum.PERMISSION)
public class AppendPermBySureAppEntPermItemUtil {
    private static final Log logger = LogFactory.getLog(AppendPermBySureAppEntPermItemUtil.class);

    /**
     * The user permission detail copy reads from and inserts into this one table, so the clones
     * land beside their source rows.
     */
    private static final String T_PERM_USERPERMDETAIL = "t_perm_userpermdetail";

    /**
     * 旧的权限项到新的权限项的升级插件
     * 1、逻辑执行加事务，错误抛出，不让插件升级任务成功
     * 2、失败日志存日志表
     * 3、执行后清缓存
     */
    @ApiTestMethod(value = "升级插件执行方法")
    public static PermResult upgrade(@ApiTestParam(value = "旧权限到新权限的映射关系", example = "[旧权限('11H66HLOX4IC','bcm_role_list','47150e89000000ac'),新权限('3J6GZ00WTQPR','epbs_perm_role','47150e89000000ac')]") List<Object[]> old2NewPermMapList,
                                     @ApiTestParam(value = "错误信息收集器，可传空") StringBuilder pProcessInfo) {
        // lock stays null until DLock.create returns, so the finally block unlocks only a lock
        // that was actually created. The method returns ok or throws; it never returns a failed
        // result.
        DLock lock = null;
        try {
            // Every call shares one fixed lock key, so concurrent upgrade calls wait here and run
            // one at a time; lock() blocks until the key is free.
            lock = DLock.create("bos/permissinon/AppendPermBySureAppEntPermItemUtil");
            lock.lock();
            // A caller may pass null. A local builder is substituted so the failure path can
            // append without a null check, but the caller then cannot read the message.
            if (null == pProcessInfo) {
                pProcessInfo = new StringBuilder();
            }
            // A null or empty list returns early, but still passes through the finally block, so
            // caches are cleared and the lock released even here.
            if (null == old2NewPermMapList || old2NewPermMapList.isEmpty()) {
                logger.info("AppendPermBySureAppEntPermItemUtil.upgrade, old2NewPermMapList is empty.");
                return PermResult.ok();
            }
            // Mappings are handled in list order. Entries that are null, empty, or lack any new id
            // are logged and skipped rather than failing the run.
            for (int i = 0; i < old2NewPermMapList.size(); i++) {
                Object[] oldEntPerItem2NewMap = old2NewPermMapList.get(i);
                // 数组长度6或7
                if (null == oldEntPerItem2NewMap || Objects.equals(0, oldEntPerItem2NewMap.length)) {
                    logger.info("AppendPermBySureAppEntPermItemUtil.upgrade, oldEntPerItem2NewMap is empty, i:{}", i);
                    continue;
                }
                Object oldAppIdObj = oldEntPerItem2NewMap[0];
                Object oldEntNumObj = oldEntPerItem2NewMap[1];
                Object oldPermItemIdObj = oldEntPerItem2NewMap[2];
                Object newAppIdObj = oldEntPerItem2NewMap[3];
                Object newEntNumObj = oldEntPerItem2NewMap[4];
                Object newPermItemIdObj = oldEntPerItem2NewMap[5];
                // The new side is mandatory. The old side may be null, because it is only needed
                // by the copy steps further down.
                if (Objects.isNull(newAppIdObj) || Objects.isNull(newEntNumObj) || Objects.isNull(newPermItemIdObj)) {
                    logger.info("AppendPermBySureAppEntPermItemUtil.upgrade, oldAppIdObj:{}, oldEntNumObj:{}, " +
                            "oldPermItemIdObj:{}, newAppIdObj:{}, newEntNumObj:{}, newPermItemIdObj:{}, i:{}",
                            oldAppIdObj, oldEntNumObj, oldPermItemIdObj,
                            newAppIdObj, newEntNumObj, newPermItemIdObj, i);
                    continue;
                }
                // These casts expect String values. Any other type throws ClassCastException here,
                // before the transaction opens and before anything is written, and the exception
                // leaves the loop through the finally block.
                String newAppId = (String) newAppIdObj;
                String newEntNum = (String) newEntNumObj;
                String newPermItemId = (String) newPermItemIdObj;
                // An empty string counts the same as null, so a mapping whose new entity number is
                // "" is skipped just like one where it is missing.
                if (StringUtils.isEmpty(newAppId) || StringUtils.isEmpty(newEntNum) || StringUtils.isEmpty(newPermItemId)) {
                    logger.info("AppendPermBySureAppEntPermItemUtil.upgrade, newAppId or newEntNum or newPermItemId is empty, " +
                            "oldAppIdObj:{}, oldEntNumObj:{}, oldPermItemIdObj:{}, newAppIdObj:{}, newEntNumObj:{}, newPermItemIdObj:{}, i:{}",
                            oldAppIdObj, oldEntNumObj, oldPermItemIdObj,
                            newAppIdObj, newEntNumObj, newPermItemIdObj, i);
                    continue;
                }
                //threeStrategyEntryIdArr 可能为空
                Object threeStrategyEntryIdObj = Objects.equals(6, oldEntPerItem2NewMap.length) ? null : oldEntPerItem2NewMap[6];
                Long[] threeStrategyEntryIdArr = Objects.isNull(threeStrategyEntryIdObj) ? new Long[0] : (Long[]) threeStrategyEntryIdObj;
                // Null old ids become empty strings, and the guard before the copy calls treats
                // those as "skip the copies". The admin-scheme step can still run on the new ids
                // alone.
                String oldAppId = Objects.isNull(oldAppIdObj) ? "" : (String) oldAppIdObj;
                String oldEntNum = Objects.isNull(oldEntNumObj) ? "" : (String) oldEntNumObj;
                String oldPermItemId = Objects.isNull(oldPermItemIdObj) ? "" : (String) oldPermItemIdObj;
                // requiresNew gives each mapping its own transaction, which ends when the handle
                // closes. If mapping 3 fails, only its writes are rolled back, and mappings 1 and
                // 2 stay written.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        // Runs only when strategy entry ids were supplied. The repeated new-id
                        // checks always pass here, because empty new ids were already skipped
                        // above.
                        if (null != threeStrategyEntryIdArr && 0 < threeStrategyEntryIdArr.length && StringUtils.isNotEmpty(newAppId) && StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
                            appendAdminSchemeDetail(threeStrategyEntryIdArr, newAppId, newEntNum, newPermItemId);
                        }
                        // All six ids must be non-empty. A mapping that supplies only the new side
                        // therefore adds admin-scheme details and nothing else.
                        if (StringUtils.isNotEmpty(oldAppId) && StringUtils.isNotEmpty(oldEntNum) && StringUtils.isNotEmpty(oldPermItemId)
                                && StringUtils.isNotEmpty(newAppId) && StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
                            // The six copies add new rows beside the old ones and leave the old
                            // rows untouched. Each one reads and writes a different table, and
                            // each passes the single new item id as its varargs array.
                            copyPermForAdmingroupFunperm(oldAppId, newAppId, oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            copyPermForUserPermDetail(oldAppId, newAppId, oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            copyPermForDisFunPerm(oldAppId, newAppId, oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            copyPermForRolePermDetail(oldAppId, newAppId, oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            copyPermForBizRolePerm(oldAppId, newAppId, oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            copyPermForBizRoleDisPerm(oldAppId, newAppId, oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            // These three run after the copies and rewrite matching rows in place,
                            // keyed only on app and entity. Every row of the old pair moves to the
                            // new pair whatever item the mapping names, so a later mapping with
                            // the same old pair finds nothing left to move.
                            copySpecialPerm(oldAppId, newAppId, oldEntNum, newEntNum);
                            copyDataRulePerm(oldAppId, newAppId, oldEntNum, newEntNum);
                            copyFieldPerm(oldAppId, newAppId, oldEntNum, newEntNum);
                        }
                    } catch (Exception e) {
                        // The localized template has eight positional slots: the six ids, the
                        // strategy entry array as text, and the cause's message.
                        String errInfo = String.format(ResManager.loadKDString("【确定前后应用表单权限项】升级异常，" +
                                        "oldAppId：%1$s，oldEntNum：%2$s，oldPermItemId：%3$s，newAppId：%4$s，newEntNum：%5$s，" +
                                        "newPermItemId：%6$s，threeStrategyEntryIdArr：%7$s，%8$s", "AppendPermBySureAppEntPermItemUtil_1",
                                "epm-epbs-business"), oldAppId, oldEntNum, oldPermItemId, newAppId, newEntNum, newPermItemId,
                                Arrays.toString(threeStrategyEntryIdArr), e.getMessage());
                        logger.error(errInfo, e);
                        // Marking rollback discards this mapping's writes when the handle closes.
                        // The message then goes to the caller's builder and to the operation log,
                        // and the rethrow stops the loop, so later mappings are not attempted.
                        h.markRollback();
                        pProcessInfo.append(errInfo);
                        addOperLog(errInfo);
                        throw e;
                    }
                }
            }
        } finally {
            // 逻辑执行后清缓存
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
            // lock is null only when DLock.create threw; in that case there is nothing to release.
            if (null != lock) {
                lock.unlock();
            }
        }
        // A failure never reaches this line because it leaves through the rethrow. An ok result
        // means every mapping was either applied or skipped.
        return PermResult.ok();
    }


    /**
     * 字段权限
     */
    private static void copyFieldPerm(String oldAppId, String newAppId, String oldEntNum, String newEntNum) {
        // Rewrites field-scheme rows in place on the SYS route instead of inserting copies, so the
        // old app and entity keep no field scheme afterwards. No matching rows means no change.
        String updateSql = "update t_perm_fieldscheme set fentnum=?,fappid=? where fentnum=? and fappid=?";
        DB.execute(AppDBRouteEnum.SYS.getDbRoute(), updateSql, new Object[]{newEntNum, newAppId, oldEntNum, oldAppId});
    }

    /**
     * 数据规则
     */
    private static void copyDataRulePerm(String oldAppId, String newAppId, String oldEntNum, String newEntNum) {
        // Data rules use fentitynum and fbizappid as their key columns. The parameters list the
        // new values first for SET, then the old values for WHERE.
        String updateSql = "update t_perm_datarule set fentitynum=?,fbizappid=? where fentitynum=? and fbizappid=?";
        DB.execute(AppDBRouteEnum.SYS.getDbRoute(), updateSql, new Object[]{newEntNum, newAppId, oldEntNum, oldAppId});
    }

    /**
     * 特殊权限
     */
    private static void copySpecialPerm(String oldAppId, String newAppId, String oldEntNum, String newEntNum) {
        // Operation rules keep the entity number in fentitytypeid. As with the other in-place
        // updates, all rows of the old app and entity are moved at once.
        String updateSql = "update t_perm_operationrule set fentitytypeid=?,fbizappid=? where fentitytypeid=? and fbizappid=?";
        DB.execute(AppDBRouteEnum.SYS.getDbRoute(), updateSql, new Object[]{newEntNum, newAppId, oldEntNum, oldAppId});
    }

    /**
     * 业务角色下 -『管理角色』对应权限策略用户界面数据升级
     */
    private static void appendAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String newAppId, String newEntNum, String... newPermItemIds) {
        // Both queries below filter on newAppId and store only rows whose fbizappid equals it.
        // This map therefore ends with at most one entry, keyed by newAppId, and the second query
        // simply overwrites the value left by the first.
        Map<String/*appId*/, String/*entityNumber*/> appEntMap = new HashMap<>(8);
        // 只查询系统云和基础云下的实体
        StringBuilder sb = new StringBuilder();
        // First source: the entity design must exist under the new app, and that app's cloud must
        // be one of the two ids in cloudSet.
        sb.append("select distinct a.fnumber, a.fbizappid");
        sb.append(" from t_meta_entitydesign a ");
        sb.append(" inner join t_meta_bizapp b on a.fbizappid = b.fid");
        Set<String> cloudSet = Sets.newHashSet();
        cloudSet.add("0QLCSO6KKZC9");
        cloudSet.add("83bfebc800000bac");
        // The ids are inlined into the IN list by joining them with ',' and wrapping the result in
        // quotes, giving a quoted, comma-separated list in set order.
        String cloudSetStr = String.join("','", cloudSet);
        sb.append(" where b.fbizcloudid in ('").append(cloudSetStr).append("')");
        sb.append(" and a.fbizappid = ? ");
        sb.append(" and a.fnumber = ? ");
        DB.query(DBRoute.meta, sb.toString(), new Object[]{newAppId, newEntNum}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fnumber = rs.getString("fnumber");
                    // Rows with an empty app id or entity number are ignored and contribute
                    // nothing to the map.
                    if (StringUtils.isEmpty(fbizappid) || StringUtils.isEmpty(fnumber)) {
                        continue;
                    }
                    appEntMap.put(fbizappid, fnumber);
                }
                return null;
            }
        });
        //查出所有的系统应用id（含扩展应用）
        List<String> allSysAppIds = queryAllSysApp(false, true, true);
        // 只允许系统应用或者基础扩展表里面的元数据
        DB.query(DBRoute.basedata, "select fbizappid , fbizobjid from t_perm_bizobjapp where fbizappid = ? and fbizobjid = ? ", new Object[]{newAppId, newEntNum}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fnumber = rs.getString("fbizobjid");
                    if (StringUtils.isEmpty(fbizappid) || StringUtils.isEmpty(fnumber) || !allSysAppIds.contains(fbizappid)) {
                        continue;
                    }
                    appEntMap.put(fbizappid, fnumber);
                }
                return null;
            }
        });
        // Neither source matched, so the entity is not eligible and no admin-scheme detail is
        // added. This is not treated as an error.
        if (null == appEntMap || appEntMap.isEmpty()) {
            return;
        }
        // 参数去重
        Set<String> exist = queryForAdminSchemeDetail(threeStrategyEntryIdArr, appEntMap, newPermItemIds);
        // The ids needed are all combinations minus those already present. For example, 3 strategy
        // entries, 1 app-entity pair and 1 item with 1 existing row give 3*1*1-1 = 2 ids, and idx
        // then runs from 0 to 1.
        int size = threeStrategyEntryIdArr.length * appEntMap.size() * newPermItemIds.length - exist.size();
        long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", size);
        List<Object[]> paramList = new ArrayList<>(size);
        int idx = 0;
        //大的维度，循环策略分录
        for (Long threeStrategyEntryId : threeStrategyEntryIdArr) {
            //小的维度，循环权限项
            for (String newPermItemId : newPermItemIds) {
                //每个权限项里面，循环应用与实体
                for (Map.Entry<String/*appId*/, String/*entityNumber*/> appEnt : appEntMap.entrySet()) {
                    String appId = appEnt.getKey();
                    String entNum = appEnt.getValue();
                    //exist里面已经存在的param元素（需要在insert时排除掉）
                    String unique = threeStrategyEntryId + "_" + appId + "_" + entNum + "_" + newPermItemId;
                    if (exist.contains(unique)) {
                        continue;
                    }
                    // fseq is always 0 for these rows. detailIds are consumed in loop order, one
                    // per combination inserted.
                    paramList.add(new Object[]{threeStrategyEntryId, detailIds[idx], 0, appId, entNum, newPermItemId});
                    idx++;
                }
            }
        }
        // Every combination already existed, so there is nothing to insert.
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        String sql = "insert into t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
        // Inserts on the basedata route in batches sized by the
        // PermHelperConst.SQL_INSERT_BATCH_NUM_5000 constant.
        SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata, true);
    }

    /**
     * 查询权限策略用户界面中是否已经存在新的数据
     *
     * @param threeStrategyEntryIdArr
     * @param appEntMap
     * @param newPermItemIds
     * @return
     */
    private static Set<String> queryForAdminSchemeDetail(Long[] threeStrategyEntryIdArr, Map<String/*appId*/, String/*entityNumber*/> appEntMap, String[] newPermItemIds) {
        // Each IN filter applies to its own column, so the query can return any cross combination
        // of the listed values; the caller compares full keys rather than trusting row membership.
        // The where 1=1 lets every condition start with "and".
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail where 1=1 ");
        sqlBuilder.appendIn(" and fentryid", threeStrategyEntryIdArr);
        sqlBuilder.appendIn(" and fbizappid", appEntMap.keySet().toArray(new String[appEntMap.size()]));
        sqlBuilder.appendIn(" and fentitynum", appEntMap.values().toArray(new String[appEntMap.size()]));
        sqlBuilder.appendIn(" and fpermitemid", newPermItemIds);
        Set<String> exist = DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    // The key is built from each column object's string form, in the same field
                    // order the caller uses for unique.
                    exist.add(rs.getObject("fentryid") + "_" + rs.getObject("fbizappid") + "_" + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
                }
                return exist;
            }
        });
        return exist;
    }


    /**
     * 业务角色下-『禁用权限项』
     *
     * @param oldAppId
     * @param newAppId
     * @param oldEntityTypeId
     * @param newEntityTypeId
     * @param oldPermItemId
     * @param newPermItemIds
     */
    private static void copyPermForBizRoleDisPerm(String oldAppId, String newAppId, String oldEntityTypeId, String newEntityTypeId, String oldPermItemId, String... newPermItemIds) {
        // Follows the three-step pattern of every copy here: read the old rows, collect the new
        // keys already present while counting old rows, then insert. A copy of the DataSet goes to
        // the counting pass, so each pass iterates its own DataSet.
        DataSet dataSet = queryForBizRoleDisPerm(oldAppId, oldEntityTypeId, oldPermItemId);
        Set<String> exist = new HashSet<>(8);
        int count = existForBizRoleDisPerm(exist, dataSet.copy(), newAppId, newEntityTypeId, newPermItemIds);
        insertForBizRoleDisPerm(exist, dataSet, count, newAppId, newEntityTypeId, newPermItemIds);
    }

    /**
     * Each old row is cloned once per new item. The clone keeps the row's fid and fseq, replaces
     * item, entity and app, and gets a fresh fentryid.
     */
    private static void insertForBizRoleDisPerm(Set<String> exist, DataSet dataSet, int count, String newAppId, String newEntityTypeId, String[] newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroledisperm");
        insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        // count*items ids are reserved up front as an upper bound, and rows skipped as existing
        // leave ids unused. Example: 4 old rows, 1 item and 1 already present give 4 ids and 3
        // inserts using ids[0..2].
        long[] entryIds = DB.genLongIds("t_perm_bizroledisperm", count * newPermItemIds.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(count * newPermItemIds.length);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // Key order fid_item_entity_app must match the one built in
                // existForBizRoleDisPerm, or existing rows would be inserted again.
                String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_" + newAppId;
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[6];
                params[0] = entryIds[index++];
                params[1] = row.get("fid");
                params[2] = row.get("fseq");
                params[3] = newPermItemId;
                params[4] = newEntityTypeId;
                params[5] = newAppId;
                insertParams.add(params);
            }
        }
        // Nothing to insert, either because the old item had no rows or because every clone
        // already exists.
        if (insertParams.size() <= 0) {
            return;
        }
        // All clone rows for this table go to the basedata route in one executeBatch call.
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Returns the number of old rows and fills exist as a side effect. ids gathers the distinct
     * fid values used to narrow the lookup.
     */
    private static int existForBizRoleDisPerm(Set<String> exist, DataSet dataSet, String newAppId, String newEntityTypeId, String[] newPermItemIds) {
        Set<Object> ids = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            ids.add(row.get("fid"));
            count++;
        }
        //2、查询新的权限项下是否已经存在数据，存在则跳过
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm");
        existSql.append(" where fbizappid = ?", newAppId);
        existSql.append(" and fentitytypeid = ?", newEntityTypeId);
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        // With no old rows the fid filter is dropped and the lookup returns every row for the new
        // app, entity and items. The insert loop then has no rows to check, so those keys go
        // unused.
        if (!CollectionUtils.isEmpty(ids)) {
            existSql.appendIn(" and  fid ", ids.toArray());
        }
        // The handler's return value is ignored; results reach the caller through the exist set it
        // passed in.
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * 查询业务角色的禁用权限项数据集
     *
     * @param oldAppId
     * @param oldEntityTypeId
     * @param oldPermItemId
     * @return
     */
    private static DataSet queryForBizRoleDisPerm(String oldAppId, String oldEntityTypeId, String oldPermItemId) {
        //1、查询原数据
        StringBuilder querySql = new StringBuilder();
        // Reads every disabled-item row for the old app, entity and item across all business
        // roles, in one unpaged query.
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm ");
        querySql.append(" where fbizappid = ?");
        querySql.append(" and fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[]{oldAppId, oldEntityTypeId, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermBySureAppEntPermItemUtil#queryForBizRoleDisPerm", DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }


    /**
     * 业务角色下 -『操作权限项』
     *
     * @param oldAppId
     * @param newAppId
     * @param oldEntityTypeId
     * @param newEntityTypeId
     * @param oldPermItemId
     * @param newPermItemIds
     */
    private static void copyPermForBizRolePerm(String oldAppId, String newAppId, String oldEntityTypeId, String newEntityTypeId, String oldPermItemId, String... newPermItemIds) {
        // Same flow as the disabled-item copy, applied to t_perm_bizroleperm with the same key
        // format and id handling.
        DataSet dataSet = queryForBizRolePerm(oldAppId, oldEntityTypeId, oldPermItemId);
        Set<String> exist = new HashSet<>(8);
        int count = existForBizRolePerm(exist, dataSet.copy(), newAppId, newEntityTypeId, newPermItemIds);
        insertForBizRolePerm(exist, dataSet, count, newAppId, newEntityTypeId, newPermItemIds);
    }

    /**
     * Clones keep fid and fseq from the old row, take the new item, entity and app, and get a new
     * long fentryid.
     */
    private static void insertForBizRolePerm(Set<String> exist, DataSet dataSet, int count, String newAppId, String newEntityTypeId, String[] newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroleperm");
        insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        // count*items is an upper bound on ids needed; ids left over after skipped clones are
        // simply unused.
        long[] entryIds = DB.genLongIds("t_perm_bizroleperm", count * newPermItemIds.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(10);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // Must use the same fid_item_entity_app order as existForBizRolePerm for the
                // duplicate check to match.
                String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_" + newAppId;
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[6];
                params[0] = entryIds[index++];
                params[1] = row.get("fid");
                params[2] = row.get("fseq");
                params[3] = newPermItemId;
                params[4] = newEntityTypeId;
                params[5] = newAppId;
                insertParams.add(params);
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Counts old rows for id generation and fills exist with the new keys already stored for the
     * old rows' fid values.
     */
    private static int existForBizRolePerm(Set<String> exist, DataSet dataSet, String newAppId, String newEntityTypeId, String[] newPermItemIds) {
        Set<Object> ids = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            ids.add(row.get("fid"));
            count++;
        }
        //2、查询新的权限项下是否已经存在数据，存在则跳过
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm");
        existSql.append(" where fbizappid = ?", newAppId);
        existSql.append(" and fentitytypeid = ?", newEntityTypeId);
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        // When there are no old rows the fid filter is omitted; the insert loop then iterates
        // nothing, so the wider result set changes nothing.
        if (!CollectionUtils.isEmpty(ids)) {
            existSql.appendIn(" and  fid ", ids.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * 查询业务角色的操作权限项数据集
     *
     * @param oldAppId
     * @param oldEntityTypeId
     * @param oldPermItemId
     * @return
     */
    private static DataSet queryForBizRolePerm(String oldAppId, String oldEntityTypeId, String oldPermItemId) {
        //1、查询原数据
        StringBuilder querySql = new StringBuilder();
        // Selects the old app, entity and item rows of the operation items across all business
        // roles.
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm ");
        querySql.append(" where fbizappid = ?");
        querySql.append(" and fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[]{oldAppId, oldEntityTypeId, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("", DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * 处理禁用权限数据（t_perm_disfunperm）
     *
     * @param oldAppId   　老应用id
     * @param newAppId   　新应用id
     * @param oldEntNum  　老实体编码
     * @param newEntNum  　新实体编码
     * @param oldPermitemId    　老 功能权限项，即老权限项id
     * @param newPermitemIds 　新 功能权限项，即新权限项id，可能同时有多个
     */
    private static void copyPermForDisFunPerm(String oldAppId, String newAppId, String oldEntNum, String newEntNum, String oldPermitemId, String... newPermitemIds) {
        // Copies user-level disabled rows. Duplicate detection uses seven fields, so two rows that
        // differ only in fdimtype or fisincludesuborg are both copied.
        DataSet dataSet = queryForDisFunPerm(oldAppId, oldEntNum, oldPermitemId);
        Set<String> exist = new HashSet<>(8);
        int count = existForDisFunPerm(exist, dataSet.copy(), newAppId, newEntNum, newPermitemIds);
        insertForUserRoleDisFunPerm(exist, dataSet, count, newAppId, newEntNum, newPermitemIds);
    }

    /**
     * Each clone gets a newly generated string fid. fentryid, ffrom, fsource and fbizroleid are
     * carried over unchanged from the old row.
     */
    private static void insertForUserRoleDisFunPerm(Set<String> exist, DataSet dataSet, int count, String newAppId, String newEntityTypeId, String... newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_disfunperm");
        insertSql.append(" (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
        List<Object[]> insertParams = new ArrayList<>(10);
        // String ids here, where the role copies use long ids. As there, count*items is an upper
        // bound on the ids consumed.
        String[] ids = DB.genStringIds("t_perm_disfunperm", count * newPermItemIds.length);
        int index = 0;
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // Field order user_org_app_entity_item_dimtype_includesub must match the key built
                // in existForDisFunPerm.
                String unique = row.get("fuserid") + "_" + row.get("forgid") + "_" + newAppId + "_" + newEntityTypeId + "_" + newPermItemId + "_" + row.get("fdimtype") + "_" + row.get("fisincludesuborg");
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[12];
                params[0] = ids[index++];
                params[1] = row.get("fuserid");
                params[2] = row.get("forgid");
                params[3] = newPermItemId;
                params[4] = newEntityTypeId;
                params[5] = row.get("fentryid");
                params[6] = row.get("ffrom");
                params[7] = newAppId;
                params[8] = row.get("fsource");
                params[9] = row.get("fbizroleid");
                params[10] = row.get("fdimtype");
                params[11] = row.get("fisincludesuborg");
                insertParams.add(params);
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * 查询功能权限项的禁用权限项数据集
     *
     * @param oldAppId
     * @param oldEntNum
     * @param oldPermitemId
     * @return
     */
    private static DataSet queryForDisFunPerm(String oldAppId, String oldEntNum, String oldPermitemId) {
        //1、查询原数据
        StringBuilder querySql = new StringBuilder();
        // Rows match on the old app, entity and item. All twelve columns are read so the clone can
        // carry over those it does not replace.
        querySql.append("select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm ");
        querySql.append(" where fbizappid = ?");
        querySql.append(" and fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[]{oldAppId, oldEntNum, oldPermitemId};
        DataSet dataSet = DB.queryDataSet("AppendPermBySureAppEntPermItemUtil#queryForDisFunPerm", DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * 查询新禁用权限项下是否已经存在数据，存在则跳过，放入set上
     *
     * @param exist
     * @param dataSet
     * @param newAppId
     * @param newEntNum
     * @param newPermitemIds
     */
    private static int existForDisFunPerm(Set<String> exist, DataSet dataSet, String newAppId, String newEntNum, String... newPermitemIds) {
        // userIds and orgIds are filtered independently, so the lookup may return a user paired
        // with an org taken from a different old row. Only an exact seven-field key match blocks
        // an insert.
        Set<Object> userIds = new HashSet<>(8);
        Set<Object> orgIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            userIds.add(row.get("fuserid"));
            orgIds.add(row.get("forgid"));
            count++;
        }
        //查询新禁用权限项下是否已经存在数据，存在则跳过，放入set上
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fuserid,forgid,fbizappid,fentitytypeid,fpermitemid,fdimtype,fisincludesuborg from t_perm_disfunperm");
        existSql.append(" where fbizappid = ?", newAppId);
        existSql.append(" and fentitytypeid = ?", newEntNum);
        existSql.appendIn(" and fpermitemid", newPermitemIds);
        if (!CollectionUtils.isEmpty(userIds)) {
            existSql.appendIn(" and fuserid ", userIds.toArray());
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            existSql.appendIn(" and forgid ", orgIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // Same seven fields, in the same order, as the unique key in
                    // insertForUserRoleDisFunPerm.
                    exist.add(rs.getObject("fuserid") + "_" + rs.getObject("forgid") + "_" + rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_" +
                            rs.getObject("fpermitemid") + "_" + rs.getObject("fdimtype") + "_" + rs.getObject("fisincludesuborg"));
                }
                return exist;
            }
        });
        return count;
    }


    /**
     * 角色功能权限明细
     *
     * @param oldAppId
     * @param newAppId
     * @param oldEntityTypeId
     * @param newEntityTypeId
     * @param oldPermItemId
     * @param newPermItemIds
     */
    private static void copyPermForRolePermDetail(String oldAppId, String newAppId, String oldEntityTypeId, String newEntityTypeId, String oldPermItemId, String... newPermItemIds) {
        // Copies role function-permission detail rows using the shared read, check and insert
        // sequence.
        DataSet dataSet = queryForRolePermDetail(oldAppId, oldEntityTypeId, oldPermItemId);
        Set<String> exist = new HashSet<>(8);
        int count = existForRolePermDetail(exist, dataSet.copy(), newAppId, newEntityTypeId, newPermItemIds);
        insertForUserRolePermDetail(exist, dataSet, count, newAppId, newEntityTypeId, newPermItemIds);
    }

    /**
     * Reads the old rows with all nine columns, because the insert reuses most of them.
     */
    private static DataSet queryForRolePermDetail(String oldAppId, String oldEntityTypeId, String oldPermItemId) {
        //1、查询原数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial ");
        querySql.append(" where fbizappid = ?");
        querySql.append(" and fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[]{oldAppId, oldEntityTypeId, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermBySureAppEntPermItemUtil#queryForRolePermDetail", DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * A row is recognized as existing by role alone, keyed as app_entity_item_role. Any row for
     * that role under the new item blocks the clone, whatever its fid or control mode.
     */
    private static int existForRolePermDetail(Set<String> exist, DataSet dataSet, String newAppId, String newEntityTypeId, String... newPermItemIds) {
        Set<Object> roleIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            roleIds.add(row.get("froleid"));
            count++;
        }

        //2、查询新的权限项下是否已经存在数据，存在则跳过，放入set上
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fbizappid,fentitytypeid,fpermitemid,froleid from t_perm_rolepermdetial");
        existSql.append(" where fbizappid = ?", newAppId);
        existSql.append(" and fentitytypeid = ?", newEntityTypeId);
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        if (!CollectionUtils.isEmpty(roleIds)) {
            existSql.appendIn(" and froleid", roleIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    exist.add(rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("froleid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Keeps the old row's fid and generates only a new fentryid, so each clone shares its fid with
     * its source row. fseq, control mode and inherit mode are copied unchanged.
     */
    private static void insertForUserRolePermDetail(Set<String> exist, DataSet dataSet, int count, String newAppId, String newEntityTypeId, String... newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_rolepermdetial");
        insertSql.append(" (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?);");
        // String ids fill fentryid. count*items is the upper bound, and ids left after skipped
        // clones are unused.
        String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(10);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // Key order app_entity_item_role must match the one built in
                // existForRolePermDetail.
                String unique = newAppId + "_" + newEntityTypeId + "_" + newPermItemId + "_" + row.get("froleid");
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[9];
                params[0] = row.get("fid");
                params[1] = entryIds[index++];
                params[2] = row.get("fseq");
                params[3] = row.get("fcontrolmode");
                params[4] = newPermItemId;
                params[5] = row.get("finheritmode");
                params[6] = newEntityTypeId;
                params[7] = newAppId;
                params[8] = row.get("froleid");
                insertParams.add(params);
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * 用户功能权限明细
     *
     * @param oldAppId
     * @param newAppId
     * @param oldEntNum
     * @param newEntNum
     * @param oldPermItemId
     * @param newPermItemIds
     */
    private static void copyPermForUserPermDetail(String oldAppId, String newAppId, String oldEntNum, String newEntNum, String oldPermItemId, String... newPermItemIds) {
        // Copies user function-permission detail rows through the same read, check and insert
        // sequence as the other copies.
        DataSet dataSet = queryForUserPermDetail(oldAppId, oldEntNum, oldPermItemId);
        Set<String> exist = new HashSet<>(8);
        int count = existForUserPermDetail(exist, dataSet.copy(), newAppId, newEntNum, newPermItemIds);
        insertForUserPermDetail(exist, dataSet, count, newAppId, newEntNum, newPermItemIds);
    }

    private static DataSet queryForUserPermDetail(String oldAppId, String oldEntNum, String oldPermItemId) {
        //1、查询原数据
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from " + T_PERM_USERPERMDETAIL + " ");
        querySql.append(" where fbizappid = ?");
        querySql.append(" and fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[]{oldAppId, oldEntNum, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermBySureAppEntPermItemUtil#queryForUserPermDetail", DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * Narrowed independently by user ids and dimension ids. The key also includes dimension type
     * and include-sub flag, so a grant that differs only in those is still copied.
     */
    private static int existForUserPermDetail(Set<String> exist, DataSet dataSet, String newAppId, String newEntNum, String... newPermItemIds) {
        Set<Object> userIds = new HashSet<>(8);
        Set<Object> dimIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            userIds.add(row.get("fuserid"));
            dimIds.add(row.get("fdimid"));
            count++;
        }
        //2、查询新的权限项下是否已经存在数据，存在则跳过，放入set上
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fuserid,fbizappid,fentitytypeid,fpermitemid,fdimid,fdimtype,fisincludesub from " + T_PERM_USERPERMDETAIL);
        existSql.append(" where fbizappid = ?", newAppId);
        existSql.append(" and fentitytypeid = ?", newEntNum);
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        if (!CollectionUtils.isEmpty(userIds)) {
            existSql.appendIn(" and  fuserid ", userIds.toArray());
        }
        if (!CollectionUtils.isEmpty(dimIds)) {
            existSql.appendIn(" and fdimid ", dimIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    // Seven-field key whose order must match the unique string in
                    // insertForUserPermDetail.
                    exist.add(rs.getObject("fuserid") + "_" + rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_" +
                            rs.getObject("fpermitemid") + "_" + rs.getObject("fdimid") + "_" + rs.getObject("fdimtype") + "_" + rs.getObject("fisincludesub"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Clones keep fid, user, dimension, sequence, control, source and business-role fields from
     * the old row. They take the new item, entity and app, and get a fresh fentryid.
     */
    private static void insertForUserPermDetail(Set<String> exist, DataSet dataSet, int count, String newAppId, String newEntNum, String... newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO " + T_PERM_USERPERMDETAIL);
        insertSql.append(" (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
        List<Object[]> insertParams = new ArrayList<>(10);
        long[] entryIds = DB.genLongIds(T_PERM_USERPERMDETAIL, count * newPermItemIds.length);
        int index = 0;
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                String unique = row.get("fuserid") + "_" + newAppId + "_" + newEntNum + "_" + newPermItemId + "_" + row.get("fdimid") + "_" + row.get("fdimtype") + "_" + row.get("fisincludesub");
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[13];
                params[0] = row.get("fid");
                params[1] = row.get("fuserid");
                params[2] = row.get("fdimtype");
                params[3] = row.get("fdimid");
                params[4] = row.get("fisincludesub");
                // The generated long id is stored as its decimal string in fentryid.
                params[5] = String.valueOf(entryIds[index++]);
                params[6] = row.get("fseq");
                params[7] = row.get("fcontrolmode");
                params[8] = newPermItemId;
                params[9] = newEntNum;
                params[10] = newAppId;
                params[11] = row.get("fsource");
                params[12] = row.get("fbizroleid");
                insertParams.add(params);
            }
        }
        // No insert when every clone already exists or the old item had no rows.
        if (insertParams.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * 拷贝t_perm_admingroupfunperm表的数据
     *
     * @param oldAppId
     * @param newAppId
     * @param oldEntNum
     * @param newEntNum
     * @param oldPermItemId
     * @param newPermItemIds
     */
    private static void copyPermForAdmingroupFunperm(String oldAppId, String newAppId, String oldEntNum, String newEntNum, String oldPermItemId, String... newPermItemIds) {
        // Copies admin-group function permissions: one clone per old user-group row and new item,
        // skipping any that already exist.
        DataSet dataSet = queryForAdmingroupFunperm(oldAppId, oldEntNum, oldPermItemId);
        Set<String> exist = new HashSet<>(8);
        int count = existForAdmingroupFunperm(exist, dataSet.copy(), newAppId, newEntNum, newPermItemIds);
        insertForAdmingroupFunperm(exist, dataSet, count, newAppId, newEntNum, newPermItemIds);
    }

    private static DataSet queryForAdmingroupFunperm(String oldAppId, String oldEntNum, String oldPermItemId) {
        //1、查询原数据
        StringBuilder querySql = new StringBuilder();
        // This table keys on fappid and fentitynum, where the other copy tables use fbizappid and
        // fentitytypeid.
        querySql.append("select fid, fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm ");
        querySql.append(" where fappid = ?");
        querySql.append(" and fentitynum = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[]{oldAppId, oldEntNum, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermBySureAppEntPermItemUtil#queryForAdmingroupFunperm", DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * Counts old rows and records the existing group_app_entity_item keys for the old rows' user
     * groups under the new item.
     */
    private static int existForAdmingroupFunperm(Set<String> exist, DataSet dataSet, String newAppId, String newEntNum, String... newPermItemIds) {
        Set<Object> usrgrpIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            usrgrpIds.add(row.get("fusergroupid"));
            count++;
        }
        //2、查询新的权限项下是否已经存在数据，存在则跳过，放入set上
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm");
        existSql.append(" where fappid = ?", newAppId);
        existSql.append(" and fentitynum = ?", newEntNum);
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        if (!CollectionUtils.isEmpty(usrgrpIds)) {
            existSql.appendIn(" and  fusergroupid ", usrgrpIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    exist.add(rs.getObject("fusergroupid") + "_" + rs.getObject("fappid") + "_" + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Each clone gets a fresh long fid; only the user group is carried over from the old row.
     */
    private static void insertForAdmingroupFunperm(Set<String> exist, DataSet dataSet, int count, String newAppId, String newEntNum, String... newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_admingroupfunperm");
        insertSql.append(" (fid, fusergroupid, fappid, fpermitemid, fentitynum)");
        insertSql.append(" VALUES(?,?,?,?,?);");
        List<Object[]> insertParams = new ArrayList<>(10);
        long[] entryIds = DB.genLongIds("t_perm_admingroupfunperm", count * newPermItemIds.length);
        int index = 0;
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // Field order group_app_entity_item must match the key built in
                // existForAdmingroupFunperm.
                String unique = row.get("fusergroupid") + "_" + newAppId + "_" + newEntNum + "_" + newPermItemId;
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[5];
                params[0] = entryIds[index++];
                params[1] = row.get("fusergroupid");
                params[2] = newAppId;
                params[3] = newPermItemId;
                params[4] = newEntNum;
                insertParams.add(params);
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * 添加业务操作日志
     */
    private static void addOperLog(String procInfo) {
        // Builds the log entry from the current request context, so it records the user, org,
        // client and IP of whoever ran the upgrade. The user id string is parsed with
        // Long.valueOf, so it must be numeric.
        AppLogInfo appLogInfo = new AppLogInfo();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        // The operation name is a localized resource string; the description is the error text
        // built in upgrade.
        appLogInfo.setOpName(ResManager.loadKDString("【确定前后应用表单权限项】升级", "AppendPermBySureAppEntPermItemUtil_2", "epm-epbs-business"));
        appLogInfo.setOpDescription(procInfo);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }


    /**
     * 是否返回应用标识
     * includeSpecificApp 是否包含basedata
     *
     * @param returnNum
     * @return
     */
    private static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
        // 查询所有的系统应用
        List<String> finalList = new ArrayList<String>(8);
        // Apps are loaded from the cached bizapp list, filtered by one fixed cloud id and type
        // "0", and collected as numbers or ids depending on returnNum. The fixed base-cloud list
        // is appended afterwards.
        List<String> appInSysServCloud = new ArrayList<String>(8);
        try {
            // 从开发云里面找
            Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, number", new QFilter[]{new QFilter("bizcloud", "=", "83bfebc800000bac"), new QFilter("type", "=", "0")});
            if (appMap != null && !appMap.isEmpty()) {
                for (DynamicObject appObj : appMap.values()) {
                    if (returnNum) {
                        appInSysServCloud.add(appObj.getString("number"));
                    } else {
                        appInSysServCloud.add(appObj.getString("id"));
                    }
                }

            }
        } catch (Exception e) {
            // 出现异常直接记录日志
            logger.error(e);
            // On any lookup failure an empty list is returned without even the fixed base-cloud
            // entries. appendAdminSchemeDetail then accepts no link-table rows.
            return finalList;
        }
        finalList.addAll(appInSysServCloud);

        // Duplicates between the two parts are not removed here. The three-argument overload
        // removes them only when it expands extension apps.
        List<String> appInBaseServCloud = getSysAppInBaseServCloud(returnNum, includeSpecificApp);
        finalList.addAll(appInBaseServCloud);

        return finalList;
    }

    /**
     * 以下为基础云的应用ID/标识：
     * base
     * secm
     * cts
     * basedata
     * customize
     */
    private static List<String> getSysAppInBaseServCloud(boolean returnNum, boolean includeSpecificApp) {
        // Returns four fixed entries, or five when includeSpecificApp is true, as app numbers or
        // app ids depending on returnNum. Nothing is queried.
        List<String> list = new ArrayList<String>();
        if (returnNum) {
            list.add("base");
            list.add("secm");
            list.add("cts");
            list.add("customize");
            if (includeSpecificApp) {
                list.add("basedata");
            }
        } else {
            list.add("83bfebc8000037ac");
            list.add("0XWTKVOQW+ML");
            list.add("18XR3MJ0W0ET");
            list.add("3CB4=UTSOT52");
            if (includeSpecificApp) {
                list.add("0efa1992000000ac");
            }
        }
        return list;
    }


    /**
     * 根据应用id或者主空间id，查找主空间与其扩展应用ids的映射
     *
     * @param appIdSet 应用id的集合
     * @return key为appId或者该appId所属的主空间，value为主空间id及其扩展应用id的集合
     */
    private static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIdSet) {
        // The ids are inlined into two IN lists. A null or empty set drops the filter, so every
        // app in t_meta_bizapp is mapped.
        StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_bizapp where 1=1 ");
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdStr = String.join("','", appIdSet);
            sql.append(" and (fid in ('").append(appIdStr).append("')");
            sql.append(" or fmasterid in ('").append(appIdStr).append("'))");
        }
        Map<String, Set<String>> result = DB.query(DBRoute.meta, sql.toString(), null, rs -> {
            Map<String, Set<String>> map = new HashMap<>(100);
            while (rs.next()) {
                String id = rs.getString("fid");
                String masterid = rs.getString("fmasterid");
                // The grouping key is the master id, or the row's own id when it has none.
                // Example: master M with extensions X and Y (fmasterid M) gives {M: {M, X, Y}}, so
                // a lookup by M finds its extensions while a lookup by X finds nothing.
                String key = StringUtils.isEmpty(masterid) ? id : masterid;
                Set<String> tmp = map.computeIfAbsent(key, k -> new HashSet<>(8));
                tmp.add(id);
            }
            return map;
        });
        return result;
    }


    /**
     * Extension apps are added only when ids are requested (returnNum false) and includeExt is
     * true. Lists of numbers are never expanded.
     */
    private static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp, boolean includeExt) {
        //系统云下所有主空间ids
        List<String> finalList = queryAllSysApp(returnNum, includeSpecificApp);
        if (!returnNum && includeExt && finalList != null && !finalList.isEmpty()) {
            //拿到主空间与其扩展应用的映射关系
            Map<String, Set<String>> ori2ExtAppIdMap = getOri2ExtAppIdMap(new HashSet<>(finalList));
            Set<String> finalSet = new HashSet<>(finalList);
            if (ori2ExtAppIdMap != null && !ori2ExtAppIdMap.isEmpty()) {
                // Each listed id is looked up as a group key, so only ids that are masters, or
                // that have no master, find a group to add.
                for (String appId : finalList) {
                    if (StringUtils.isEmpty(appId)) {
                        continue;
                    }
                    Set<String> extAppIds = ori2ExtAppIdMap.get(appId);
                    if (extAppIds != null && !extAppIds.isEmpty()) {
                        finalSet.addAll(extAppIds);
                    }
                }
                // Rebuilt from a HashSet, so duplicates vanish and the original order is lost. The
                // one caller here uses contains only.
                finalList = new ArrayList<>(finalSet);
            }
        }
        return finalList;
    }

}
