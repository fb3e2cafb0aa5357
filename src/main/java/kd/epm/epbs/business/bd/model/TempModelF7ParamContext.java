/*
 * Works out which model IDs the current user may pick by combining per-application permission
 * lookups. getLimitedModelIds() takes each AppModelEnum that matches the query app types and
 * unions the models found through that app's model-permission entity for the user and their
 * groups. It also adds ModelPermHelper results when the source app is EPBS. getEffectiveModelIds()
 * starts from that set and, unless only-manager mode is on, adds models granted through a per-app
 * permission service for entity numbers ending in _olap_log_inh. Lookup failures surface as
 * KDException carrying the cause's message.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.AppBizServiceEnum;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ModelUtil;

/**
 * 查询的权限体系模型 临时便利类
 * 临时：指根据实体编码去找对应的体系权限
 */
public class TempModelF7ParamContext extends ModelF7ParamContext {

    /**
     * Returns an empty set when the app model has no permission entity. Otherwise the result is
     * cached per thread under a key built from the user ID and app number, so later calls in that
     * thread for the same user and app reuse the first query, even if the report type differs.
     */
    protected Collection<Long> getLimitedModelIds(AppModelEnum appModel) {
        try {
            long userId = RequestContext.get().getCurrUserId();
            String entityId = appModel.getModelPermEntity();
            if (StringUtils.isNotEmpty(entityId)) {
                return ThreadCache.get("limit_model_" + userId + "_" + appModel.getAppType().getAppNum(), () -> {
                    Set<Long> modelIds = new HashSet<>();
                    Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(userId);
                    // Matches permission entries assigned either to one of the user's groups or to
                    // the user directly, because the ID set also holds the user's own ID.
                    QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
                    filter.and("model.reporttype", "=", appModel.getReportType());
                    DynamicObjectCollection dys = QueryServiceHelper.query(entityId, "model.id", new QFilter[]{filter});
                    if (!CollectionUtils.isEmpty(dys)) {
                        // Rows whose model.id is 0 are dropped, and duplicate IDs collapse in the
                        // set.
                        modelIds = dys.stream().filter(dy -> (dy.getLong("model.id") != 0)).map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
                    }
                    return modelIds;
                });
            }
        } catch (Exception e) {
            throw new KDException(
                    String.format(
                            ResManager.loadKDString("接口异常:%s", "TempModelF7ParamContext_1",
                                    "epm-epbs-business"), e.getMessage()));
        }

        return Collections.emptySet();
    }

    @Override
    public Collection<Long> getLimitedModelIds() {
        Collection<Long> modelIds = new HashSet<>(16);
        for (AppModelEnum appModel : ModelUtil.getAppModelByEnum(getQueryAppTypes())) {
            modelIds.addAll(getLimitedModelIds(appModel));
        }
        // epbs使用专属 ModelPermHelper权限
        if (getSrcAppType() == AppTypeEnum.EPBS) {
            modelIds.addAll(ModelPermHelper.getLimitedModelListByUser(this.getQueryAppTypes() == null ? null : this.getQueryAppTypes().toArray(new AppTypeEnum[0])));
        }

        return modelIds;
    }

    @Override
    public Collection<Long> getEffectiveModelIds() {
        //获取直接分配模型下的模型
        Collection<Long> limitModelIds = this.getLimitedModelIds();
        // 仅管理员模式时直接返回
        if (this.isOnlyManager()) {
            return limitModelIds;
        }
        // Only audit-log inheritance entities get the extra grant: EB apps are checked against
        // eb_olapdataauditlog and all other apps against bcm_audit_log, each with the same fixed
        // permission item ID.
        if(getEntityNumber().endsWith("_olap_log_inh")){
            for (AppModelEnum appModel : ModelUtil.getAppModelByEnum(getQueryAppTypes())) {
                String entityId = AppTypeEnum.isEbApp(appModel.getAppType().getAppNum()) ? "eb_olapdataauditlog" : "bcm_audit_log";
                limitModelIds.addAll(getModelPermByUser(appModel.getAppType(),entityId,"47150e89000000ac"));
            }
        }

        return limitModelIds;
    }


    /**
     * Asks the app's business service (QueryModelPerm) for the models on which the current user
     * holds the given permission item; a null result or null data yields an empty set.
     */
    public static Set<Long> getModelPermByUser(AppTypeEnum appType,String entityNum,String permItemId) {
        try {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(4);
            param.put("userId", RequestContext.get().getCurrUserId());
            param.put("entityNum",entityNum);
            param.put("permItemId",permItemId);
            EpbsContext<Set<Long>> result = AppBizServiceHelper.invokeBizService(appType, new EpbsContext<Object>(AppBizServiceEnum.QueryModelPerm.name(), param));
            if (result != null && result.getData() != null) {
                return result.getData();
            }
        } catch (Exception e) {
            throw new KDException(
                    String.format(
                            ResManager.loadKDString("接口异常:%s", "TempModelF7ParamContext_1",
                                    "epm-epbs-business"), e.getMessage()));
        }
        return Collections.emptySet();
    }


}
