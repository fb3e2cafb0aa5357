/*
 * Manages epbs_model_admin rows, which link a user to a model with a comma-wrapped list of
 * application numbers, and keeps role grants in step with them. Reads build their filter from a
 * ModelAdminContext, and getLimitedModelListByUser reuses results through ThreadCache keyed by
 * that context. createOrAppendModelAdmin inserts a row or appends new application numbers to
 * existing ones, then grants the model-admin role for just those applications. delete removes rows
 * for the given models and then revokes the matching grants. getModelPermByUser instead reads
 * epbs_model through the platform's dimension permissions.
 */
package kd.epm.epbs.business.permission.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.AppBizServiceEnum;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.PermItemHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;

public final class ModelAdminPermService {
    public static final String MODEL_ADMIN_CACHE = "ModelAdminCACHE$";
    public static final ModelAdminPermService instance = new ModelAdminPermService();

    private ModelAdminPermService() {
    }

    public static ModelAdminPermService getInstance() {
        return instance;
    }

    /**
     * 返回用户所有管理模型的接口
     */
    public Set<Long> getLimitedModelListByUser(ModelAdminContext ctx) {
        // queryModelAdmin runs only when ThreadCache holds nothing under this prefix plus the
        // context key, so repeated calls with the same user and application set share one query.
        return (Set<Long>) ThreadCache.get(MODEL_ADMIN_CACHE + ctx.getCacheKey(), () -> {
            Set<Long> modelSet = queryModelAdmin(ctx);
            return modelSet;
        });
    }

    /**
     * 统一获取用户有管理权限模型的接口
     */
    public Set<Long> queryModelAdmin(ModelAdminContext ctx) {
        return QueryServiceHelper.query("epbs_model_admin", "model.id", ctx.genQFilter().toArray())
                .stream()
                .filter(dy -> dy.getLong("model.id") != 0)
                .map(dy -> dy.getLong("model.id"))
                .collect(Collectors.toSet());
    }

