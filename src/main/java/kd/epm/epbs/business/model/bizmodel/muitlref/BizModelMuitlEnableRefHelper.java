/*
 * Runs a sequence of enable or disable reference checks for a business model and stops at the
 * first one that fails. getInstance builds the helper from a class name configured for the model's
 * source application and binds the model and business-model ids. execute then passes those ids and
 * the caller's parameters to each check in the shared static list.
 */
package kd.epm.epbs.business.model.bizmodel.muitlref;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class BizModelMuitlEnableRefHelper {
    /**
     * Static, so every instance and subclass shares it, and execute walks it in insertion order.
     */
    protected static List<IBizModelMuitlEnableRef> bizModelMuitlEnableRefList = new ArrayList(10);
    private Long modelId;
    private Long bizModelId;

    public static BizModelMuitlEnableRefHelper getInstance(Long modelId, Long bizModelId){
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // 业务模型启用引用校验处理类
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.BIZMODELMUITLENABLEREF_CACHE_CLASS);
        // The configured class must be this type or a subclass, or the cast throws
        // ClassCastException.
        BizModelMuitlEnableRefHelper refHelper = (BizModelMuitlEnableRefHelper)ReflectUtils.newInstance(clazz);
        refHelper.modelId = modelId;
        refHelper.bizModelId = bizModelId;
        return refHelper;
    }
    public BizModelMuitlRefResult execute(BizModelMuitlRefParam params) {
        for (IBizModelMuitlEnableRef iBizModelMuitlEnableRef : bizModelMuitlEnableRefList) {
            BizModelMuitlRefResult execute = iBizModelMuitlEnableRef.execute(this.modelId,this.bizModelId, params);
            // The first failing check wins and later checks do not run. If the list is empty,
            // execute returns success.
            if (!execute.isResult()) {
                return execute;
            }
        }
        return BizModelMuitlRefResult.success();
    }
}
