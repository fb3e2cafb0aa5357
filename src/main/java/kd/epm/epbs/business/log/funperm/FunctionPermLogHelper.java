/*
 * Builds and saves function-permission log records of entity epbs_functionpermlog, and derives
 * direct-assignment logs by diffing a user's permission items before and after a save.
 * newFunctionPermLog fills one unsaved record, and batchInsertFunctionPermLog writes records in
 * chunks. writeUserDirectAssignPermLog reads the earlier snapshot as JSON from the page cache
 * under BEFORESAVE_ORGSPERMITEMS and queries the current items through getUserOrgsAllPermItems and
 * getPermItemsMap. addPermLogs turns the differences into assign and unassign records, and the new
 * snapshot is then stored back in the cache for the next comparison.
 */
package kd.epm.epbs.business.log.funperm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;

public class FunctionPermLogHelper {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, FunctionPermLogHelper.class);

    /**
     * Page-cache key for the JSON snapshot, mapping model id to item strings, that
     * writeUserDirectAssignPermLog compares against; it is overwritten with the post-save snapshot
     * whenever logs are produced.
     */
    public static final String BEFORESAVE_ORGSPERMITEMS = "beforeSaveUserOrgsPermItems";

    /**
     * Creates an unsaved log record; nothing is written until batchInsertFunctionPermLog runs.
     * modifytime comes from TimeServiceHelper at call time rather than from a parameter, and
     * isUnioPerm goes into field isunionperm.
     */
    public static DynamicObject newFunctionPermLog(Long modelId,
                                                   String userNumber,
                                                   String userName,
                                                   String permEntity,
                                                   String permName,
                                                   String isUnioPerm,
                                                   String operateName,
                                                   Long createUserId,
                                                   String clientType,
                                                   String clientAddress,
                                                   String appNumber) {
        DynamicObject dataPermLog = BusinessDataServiceHelper.newDynamicObject("epbs_functionpermlog");
        dataPermLog.set("modelid", modelId);
        dataPermLog.set("usernumber", userNumber);
        dataPermLog.set("username", userName);
        dataPermLog.set("permentity", permEntity);
        dataPermLog.set("permname", permName);
        dataPermLog.set("operation", operateName);
        dataPermLog.set("isunionperm",isUnioPerm);

        dataPermLog.set("modifierid", createUserId);
        dataPermLog.set("modifytime", TimeServiceHelper.now());
        dataPermLog.set("clienttype", clientType);
        dataPermLog.set("clientaddress", clientAddress);
        dataPermLog.set("appnumber", appNumber);
        return dataPermLog;
    }

    /**
     * Same as the full overload, but the operator id, client type and login IP are read from
     * RequestContext.get().
     */
    public static DynamicObject newFunctionPermLog(Long modelId,
                                                   String userNumber,
                                                   String userName,
                                                   String permEntity,
                                                   String permName,
                                                   String isUnioPerm,
                                                   String operateName,
                                                   String appNumber) {
        return FunctionPermLogHelper.newFunctionPermLog(modelId,
                userNumber,
                userName,
                permEntity,
                permName,
                isUnioPerm,
                operateName,
                RequestContext.get().getCurrUserId(),
                RequestContext.get().getClient(),
                RequestContext.get().getLoginIP(),
                appNumber);
    }

    /**
     * 角色授权 分配 反分配日志记录
     */
    public static DynamicObject newRolePermLog(Long modelId,
                                           String userNumber,
                                           String userName,
                                           String operateName,
                                           String appNumber) {
        // Role logs carry no entity, item name or union flag, so those three fields are passed as
        // null.
        return FunctionPermLogHelper.newFunctionPermLog(modelId,
                userNumber,
                userName,
                null,
                null,
                null,
                operateName,
                RequestContext.get().getCurrUserId(),
                RequestContext.get().getClient(),
                RequestContext.get().getLoginIP(),
                appNumber);
    }


    /**
     * Saves every record with the type of the first one, so all records in the list are expected
     * to share that type, and an empty list writes nothing. Lists under 999 go in one save; longer
     * ones are cut into chunks of 999 plus a remainder. For example, 2500 records are saved as
     * 999, 999 and 502, and exactly 999 records take the chunk path as one full batch.
     */
    public static void batchInsertFunctionPermLog(List<DynamicObject> logs) {
        if( logs.size()>0 ) {
            DynamicObjectType objectType = logs.get(0).getDynamicObjectType();
            int batchSize = 999;
            if (logs.size() < batchSize) {
                BusinessDataWriter.save(objectType, logs.toArray(new DynamicObject[0]));
            } else {
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                Iterator<DynamicObject> logIter = logs.iterator();
                while (logIter.hasNext()) {
                    DynamicObject log = logIter.next();
                    batch.add(log);
                    if (batch.size() >= batchSize) {
                        BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                        batch.clear();
                    }
                }
                // Saves the leftover records that did not fill a final chunk.
                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }
        }
    }


    /**
     * 记录 直接授权操作日志
     */
    public static void writeUserDirectAssignPermLog(IFormView view) {

        // Without a user there is nothing to compare, so no log is written.
        DynamicObject user = (DynamicObject)view.getModel().getValue("user");
        if(user ==null){
            log.info("FunctionPermLogHelper-user == null 当前页面的用户为空--异常");
            return;
        }

        // If no pre-save snapshot was cached, the diff cannot be built and the method returns
        // without logging.
        String initAllPermItems = view.getPageCache().get(BEFORESAVE_ORGSPERMITEMS);
        if(StringUtils.isEmpty(initAllPermItems)){
            log.info("FunctionPermLogHelper-writeFunPermLog()-initAllPermItems == null (BEFORESAVE_ORGSPERMITEMS)初始化查库失败！");
            return;
        }
            // 更改前授权维度
            Map<String, List<String>> beforeSaveOrgPermItems = SerializationUtils.fromJsonString(initAllPermItems, Map.class);
            // Each parse yields an independent map, because the steps below trim them in place.
            // BAK ends as the removed items of models present on both sides. BAK1 keeps those
            // models' full earlier lists for computing added items.
            Map<String, List<String>> beforeSaveOrgPermItemsBAK = SerializationUtils.fromJsonString(initAllPermItems, Map.class);
            Map<String, List<String>> beforeSaveOrgPermItemsBAK1 = SerializationUtils.fromJsonString(initAllPermItems, Map.class);
            // 更改后授权维度
            DynamicObjectCollection orgsAllPermItems = getUserOrgsAllPermItems(view);
            // A failed query returns null, which stops logging and leaves the cached snapshot
            // untouched.
            if (orgsAllPermItems == null) {
                log.info("FunctionPermLogHelper-writeFunPermLog()-afterSaveOrgPermItems 查库失败！");
                return;
            }
            Map<String, List<String>> afterSaveOrgPermItems = getPermItemsMap(orgsAllPermItems);
            // The after map is serialized before it is trimmed, so the JSON cached at the end is
            // the full post-save snapshot; the parse makes a separate copy to trim.
            String afterSaveOrgPermItemsJsonStr = SerializationUtils.toJsonString(afterSaveOrgPermItems);
            Map<String, List<String>> afterSaveOrgPermItemsBAK = SerializationUtils.fromJsonString(afterSaveOrgPermItemsJsonStr, Map.class);
            // 去除相同权限模型
            beforeSaveOrgPermItems.keySet().removeAll(afterSaveOrgPermItems.keySet());

            // Leaves only models that are new after the save, just as the line above leaves only
            // models that were dropped entirely. This must run while BAK still holds every earlier
            // model.
            afterSaveOrgPermItems.keySet().removeAll(beforeSaveOrgPermItemsBAK.keySet());
            // 去除相同的授权项
            beforeSaveOrgPermItemsBAK.keySet().removeAll(beforeSaveOrgPermItems.keySet());
            // Since beforeSaveOrgPermItems now holds only dropped models, these removals leave
            // BAK, BAK1 and the after copy with just the shared models. For example, before {1,2}
            // and after {2,3} give dropped {1}, new {3} and shared {2}.
            beforeSaveOrgPermItemsBAK1.keySet().removeAll(beforeSaveOrgPermItems.keySet());
            afterSaveOrgPermItemsBAK.keySet().removeAll(afterSaveOrgPermItems.keySet());

            List<DynamicObject> logs = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : beforeSaveOrgPermItemsBAK.entrySet()) {
                // For each shared model this leaves the items that disappeared; get finds the key
                // because it is in both maps. Items are compared as whole strings that include
                // names, so a renamed entity or item shows as one removal plus one addition.
                entry.getValue().removeAll(afterSaveOrgPermItemsBAK.get(entry.getKey()));
            }
            for (Map.Entry<String, List<String>> entry : afterSaveOrgPermItemsBAK.entrySet()) {
                // BAK1 is used here because BAK has already been cut down to removed items; the
                // result is the items added to each shared model.
                entry.getValue().removeAll(beforeSaveOrgPermItemsBAK1.get(entry.getKey()));
            }
            // Dropped models and removed items are logged as unassign (type 1), while new models
            // and added items are logged as assign (type 0).
            addPermLogs(beforeSaveOrgPermItems,logs,1, view);
            addPermLogs(afterSaveOrgPermItems,logs,0,view);

            addPermLogs(beforeSaveOrgPermItemsBAK,logs,1, view);
            addPermLogs(afterSaveOrgPermItemsBAK,logs,0,view);

        // When there are no differences, nothing is saved and the cached snapshot is left as it
        // is.
        if(logs.size()>0){
            // 缓存map值
            view.getPageCache().put(BEFORESAVE_ORGSPERMITEMS, afterSaveOrgPermItemsJsonStr);
            // The cache is updated before the insert, so a failed insert is only logged, and the
            // next call compares against the new snapshot without re-logging these changes.
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
            } catch (Exception e) {
                log.error(e);
                log.info("FunctionPermLogHelper.batchInsertFunctionPermLog 执行异常");
            }
        }
    }

    /**
     * Appends one log per item string, with the map key parsed as the model id, so every key must
     * be a numeric string. logType 1 selects the unassign operation name and any other value
     * selects the assign name. An empty map returns before the user is read.
     */
    private static void addPermLogs(Map<String, List<String>> userFuncPermModels,List<DynamicObject> logs, int logType, IFormView view) {
        if(userFuncPermModels.values().isEmpty()) return;

        DynamicObject dy = (DynamicObject) view.getModel().getValue("user");
        String usernumber = dy.getString("number");
        String username = dy.getString("name");
        String operationName= FunctionPermLogMultiLangEnum.DIRECT_Distribute.getOperateName();
        if (logType == 1) {
            // 删除记录
            operationName= FunctionPermLogMultiLangEnum.DIRECT_DelDistribute.getOperateName();
        }
        for (Map.Entry<String, List<String>> entry : userFuncPermModels.entrySet()) {

            List<String> permItemsList = entry.getValue();
            for (String permItem : permItemsList) {
                // Item strings built by getPermItemsMap have the form
                // modelid@userid@entitynumber@permitemid@entityname@permitemname@appnum, so part 4
                // is the entity name and part 5 the item name; shorter strings give null names.
                String[] permItems = permItem.split("@");
                String entityname = permItems.length<5?null:permItems[4];
                String permitemname = permItems.length<6?null:permItems[5];
                String appnum = permItems[permItems.length-1];
                // The app number stored on the log is the current form's app id.
                String appId = view.getFormShowParameter().getAppId();
                DynamicObject funcLog = FunctionPermLogHelper.newFunctionPermLog(Long.parseLong(entry.getKey())
                        , usernumber, username, entityname, permitemname, "",operationName, appId);
                logs.add(funcLog);
            }
        }

    }

    /**
     * Returns model id mapped to item-string lists for the current user, in the same shape
     * writeUserDirectAssignPermLog parses from the page cache. A failed query comes back as null
     * and becomes an empty map, so a failure looks the same as a user with no items.
     */
    public static Map<String, List<String>> getAfterSaveOrgPermItems(IFormView view) {

        DynamicObjectCollection orgsAllPermItems = getUserOrgsAllPermItems(view);
        Map<String, List<String>> afterSaveMap = getPermItemsMap(orgsAllPermItems);

        return afterSaveMap;
    }

    /**
     * Queries the form user's direct model-dimension rows (dimtype DIM_EPBS_MODEL) from
     * perm_userperm, using the aliases that getPermItemsMap reads, and drops duplicate rows.
     * Returns null if the query or the conversion throws.
     */
    private static DynamicObjectCollection getUserOrgsAllPermItems(IFormView view) {
        QFilter directPermFilter = new QFilter("dimtype", "=", "DIM_EPBS_MODEL");
        DynamicObject  user = (DynamicObject)view.getModel().getValue("user");
        directPermFilter.and("user.id", "=",Long.valueOf(user.getLong("id")));
        String userPermSelectFields =
                "id,org.id as modelid,user.id as userid,user.name as username,user.number as usernumber,entryentity.entitytype.name as entityname,entryentity.permitem.name as permitemname,entryentity.entitytype.number as entitynumber,entryentity.permitem.id as permitemid,entryentity.bizapp as appnum";
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        try {
            DataSet perm_userperm = QueryServiceHelper.queryDataSet("epbs-permlog"
                    , "perm_userperm"
                    , userPermSelectFields, new QFilter[]{directPermFilter}, "").distinct();
            ORMImpl orm = new ORMImpl();
            dynamicObjects = orm.toPlainDynamicObjectCollection(perm_userperm);

        } catch (Exception e) {
            log.info("FunctionPermLogHelper-DataSet perm_userperm 执行查库异常");
            return null;
        }
        return dynamicObjects;
    }

    /**
     * Groups rows by model id and joins each row into one '@'-separated string of seven parts. For
     * example, model 5, user 9, entity E, item 7, names N and P and app A give 5@9@E@7@N@P@A. Null
     * or empty input returns Collections.emptyMap(), which cannot be modified.
     */
    private static Map<String, List<String>> getPermItemsMap(DynamicObjectCollection initAllPermItem) {
        if (CollectionUtils.isEmpty(initAllPermItem)) {
            return Collections.emptyMap();
        }
        Map<String, List<DynamicObject>> modelMap = initAllPermItem.stream()
                .collect(Collectors.groupingBy(t -> t.getString("modelid")));
        Set<String> keySet = modelMap.keySet();
        Map<String, List<String>> permMaps = new HashMap<>(keySet.size());
        for (Map.Entry<String, List<DynamicObject>> entry : modelMap.entrySet()) {
            List<String> collect = entry.getValue().stream().map(t ->
                    t.getString("modelid") + "@"
                            + t.getString("userid") + "@"
                            + t.getString("entitynumber") + "@"
                            + t.getString("permitemid") + "@"
                            + t.getString("entityname") + "@"
                            + t.getString("permitemname") + "@"
                            + t.getString("appnum")
            ).collect(Collectors.toList());
            permMaps.put(entry.getKey(), collect);
        }
        return permMaps;
    }

}
