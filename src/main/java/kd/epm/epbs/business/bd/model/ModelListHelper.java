/*
 * Static helpers that prepare model F7 lists. createModelF7Ctx and createTempModelF7Ctx build a
 * ModelF7ParamContext from a form view or a show parameter. getModelEffectiveApps maps a source
 * app to the app types whose models it may use, and getModelEffectiveAppsQf turns that mapping
 * into an appnums filter. handleModelShowParam writes a context into a ListShowParameter, both as
 * a serialized custom parameter and as the list filter. check and getDelMessage let callers
 * confirm that a model id still resolves through ModelCacheHelper.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;

public class ModelListHelper {

    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ModelListHelper.class);

    public static final String MODEL_APP_INFO = "model_app_info";

    public static final String SRC_APPNUM = "srcappnum";

    public static final String F7PARAMS = "f7params";

    /**
     * Model列表F7弹窗，对体系维度按权限控制
     *
     * @param formView
     * @return
     */
    public static ModelF7ParamContext createModelF7Ctx(IFormView formView) {

        ModelF7ParamContext ctx = new ModelF7ParamContext();
        String entityId = formView.getEntityId();
        PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityId);

        // With function control and the DIM_EPBS_MODEL dimension, entityNumber is set so dimension
        // permissions are added to managed models. With function control on another dimension,
        // only managed models are shown. Without function control, neither is set, flag stays 0
        // and entityNumber stays null.
        if (permissionControlType.isControlFunction()) {
            if ("DIM_EPBS_MODEL".equals(permissionControlType.getDimension())) {
                ctx.setEntityNumber(entityId);
            } else {
                ctx.setOnlyManager();
            }
        }
        // srcAppType must be set before the next line, because getSrcAppType (EPBS when null)
        // picks the query app types.
        ctx.setSrcAppNum(formView.getFormShowParameter().getAppId());
        ctx.setQueryAppTypes(Stream.of(getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));

        return ctx;
    }

    /**
     * 动态交互体系展示生成上下文
     *
     * @param showParameter
     * @return
     */
    public static ModelF7ParamContext createTempModelF7Ctx(FormShowParameter showParameter) {
        AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(showParameter.getAppId());
        ModelF7ParamContext ctx = new TempModelF7ParamContext();
        List<AppTypeEnum> appTypes;
        // A null appType from getEnumByAppnum would make this enum switch throw
        // NullPointerException.
        switch (appType) {
            case EPBS:
                // EPBS lists every app type that ModelUtil.getAppModelByEnum(null) yields except
                // RPT.
                appTypes = ModelUtil.getAppModelByEnum(null).stream().map(e -> e.getAppType()).collect(Collectors.toList());
                // 业务体系不展示
                appTypes.remove(AppTypeEnum.RPT);
                break;
            case BGBD:
                // BGBD lists BGMD, EB and BG; any other app lists only itself.
                appTypes = Lists.newArrayList(AppTypeEnum.BGMD, AppTypeEnum.EB, AppTypeEnum.BG);
                break;
            default:
                appTypes = Lists.newArrayList(appType);
        }
        ctx.setQueryAppTypes(appTypes);
        ctx.setSrcAppType(appType);
        return ctx;
    }

    /**
     * 获取该应用能使用的所有体系,根据静态枚举类型判断
     *
     * @param appTypeEnum
     * @return
     */
    public static AppTypeEnum[] getModelEffectiveApps(AppTypeEnum appTypeEnum) {
        // EPBS keeps the apps from AppTypeEnum.getApps that are not EB, CM or Far apps according
        // to the isEbApp, isCMApp and isFarApp checks.
        if (AppTypeEnum.EPBS == appTypeEnum) {
            return AppTypeEnum.getApps(appTypeEnum.getAppNum())
                    .stream()
                    .filter(e -> !AppTypeEnum.isEbApp(e.getAppNum())
                            && !AppTypeEnum.isCMApp(e.getAppNum())
                            && !AppTypeEnum.isFarApp(e.getAppNum()))
                    .toArray(AppTypeEnum[]::new);
        } else if (AppTypeEnum.BGBD == appTypeEnum || AppTypeEnum.BGC == appTypeEnum) {
            return new AppTypeEnum[]{AppTypeEnum.BGMD, AppTypeEnum.EB, AppTypeEnum.BG};
        } else if (AppTypeEnum.BGM == appTypeEnum) {
            return new AppTypeEnum[]{AppTypeEnum.BGMD};
        } else if (AppTypeEnum.BGRP == appTypeEnum) {
            return new AppTypeEnum[]{AppTypeEnum.BGMD, AppTypeEnum.BG};
        } else {
            return new AppTypeEnum[]{appTypeEnum};
        }
    }

    /**
     * 获取体系应用筛选项
     *
     * @param appTypeEnum
     * @return
     */
    public static QFilter getModelEffectiveAppsQf(AppTypeEnum appTypeEnum) {
        QFBuilder qfBuilder = new QFBuilder();
        for (AppTypeEnum app : getModelEffectiveApps(appTypeEnum)) {
            // One OR'ed appnums LIKE term per effective app, with the app number wrapped in
            // commas; for BGRP this gives two terms, for BGMD and BG.
            qfBuilder.or("appnums", QCP.like, "," + app.getAppNum() + ",");
        }
        return qfBuilder.toFilter();
    }

    /**
     * 设置f7弹窗参数
     *
     * @param showParameter
     * @param _ctx
     */
    public static void handleModelShowParam(
            ListShowParameter showParameter,
            ModelF7ParamContext _ctx) {
        // 设置F7界面
        showParameter.setBillFormId(_ctx.getModelEntityNumber());

        // The whole context is stored serialized under F7PARAMS, so the list side can rebuild it
        // with its app types, flag and entity number.
        showParameter.setCustomParam(F7PARAMS, ObjectSerialUtil.toByteSerialized(_ctx));
        // 或者默认过滤体系
        showParameter.getListFilterParameter()
                .setFilter(_ctx.genQFilter());
    }

    /**
     * Ids that are null or below 1 fail without a cache lookup; otherwise the model must be cached
     * with a positive id.
     */
    public static boolean check(Long modelId) {
        if (modelId == null || modelId < 1) {
            return false;
        }
        ModelBean model = ModelCacheHelper.getModel(modelId);
        if (model == null || model.getId() <= 0L) {
            return false;
        }
        return true;
    }

    /**
     * Localized text for a model that can no longer be found, such as when check returns false.
     */
    public static String getDelMessage() {
        return ResManager.loadKDString("体系数据不在，可能已删除。", "ModelListHelper_1", "epm-epbs-business", new Object[0]);
    }

}
