/*
 * Static entry points for model permission checks and model administrator upkeep, each marked for
 * API tests. Most methods pass their arguments to the ModelAdminPermService singleton. Before
 * doing so, they wrap application types, and for the admin check a user id, into a
 * ModelAdminContext. The overloads without a user id take the current user from RequestContext.
 * checkPermission is the exception: it asks the platform permission service directly, using the
 * model id as a dimension of type DIM_EPBS_MODEL, and turns the integer result into a boolean.
 */
package kd.epm.epbs.business.permission.model;

import java.util.Collection;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.permission.admin.ModelAdminContext;
import kd.epm.epbs.business.permission.admin.ModelAdminPermService;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 体系权限接口类
 */
@ApiTest(value = "体系功能权限接口类", feature = ApiTestFeatureEnum.PERMISSION)
public class ModelPermHelper {

    /**
     * 获取管理员具有指定权限的体系列表
     * @param appType
     */
    @ApiTestMethod(value = "获取管理员体系集合", test = false)
    public static Set<Long> getLimitedModelListByUserExt( @ApiTestParam(value="应用类型")AppTypeEnum appType){
        // The single app type is widened to the apps effective for it through ModelListHelper
        // before the context is built, whereas the varargs overload passes its types unchanged.
        return getLimitedModelListByUser(new ModelAdminContext(ModelListHelper.getModelEffectiveApps(appType)));
    }

    /**
     * 拿到当前操作员能看到的体系
     * 另见{@link #getLimitedModelListByUser(ModelAdminContext)}
     * @param appTypes
     */
    @ApiTestMethod(value = "获取管理员体系集合", test = false)
    public static Set<Long> getLimitedModelListByUser( @ApiTestParam(value="应用类型集合")AppTypeEnum... appTypes){
        // The array goes straight into the context, so only the listed types count, with no
        // effective-app expansion.
        return getLimitedModelListByUser(new ModelAdminContext(appTypes));
    }
    /**
     * 拿到当前操作员能看到的体系
     * @param _ctx 管理员上下文
     */
    @ApiTestMethod(value = "获取管理员体系集合（可扩展合并超级管理员适配接口）", test = false)
    public static Set<Long> getLimitedModelListByUser(@ApiTestParam(value="上下文")ModelAdminContext _ctx) {
        // All three overloads end here, so the service alone decides which model ids the context's
        // user may see.
        return ModelAdminPermService.getInstance().getLimitedModelListByUser(_ctx);
    }

    /**
     * 判断用户是否有当前体系的管理员权限
     * @param userId
     * @param modelId
     * @param appTypeEnum
     */
    @ApiTestMethod(value = "是否有体系管理员权限", test = false)
    public static boolean isUserHasRootPermByModel(@ApiTestParam(value="用户ID")long userId,
                                            @ApiTestParam(value="体系")long modelId,
                                            @ApiTestParam(value="应用类型")AppTypeEnum appTypeEnum) {
        // The context carries the explicit user id plus the effective apps of appTypeEnum, so the
        // check can be made for a user other than the caller.
        ModelAdminContext ctx = new ModelAdminContext(userId,
                ModelListHelper.getModelEffectiveApps(appTypeEnum));
        return ModelAdminPermService.getInstance().isUserHasRootPermByModel(modelId, ctx);
    }

    /**
     * 判断当前用户是否有当前体系的管理员权限
     * @param modelId
     * @param appTypeEnum
     */
    @ApiTestMethod(value = "是否有体系管理员权限", test = false)
    public static boolean isUserHasRootPermByModel(@ApiTestParam(value="体系")long modelId,
                                                   @ApiTestParam(value="应用类型")AppTypeEnum appTypeEnum) {
        // The caller's id is read from the request context and forwarded to the explicit-user
        // overload, so both overloads apply one rule.
        long userId = RequestContext.get().getCurrUserId();
        return isUserHasRootPermByModel(userId, modelId, appTypeEnum);
    }

    /**
     * 按菜单元数据和权限项获取有权限的模型ID
     * @param appType 应用类型
     * @param entityNum 菜单元数据
     * @param permItemId 权限项
     */
    @ApiTestMethod(value = "获取菜单有权的体系集合", test = false)
    public static Collection<Long> getModelPermByUser(@ApiTestParam(value="应用类型")AppTypeEnum appType,
                                                      @ApiTestParam(value="菜单元数据")String entityNum,
                                                      @ApiTestParam(value="权限项")String permItemId){
        return ModelAdminPermService.getInstance().getModelPermByUser(appType, entityNum, permItemId);
    }

    /**
     * 创建体系管理员
     * @param model
     */
    @ApiTestMethod(value = "创建体系管理员", test = false)
    public static void createModelAdmin(@ApiTestParam(value="体系对象")DynamicObject model){
        ModelAdminPermService.getInstance().createModelAdmin(model);
    }

    /**
     * 创建或追加体系管理员
     *
     * @param modelId
     * @param userId
     * @param srcAppNum
     * @param tarAppNums
     */
    @ApiTestMethod(value = "创建或追加体系管理员", test = false)
    public static void createOrAppendModelAdmin(@ApiTestParam(value="体系ID")long modelId,
            @ApiTestParam(value="用户ID")long userId,
            @ApiTestParam(value="源应用编码")String srcAppNum,
            @ApiTestParam(value="适配应用编码")String tarAppNums) {
        // The source app number and the target app numbers string are passed as given; splitting
        // tarAppNums is left to the service.
        ModelAdminPermService.getInstance().createOrAppendModelAdmin(modelId, userId, srcAppNum, tarAppNums);
    }

    /**
     * 删除体系管理员
     * @param delModelIds
     */
    public static void delete(Collection<Long> delModelIds){
        ModelAdminPermService.getInstance().delete(delModelIds);
    }

    /**
     * 检查当前用户在体系下的功能权限<br>
     *     {@link PermissionServiceHelper#checkPermission(long, String, long, String, String, String)}
     * @param modelId      体系ID
     * @param appPkId      权限分类
     * @param entityNum    菜单表单ID
     * @param permItemId   权限项
     * @return true 有权限 否则无权限
     */
    public static boolean checkPermission(long modelId,
                                          String appPkId,
                                          String entityNum,
                                          String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        // The model id is the dimension id under type DIM_EPBS_MODEL, so permission is judged per
        // model within the given category, form and permission item.
        int res = PermissionServiceHelper.checkPermission(userId, "DIM_EPBS_MODEL",
                modelId, appPkId, entityNum, permItemId);
        if(res == 0) {
            // 0 表示无权限
            return false;
        }
        // Any non-zero result, whatever its sign, counts as permitted; only 0 denies.
        return true;
    }

}
