/*
 * Keeps a role's function permission items in step with the items registered for an application,
 * and manages which users and user groups hold the model admin role. upgradeModelRolePermItem
 * reads the items the role already holds from the platform permission tables. It compares them
 * with the register and passes stale and missing items to PermissionServiceHelper. The user and
 * group methods write each assignment under both the epbs_model and bos_org dimensions.
 * removeAllPermOfModel deletes the model-scoped permission rows inside a transaction opened by
 * TXUtils.requiresNew, and both it and roleAssignUserGroup clear the whole permission cache
 * afterwards.
 */
package kd.epm.epbs.business.permission.funcPerm;

import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.bean.IAppType;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.register.PermItemListRegister;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.TXUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 功能权限辅助类（角色|权限项升级）
 */
@ApiTest(value = "功能权限辅助类（角色|权限项升级）", feature = ApiTestFeatureEnum.PERMISSION)
public class EpbsFuncPermHelper {

    /**
     * Dimension name that isModelDimType compares with an entity's permission control type; it is
     * also the dimtype filter used on perm_userperm rows.
     */
    public static final String DIM_EPBS_MODEL = "DIM_EPBS_MODEL";

    public static final String DIM_EPBS_MODEL_ID = "3Y7TLY6RBS2M";

    /**
     * Dimension type stored on perm_usrgrprole rows and used to filter perm_userrole rows for
     * model isolation, unlike perm_userperm, which uses DIM_EPBS_MODEL.
     */
    public static final String DIM_EPBS_MODEL_MAPPING = "epbs_model";

    /**
     * epbs模型管理员角色
     */
    public static final String MODEL_ADMIN_ROLE_ID = "3VK4H5=JCWAD";


    /**
     * True when t_perm_rolepermdetial has its own froleid column, so role items can be read from
     * that table without joining t_perm_roleperm; ResultSet::next yields true as soon as the
     * metadata view returns one row.
     */
    public static Boolean isRolePermTableNew() {
        String existSql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_rolepermdetial' AND KSQL_COL_NAME IN ('froleid')";
        return DB.query(DBRoute.basedata, existSql, ResultSet::next);
    }

    public static void upgradeModelRolePermItemWithEPBS() {
        // Applies the upgrade to the EPBS model admin role, using the EPBS register.
        upgradeModelRolePermItem(AppTypeEnum.EPBS, MODEL_ADMIN_ROLE_ID);
    }

    @ApiTestMethod(value = "升级角色权限项", test = false)
    public static void upgradeModelRolePermItem(@ApiTestParam("应用类型") IAppType appTypeEnum,
                                                @ApiTestParam("角色ID") String roleId) {

        // 获取已注册的权限项列表
        PermItemListRegister register = PropRegisterFactory.createInstance(PermItemListRegister.class);
        // Keys take the form tarFormId&permItemId, the same shape the loop below builds from
        // database rows, so a stored item matches only when both parts agree; a later bean with
        // the same key overwrites an earlier one.
        Map<String, PermItemBean> map = new HashMap<>(64);
        register.getResult(appTypeEnum.getAppNum()).values().forEach(
                group -> group.values().forEach(bean -> map.put(bean.getTarFormId() + "&" + bean.getPermItemId(), bean))
        );

        Boolean isNewPlatform = isRolePermTableNew();

        String appId = appTypeEnum.getId();

        // The app type may carry no id, in which case the id is looked up from app metadata by app
        // number.
        if (StringUtils.isEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appTypeEnum.getAppNum()).getAppId();
        }

        String selectSql;

