/*
 * Resolves user and user-group relations from bos_usergroupstaff and looks up user or group names
 * and numbers by ID. The per-user group lookup and the combined group-plus-user ID set are cached
 * in ThreadCache under separate keys, so repeated permission checks within one thread query once
 * per user.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

public class UserDistributeServiceHelper {

    private final static String USER = "user.id";

    private final static String USER_GROUP_ID = "usergroup.id";

    /**
     * Checks the thread cache first. On a miss it collects the group IDs of every staff row for
     * the user and stores the set, and that same set is returned to every later caller in the
     * thread.
     */
    public static Set<Long> queryAllGroupByUserId(long userId) {

        if (ThreadCache.exists("usergroup" + userId)) {
            return ThreadCache.get("usergroup" + userId);
        }

        Set<Long> usergroupIdList = new HashSet<>();

        QFilter userFilter = new QFilter("user", "=", userId);
        BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", USER_GROUP_ID,new QFilter[]{userFilter}).values()
                .forEach(e -> usergroupIdList.add(e.getLong(USER_GROUP_ID)));

        //用户对象存放线程变量之中，防止循环调用，造成效率低下
        ThreadCache.put("usergroup" + userId, usergroupIdList);

        return usergroupIdList;
    }

    /**
     * Given group IDs, returns the distinct IDs of the users that belong to any of them.
     */
    public static Set<Long> queryAllGroupByUserId(Set<Long> userGrpIds) {

        Set<Long> userGroupIdList = Sets.newHashSetWithExpectedSize(userGrpIds.size());

        QFBuilder userQFBuilder = new QFBuilder(USER_GROUP_ID, "in", userGrpIds);
        BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff", USER,userQFBuilder.toArray()).values()
                .forEach(e -> userGroupIdList.add(e.getLong(USER)));

        return userGroupIdList;
    }

    public static DynamicObjectCollection queryAllUsersByGroup(QFilter filter) {
        return QueryServiceHelper.query("bos_usergroupstaff",
                "user,user.name as name,user.phone as phone,user.email as email,user.number as number",
                new QFilter[]{filter});
    }

    public static DynamicObjectCollection queryAllUsersByGroupIds(List<Long> userGroupIds) {
        QFilter userGroupFilter = new QFilter("usergroup", "in", userGroupIds);
        return queryAllUsersByGroup(userGroupFilter);
    }

    /**
     * Copies the cached group set before adding the user's own ID, so the set cached under the
     * usergroup key keeps only groups. The combined set is cached under its own query-user key;
     * for example, user 7 in groups {100, 200} gives {100, 200, 7}.
     */
    public static Set<Long> queryGroupIdsWithUser2UserId(long currUserId) {
        return ThreadCache.get("query-user" + currUserId, () -> {
            Set<Long> groupByUserId = queryAllGroupByUserId(currUserId);
            HashSet<Long> groupIdSet = new HashSet<>(groupByUserId);
            groupIdSet.add(currUserId);
            return groupIdSet;
        });
    }

    public static Set<Long> queryGroupIdsWithUser2UserId() {

        return queryGroupIdsWithUser2UserId(RequestContext.get().getCurrUserId());
    }

    public static String getUsernameByUserid(Object userid) {
        QFilter filter = new QFilter("id", "=", IDUtils.toLong(userid));
        String nameKey = "name";
        return BusinessDataServiceHelper.loadSingleFromCache(ModelUserTypeEnum.USER.getType(), nameKey, new QFilter[]{filter}).getString(nameKey);
    }

    /**
     * Returns an empty string rather than null when no row has that ID; the number lookup below
     * does the same.
     */
    public static String getUserOrUserGroup2Name(ModelUserTypeEnum userType, Long id) {
        DynamicObject dy = QueryServiceHelper.queryOne(userType.getType(), "name", new QFilter[]{new QFilter("id", "=", id)});
        return dy != null ? dy.getString("name") : "";
    }

    public static String getUserOrUserGroup2Number(ModelUserTypeEnum userType, Long id) {
        DynamicObject dy = QueryServiceHelper.queryOne(userType.getType(), "number", new QFilter[]{new QFilter("id", "=", id)});
        return dy != null ? dy.getString("number") : "";
    }

}
