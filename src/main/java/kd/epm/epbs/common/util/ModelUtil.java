package kd.epm.epbs.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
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
        return Arrays.stream(AppTypeEnum.values()).filter(a -> a.getAppNum().equalsIgnoreCase(appNum))
                .findFirst().orElse(AppTypeEnum.EPBS);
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