        if (isNewPlatform) {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_rolepermdetial where froleid = ? and fbizappid = ?";
        } else {
            selectSql = "select DISTINCT fpermitemid, fentitytypeid from t_perm_roleperm prp left join t_perm_rolepermdetial prpd on prp.fid = prpd.fid where prp.froleid = ? and fbizappid = ?";
        }
        Map<String, List<String>> needRm = new HashMap<>(16);
        // Any failure while reading is rethrown as KDBizException with a localized message, before
        // any role assignment has been changed.
        try (DataSet ds = DB.queryDataSet(PermItemHelper.class.getSimpleName(), DBRoute.basedata, selectSql, new Object[]{roleId, appId})) {
            while (ds.hasNext()) {
                Row rs = ds.next();
                String fpermitemid = rs.getString("fpermitemid");
                String fentitytypeid = rs.getString("fentitytypeid");
                // Rows with a blank item or entity id take no part in the comparison, so they are
                // neither removed nor counted as present.
                if (!StringUtils.isAnyBlank(fpermitemid, fentitytypeid)) {
                    // Each matched key is taken out of map, so map ends up holding only registered
                    // items the role lacks; for example, with registered A&p1 and A&p2 and stored
                    // A&p1 and B&p9, B gets [p9] in needRm and A&p2 stays in map.
                    if (map.remove(fentitytypeid + "&" + fpermitemid) == null) {
                        needRm.computeIfAbsent(fentitytypeid, key -> new ArrayList<>(3)).add(fpermitemid);
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("角色管理升级权限项错误：%s", "EpbsFuncPermHelper_1", "epm-epbs-business", new Object[0]), e.getMessage()));
        }

        // Stored pairs with no registered counterpart are passed with the flag false, grouped by
        // entity under the app id.
        if (!needRm.isEmpty()) {
            PermissionServiceHelper.roleAssignFuncPerm(roleId, ImmutableMap.of(appId, needRm), false, new StringBuilder());
        }

        if (!map.isEmpty()) {
            // needRm has already been passed to the first call, so it is emptied and refilled with
            // the items left in map, grouped by target form, for the call with true.
            needRm.clear();
            map.values().forEach(bean ->
                    needRm.computeIfAbsent(bean.getTarFormId(), key -> new ArrayList<>(3)).add(bean.getPermItemId())
            );
            PermissionServiceHelper.roleAssignFuncPerm(roleId, ImmutableMap.of(appId, needRm), true, new StringBuilder());
        }
    }

    @ApiTestMethod(value = "分配或移除用户于EPBS角色", test = false)
    public static void roleAssignUserWithEpbs(@ApiTestParam("用户2体系") Map<Long, List<Long>> assignInfo,
                                              @ApiTestParam("是否分配还是移除") boolean isAdd) {
        // The same user-to-model map is written under both the epbs_model and bos_org dimensions,
        // so the role's scope in both dimensions is changed together.
        PermissionServiceHelper.roleAssignUserOrg(MODEL_ADMIN_ROLE_ID, DIM_EPBS_MODEL_MAPPING, assignInfo, null, isAdd);
        PermissionServiceHelper.roleAssignUserOrg(MODEL_ADMIN_ROLE_ID, "bos_org", assignInfo, null, isAdd);
    }

    @ApiTestMethod(value = "分配和移除用户组于EPBS角色", test = false)
    public static void roleAssignUserGroupWithEpbs(@ApiTestParam("体系ID") long modelId,
                                                   @ApiTestParam("移除用户组") Collection<Long> oldUserGroupIds,
                                                   @ApiTestParam("新增用户组") Collection<Long> newUserGroupIds) {
        // Applies the same group change under both dimensions for the model admin role.
        roleAssignUserGroup(modelId, oldUserGroupIds, newUserGroupIds, MODEL_ADMIN_ROLE_ID, DIM_EPBS_MODEL_MAPPING);
        roleAssignUserGroup(modelId, oldUserGroupIds, newUserGroupIds, MODEL_ADMIN_ROLE_ID, "bos_org");
    }