    /**
     * 用户是否拥有模型管理权限
     */
    public boolean isUserHasRootPermByModel(long modelId, ModelAdminContext ctx) {
        // On a galaxy system the check answers false without querying.
        if(PermItemHelper.isGalaxySystem()){
            return false;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(ctx.genQFilter());
        return QueryServiceHelper.exists("epbs_model_admin", qFilter.toArray());
    }

    /**
     * 创建模型管理入口,暂时只有一种管理入口。
     */
    public void createModelAdmin(DynamicObject modelDy) {
        // The model's creator becomes its first administrator.
        long modelId = modelDy.getLong("id");
        long userId = modelDy.getLong("creator_id");
        String srcappnum = modelDy.getString("srcappnum");
        String appnums = modelDy.getString("appnums");
        createOrAppendModelAdmin(modelId, userId, srcappnum, appnums);
    }

    /**
     * 创建或者追加模型管理员。
     *
     * @param modelId   模型id
     * @param userId    需要添加模型管理的id
     * @param srcAppNum 模型来源应用编码
     * @param tarAppNums 需要创建模型管理权限的应用编码
     */
    public void createOrAppendModelAdmin(long modelId, long userId, String srcAppNum, String tarAppNums) {
        // Missing application numbers or a non-positive user or model id ends the call silently.
        if (StringUtils.isEmpty(srcAppNum) || StringUtils.isEmpty(tarAppNums) || userId <= 0 || modelId <= 0) {
            return;
        }
        // Splitting and dropping empty pieces turns ,a,b, into [a, b].
        List<String> list = Arrays.stream(tarAppNums.split(","))
                .filter(e -> StringUtils.isNotEmpty(e))
                .collect(Collectors.toList());

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("user", "=", userId);
        DynamicObject[] load = BusinessDataServiceHelper.load("epbs_model_admin",
                "id,appnums",
                qFilter.toArray());
        if (load != null && load.length > 0) {
            for (DynamicObject dy : load) {
                String appnums = dy.getString("appnums");
                Set<String> col = Arrays.stream(appnums.split(",")).collect(Collectors.toSet());
                // Application numbers already on a row are removed from the pending list, and the
                // narrowed list carries into the next row, e.g. pending [a, b] against a row
                // holding ,a, leaves [b] and rewrites the row to ,a,b,.
                list = list.stream().filter(e -> !col.contains(e)).collect(Collectors.toList());
                // Once nothing is pending, later rows are left unchanged and the grants below are
                // skipped.
                if (list.isEmpty()) {
                    break;
                }
                dy.set("appnums", appnums + list.stream().collect(Collectors.joining(",")) + ",");
            }
            SaveServiceHelper.save(load);
        } else {
            // A new row always includes EPBS, plus EPDM when the model comes from CM and EPDM is
            // among the cached application numbers.
            if (!list.contains(AppTypeEnum.EPBS.getAppNum())) {
                list.add(AppTypeEnum.EPBS.getAppNum());
            }
            if (AppTypeEnum.CM.getAppNum().equals(srcAppNum)
                    && AppUtils.getAppNumsCache().contains(AppTypeEnum.EPDM.getAppNum())
                    && !list.contains(AppTypeEnum.EPDM.getAppNum())) {
                list.add(AppTypeEnum.EPDM.getAppNum());
            }
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_model_admin");
            dy.set("usertype", "bos_user");
            dy.set("user", userId);
            dy.set("model",modelId);
            dy.set("type", ModelAdminTypeEnum.CREATOR.getType());
            dy.set("creator", userId);
            dy.set("createtime", TimeServiceHelper.now());
            // Joining with leading and trailing commas stores [a, b] as ,a,b,, the form that the
            // %,num,% filters expect.
            dy.set("appnums", list.stream().collect(Collectors.joining(",", ",", ",")));
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
        // At this point list holds only the applications just added to a row, so existing grants
        // are not repeated.
        if (!list.isEmpty()) {
            Map<String, List<Long>> addUser = new HashMap<>(16);
            addUser.put(ModelUserTypeEnum.USER.getType(), Collections.singletonList(userId));
            // The removal map is empty, so assignRole below only grants to this user.
            ModelAdminAssignBean modelAdminBean = new ModelAdminAssignBean(modelId, addUser, new HashMap<>(16));
            for (String appnum : list) {
                if (AppTypeEnum.EPBS.getAppNum().equals(appnum)) {
                    // EPBS grants the fixed role with dimension type epbs_model and again with
                    // bos_org; every other application receives the bean through its own
                    // assignModelAdmin service.
                    modelAdminBean.assignRoleWithModelDimType("3VK4H5=JCWAD");
                    //负责人所用一个模型角色
                    modelAdminBean.assignRole("3VK4H5=JCWAD", "bos_org");
                } else {
                    AppBizServiceHelper.invokeBizServiceExt(AppTypeEnum.getEnumByAppnum(appnum),
                            AppBizServiceEnum.assignModelAdmin,
                            modelAdminBean);
                }
            }
        }
    }

    public void delete(Collection<Long> modelIds) {
        QFilter qFilter = new QFilter("model", "in", modelIds);
        // appnum!modelId -> usertype -> userIds
        Map<String, Map<String, List<Long>>> map = new HashMap<>(16);
        // The map key pairs an application number with a model id, e.g. a row with appnums ,a,b,,
        // user 5 of type bos_user and model 9 adds 5 under bos_user to both a!9 and b!9.
        for (DynamicObject dy : QueryServiceHelper.query("epbs_model_admin",
                "id,usertype,user_id,appnums,model_id",
                qFilter.toArray())) {
            String appnums = dy.getString("appnums");
            String userType = dy.getString("usertype");
            Long userId = dy.getLong("user_id");
            Long modelId = dy.getLong("model_id");
            Arrays.stream(appnums.split(","))
                    .filter(e -> StringUtils.isNotEmpty(e))
                    .forEach(appnum -> map.computeIfAbsent(appnum + "!" + modelId, k -> new HashMap<>(16))
                            .computeIfAbsent(userType, k -> new ArrayList<>(4))
                            .add(userId));
        }
        // Rows are deleted first; the revocations then run inside TXUtils.requiresNew from the map
        // collected before the delete.
        DeleteServiceHelper.delete("epbs_model_admin", qFilter.toArray());
        TXUtils.requiresNew(e -> map.forEach((k, v) -> {
            String[] split = k.split("!");
            String appnum = split[0];
            // The collected users become the removal map and the add map is empty, so the same
            // paths used for granting now only revoke.
            ModelAdminAssignBean bean = new ModelAdminAssignBean(IDUtils.toLong(split[1]), Collections.emptyMap(), v);
            if (AppTypeEnum.EPBS.getAppNum().equals(appnum)) {
                bean.assignRoleWithModelDimType("3VK4H5=JCWAD");
                bean.assignRole("3VK4H5=JCWAD", "bos_org");
            } else {
                AppBizServiceHelper.invokeBizServiceExt(AppTypeEnum.getEnumByAppnum(appnum),
                        AppBizServiceEnum.assignModelAdmin,
                        bean);
            }
        }));
    }

    /**
     * 获取当前用户具有查看权限的所有模型
     */
    public Collection<Long> getModelPermByUser(AppTypeEnum appType, String entityNum, String permItemId) {
        HasPermDimObjResult perResult;
        // Without an entity number, the user's rights on the DIM_EPBS_MODEL dimension decide;
        // otherwise the rights for this application, entity and permission item decide.
        if (StringUtils.isEmpty(entityNum)) {
            perResult = PermissionServiceHelper
                    .getUserHasPermDimObjs(RequestContext.get().getCurrUserId(),"DIM_EPBS_MODEL");
        } else {
            perResult = PermissionServiceHelper
                    .getHasPermDimObjs(RequestContext.get().getCurrUserId(),
                            AppMetadataCache.getAppInfo(appType.getAppNum()).getId(),
                            entityNum,
                            permItemId);
        }
        // A 1 = 1 filter gives the conditions below something to attach to.
        QFilter qf = new QFilter("1", "=", 1);
        // Holding all dimension objects skips the id restriction; the application condition always
        // applies.
        if (!perResult.hasAllDimObjPerm()) {
            qf.and("id", "in", perResult.getHasPermDimObjs());
        }
        qf.and("appnums", "like", "%," + appType.getAppNum() + ",%");
        return QueryServiceHelper.queryPrimaryKeys("epbs_model", qf.toArray(), null, -1)
                .stream()
                .map(e -> IDUtils.toLong(e))
                .collect(Collectors.toSet());
    }
}
