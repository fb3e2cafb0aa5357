/*
 * Runs the dimension delete reference checks in order and returns the first one that reports a
 * reference. getInstance creates the class configured for the model's source application and binds
 * the dimension and model ids. hasRef() calls each registered IDimDeleteRef. When a check returns
 * referencing items but no message, it builds a localized message from those items.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.refUtils.RefUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class DimDeleteRefHelper {
    protected static List<IDimDeleteRef> dimDeleteruleList = new ArrayList(10);
    private long id;
    private long modelId;

    static {
        // Order matters: the authorization-setting check runs before the business-model check, so
        // its message is returned when both would fail.
        dimDeleteruleList.add(new DimAuthSetRuleRef());
        dimDeleteruleList.add(new DimBizModelDeleteRef());

    }

    public static DimDeleteRefHelper getInstance(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // 维度删除校验处理类
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.DIMREF_CACHE_CLASS);
        // The configured class must be this type or a subclass, or the cast throws
        // ClassCastException.
        DimDeleteRefHelper refHelper = (DimDeleteRefHelper) ReflectUtils.newInstance(clazz);
        refHelper.id = id;
        refHelper.modelId = modelId;
        return refHelper;
    }

    public DimRefResult hasRef() {
        for (IDimDeleteRef iBizModelDeleteRef : dimDeleteruleList) {
            DimRefResult refResult = hasRef(iBizModelDeleteRef);
            if (refResult.isHasRef()) {
                return refResult;
            }
        }
        return DimRefResult.success();
    }

    public DimRefResult hasRef(IDimDeleteRef iBizModelDeleteRef) {
        DimRefResult memberRefResult = iBizModelDeleteRef.check(id, modelId);
        if (memberRefResult.isHasRef()) {
            List<RefBean> hasRefList = memberRefResult.getHasRefList();
            // 拼接错误信息
            if (memberRefResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)) {
                StringBuilder stringBuilder = new StringBuilder();
                RefBizTypeEnum refBizType = iBizModelDeleteRef.getRefBizType();

                String tmplateStr = ResManager.loadKDString("维度%1$s被%2$s引用，", "DimDeleteRefHelper_1", "epm-epbs-business",
                        new Object[0]);
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                // The dimension's short number and number fill %1$s in quotes. s2 fills %2$s with
                // the check's reference type name, such as MODEL from DimBizModelDeleteRef.
                String s1 = "“" + modelCache.getDimensionById(id).getShortNumber() + " " + modelCache.getDimensionById(id).getNumber() + "“";
                String s2 = refBizType.getName().getLocaleString() + "";

                RefUtils.buildErrorMsg(hasRefList, tmplateStr, s1, s2, stringBuilder);
                memberRefResult.setMsg(stringBuilder.toString());
            }
            return memberRefResult;
        }
        return DimRefResult.success();
    }
}