    @ApiTestMethod(value = "分配和移除用户组于自定义角色", test = false)
    public static void roleAssignUserGroup(@ApiTestParam("体系ID") long modelId,
                                           @ApiTestParam("移除用户组") Collection<Long> oldUserGroupIds,
                                           @ApiTestParam("新增用户组") Collection<Long> newUserGroupIds,
                                           @ApiTestParam("角色ID") String roleId,
                                           @ApiTestParam("隔离维度") String dimtype) {

        // 分配用户组
        Set<Long> usrGrpOdCp = new HashSet<>(oldUserGroupIds);
        // Groups only in the old set lose the role; for example, old {1,2} and new {2,3} delete
        // the row for group 1 and add one for group 3.
        usrGrpOdCp.removeAll(newUserGroupIds);
        if (!usrGrpOdCp.isEmpty()) {
            QFilter qFilter = new QFilter("role", QCP.equals, roleId)
                    .and("dimid", QCP.equals, modelId)
                    .and("usrgrpid", QCP.in, usrGrpOdCp).and("dimtype", QCP.equals, dimtype);
            DeleteServiceHelper.delete("perm_usrgrprole", qFilter.toArray());
        }
        Set<Long> addusrGrpOdCp = new HashSet<>(newUserGroupIds);
        addusrGrpOdCp.removeAll(oldUserGroupIds);
        if (!addusrGrpOdCp.isEmpty()) {
            // Skips groups that already have this role for this model and dimension to avoid
            // inserting a duplicate.
            Set<Long> uGIdDb = QueryServiceHelper.query("perm_usrgrprole",
                                    "usrgrpid",
                                    new QFilter("dimid", QCP.equals, modelId).and("role", QCP.equals, roleId)
                                            .and("usrgrpid", QCP.in, addusrGrpOdCp)
                                            .and("dimtype", QCP.equals, dimtype).toArray())
                    .stream()
                    .map(row -> row.getLong("usrgrpid"))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(uGIdDb)) {
                addusrGrpOdCp.removeAll(uGIdDb);
            }
        }
        List<DynamicObject> usrGrpDys = addusrGrpOdCp.stream().map(usrGrpId -> {
            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
            saveObj.set("dimtype", dimtype);
            saveObj.set("dimid", modelId);
            // New rows do not extend the role to sub-dimensions.
            saveObj.set("includesub", 0);
            saveObj.set("usrgrpid", usrGrpId);
            saveObj.set("role", roleId);
            return saveObj;
        }).collect(Collectors.toList());
        if (!usrGrpDys.isEmpty()) {
            SaveServiceHelper.save(usrGrpDys.toArray(new DynamicObject[0]));
        }

        // 清除相关缓存
        CacheMrg.clearAllCache();
    }

    /**
     * 移除指定体系一切权限数据
     *
     * @param modelIds 体系ID集合
     */
    public static void removeAllPermOfModel(Collection<Long> modelIds) {
        // All three deletes and the cache clear run in a new transaction tagged deleteperm.
        TXUtils.requiresNew("deleteperm", tag -> {
            // 清空用户组
            QFilter qFilter = new QFilter("dimid", QCP.in, modelIds).and("dimtype", QCP.equals, DIM_EPBS_MODEL_MAPPING);
            // User group bindings are matched by dimid, whereas the two user tables below are
            // matched by their org column.
            DeleteServiceHelper.delete("perm_usrgrprole", qFilter.toArray());
            // 清空角色用户
            QFilter qf = new QFilter("org", QCP.in, modelIds).and("dimtype", QCP.equals, DIM_EPBS_MODEL_MAPPING);
            DeleteServiceHelper.delete("perm_userrole", qf.toArray());
            QFilter qcf = new QFilter("org", QCP.in, modelIds);
            qcf.and("dimtype", QCP.equals, DIM_EPBS_MODEL);
            // perm_userperm rows are filtered with the DIM_EPBS_MODEL dimension name rather than
            // the epbs_model type used above.
            DeleteServiceHelper.delete("perm_userperm", qcf.toArray());
            CacheMrg.clearAllCache();
        });
    }

    public static boolean isModelDimType(IFormView view) {
        String formId;
        // A list view's own form is the list, so the bill form it shows is used to find the
        // permission control type.
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
            formId = parameter.getBillFormId();
        } else {
            formId = view.getFormShowParameter().getFormId();
        }
        return isModelDimType(formId);
    }

    public static boolean isModelDimType(String formId) {
        // Calls equals on the constant, so a null dimension on the control type returns false.
        return DIM_EPBS_MODEL.equals(EntityMetadataCache.getPermissionControlType(formId).getDimension());
    }
}
