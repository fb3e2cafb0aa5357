/*
 * Coordinates the delete-time reference checks for a business model. getInstance creates the
 * configured helper class and binds the ids. hasRef() runs each registered IBizModelDeleteRef in
 * order and returns the first result that reports a reference. Before returning, it fills in a
 * localized message if the check left none. The static initializer registers BizModelDeleteRef.
 */
package kd.epm.epbs.business.model.bizmodel.ref;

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

public class BizModelDeleteRefHelper {
    /**
     * Static and shared by all instances, so anything added here affects every later check.
     */
    protected static List<IBizModelDeleteRef> dimDeleteruleList = new ArrayList(10);
    private long id;
    private long modelId;

    static {
        dimDeleteruleList.add(new BizModelDeleteRef());

    }

    public static BizModelDeleteRefHelper getInstance(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // 模型删除校验处理类
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.BIZMODELREF_CACHE_CLASS);
        // The configured class must be this type or a subclass, or the cast throws
        // ClassCastException.
        BizModelDeleteRefHelper refHelper = (BizModelDeleteRefHelper) ReflectUtils.newInstance(clazz);
        refHelper.id = id;
        refHelper.modelId = modelId;
        return refHelper;
    }

    public BizModelRefResult hasRef() {
        for (IBizModelDeleteRef iBizModelDeleteRef : dimDeleteruleList) {
            BizModelRefResult refResult = hasRef(iBizModelDeleteRef);
            if (refResult.isHasRef()) {
                return refResult;
            }
        }
        return BizModelRefResult.success();
    }

    public BizModelRefResult hasRef(IBizModelDeleteRef iBizModelDeleteRef) {
        BizModelRefResult memberRefResult = iBizModelDeleteRef.check(id, modelId);
        if (memberRefResult.isHasRef()) {
            List<RefBean> hasRefList = memberRefResult.getHasRefList();
            // 拼接错误信息
            if (memberRefResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)) {
                StringBuilder stringBuilder = new StringBuilder();
                RefBizTypeEnum refBizType = iBizModelDeleteRef.getRefBizType();
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

                String tmplateStr = ResManager.loadKDString("模型%1$s被%2$s引用，", "BizModelDeleteRefHelper_1", "epm-epbs-business",
                        new Object[0]);
                // s1 fills %1$s with the business model's number and name in quotes. s2 fills %2$s
                // with the localized name of the check's reference type, for example MODEL for
                // BizModelDeleteRef.
                String s1 = "“" + modelCache.getBizModelById(id).getNumber() + " " + modelCache.getBizModelById(id).getNameString() + "“";
                String s2 = refBizType.getName().getLocaleString() + "";

                RefUtils.buildErrorMsg(hasRefList, tmplateStr, s1, s2, stringBuilder);
                memberRefResult.setMsg(stringBuilder.toString());
            }
            return memberRefResult;
        }
        // A check that reports no reference is replaced by a fresh success result.
        return BizModelRefResult.success();
    }
}
