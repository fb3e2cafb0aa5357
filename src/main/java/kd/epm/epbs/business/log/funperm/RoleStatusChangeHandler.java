/*
 * Writes enable and disable logs for roles. The id-based overload looks up each role's number and
 * name in perm_role and passes the pairs to the other overload. That overload builds one role log
 * per pair under the fixed RoleModelId and saves them in one batch call.
 */
package kd.epm.epbs.business.log.funperm;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

import org.apache.commons.lang3.tuple.Pair;

public class RoleStatusChangeHandler {
    /**
     * Fixed model id stored on every role status log written here.
     */
    public static final Long RoleModelId = 17299999999L;
    private static final WatchLogger log = EpbsLogFactory
            .getWatchLogInstance(RoleStatusChangeHandler.class);

    /**
     * Null or empty input writes nothing. Each pair supplies the user number (key) and user name
     * (value) of one log. Only KDException from the save is caught and logged; other exceptions
     * reach the caller.
     */
    public static void logHandler(String appId, Collection<Pair<String, String>> numberAndNames, boolean isEnable) {
        if (CollectionUtils.isEmpty(numberAndNames)) {
            return;
        }
        List<DynamicObject> logs = Lists.newArrayListWithCapacity(numberAndNames.size());
        String operateName = isEnable ? FunctionPermLogMultiLangEnum.ROLE_ENABLE.getOperateName() : FunctionPermLogMultiLangEnum.ROLE_DISABLE.getOperateName();
        for (Pair<String, String> pair : numberAndNames) {
            DynamicObject log = FunctionPermLogHelper.newRolePermLog(RoleModelId, pair.getKey(), pair.getValue(), operateName, appId);
            logs.add(log);
        }
        try{
            FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
        }catch (KDException e){
            log.error(e);
        }

    }
    /**
     * The parameter order differs from the other overload. A null or empty collection returns
     * before any query, and ids with no matching perm_role row produce no log.
     */
    public static void logHandler(Collection<Object> roleIds, boolean isEnable, String appId) {
        if(!CollectionUtils.isEmpty(roleIds)){
            DynamicObjectCollection query = QueryServiceHelper.query("perm_role", "number,name",
                new QFilter[]{new QFilter("id", "in", roleIds)});
            List<Pair<String,String>> s = query.stream().map(e-> Pair.of(e.getString("number"),e.getString("name"))).collect(Collectors.toList());
            logHandler(appId,s,isEnable);
        }
    }

}
