package kd.epm.epbs.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.ModelBean;

/**
 * Model lookups shared by the module.
 */
public final class ModelUtil {
    private ModelUtil() {
    }

    /** The app the model was created in (its srcappnum, case ignored); EPBS when that names no app. */
    public static AppTypeEnum getAppType(Long modelId) {
        ModelBean model = ModelCacheHelper.getModel(modelId);
        String appNum = model == null ? null : model.getSrcAppNum();
        AppTypeEnum app = AppTypeEnum.getEnumByAppnum(appNum);
        return app == null ? AppTypeEnum.EPBS : app;
    }

    /** The app's model with the id (from the app's setting "model.entity"); null when there is none. */
    public static DynamicObject loadAppModel(Long modelId, String appNum) {
        List<DynamicObject> models = loadAppModel(Collections.singleton(modelId), appNum);
        return models.isEmpty() ? null : models.get(0);
    }

    /** The app's models with the ids (from the app's setting "model.entity"); none when the app sets no entity. */
    public static List<DynamicObject> loadAppModel(Collection<Long> modelIds, String appNum) {
        String entity = ConfigurationContext.INSTANCE.loadProp(appNum, AppConfigPropEnum.MODEL_ENTITY);
        if (entity == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(BusinessDataServiceHelper.load(modelIds.toArray(), EntityMetadataCache.getDataEntityType(entity)));
    }

    /** The app models of the apps (all of them for null), in their order. */
    public static List<AppModelEnum> getAppModelByEnum(List<AppTypeEnum> appTypes) {
        return Arrays.stream(AppModelEnum.values()).filter(e -> appTypes == null || appTypes.contains(e.getAppType()))
                .collect(Collectors.toList());
    }

    /** The model's members of the dimension with those numbers (id, number, name), by number; unknown numbers are left out. */
    public static Map<String, DynamicObject> getDimMemberDyn(long modelId, Dimension dimension, Set<String> memberNumbers) {
        Map<String, DynamicObject> members = new HashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query(dimension.getMemberModel(), "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", memberNumbers)})) {
            members.put(dy.getString("number"), dy);
        }
        return members;
    }

    /** How a member shows in lists: "name(number)"; just the number when the member is unknown. */
    public static String getMemberInfoStr(String number, DynamicObject member) {
        return member == null ? number : member.getString("name") + "(" + number + ")";
    }
}
