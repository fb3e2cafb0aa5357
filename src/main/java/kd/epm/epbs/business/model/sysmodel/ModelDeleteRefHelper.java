/*
 * Runs a fixed set of reference checks against one model and returns the first failing result,
 * with a readable message attached. A configured subclass, chosen by the model's source app, is
 * created reflectively and bound to the model id. hasRef() then asks each checker in list order.
 * List-style results get a message formatted through RefUtils, and results that already carry a
 * message pass through unchanged.
 */
package kd.epm.epbs.business.model.sysmodel;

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

public class ModelDeleteRefHelper {

    /**
     * The list is shared by all instances and set up once in the static block. Its order is
     * business domain, business model, then permission, and that order decides which conflict is
     * reported first.
     */
    protected static List<IModelDeleteRef> dimDeleteruleList = new ArrayList<>(10);

    static {
        dimDeleteruleList.add(new ModelDeleteBusDomainRef());
        dimDeleteruleList.add(new ModelDeleteBizModelRef());
        dimDeleteruleList.add(new ModelDeletePermRef());

    }

    private long id;

    /**
     * The configured class name must resolve to ModelDeleteRefHelper or a subclass, or the cast
     * fails. The id is assigned after construction, so the instance should come from here and not
     * from a direct constructor call, which would leave id at 0.
     */
    public static ModelDeleteRefHelper getInstance(long id) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(id);
        //按来源应用加载对应的实现类
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(),
                AppConfigPropEnum.MODELREF_CACHE_CLASS
        );
        ModelDeleteRefHelper refHelper = (ModelDeleteRefHelper) ReflectUtils.newInstance(clazz);

        refHelper.id = id;
        return refHelper;
    }

    /**
     * This short-circuits, so later checkers are not run once one reports a reference.
     */
    public ModelRefResult hasRef() {
        for (IModelDeleteRef iBizModelDeleteRef : dimDeleteruleList) {
            ModelRefResult refResult = hasRef(iBizModelDeleteRef);
            if (refResult.isHasRef()) {
                return refResult;
            }
        }
        return ModelRefResult.success();
    }

    /**
     * 判断模型是否被引用，返回引用检测结果
     */
    public ModelRefResult hasRef(IModelDeleteRef iBizModelDeleteRef) {
        // A message is built only when the checker gave no message and a non-empty list. This
        // matches fail(...) results, while failMsg(...) results keep their own text.
        ModelRefResult memberRefResult = iBizModelDeleteRef.check(this.id);
        if (memberRefResult.isHasRef()) {
            List<RefBean> hasRefList = memberRefResult.getHasRefList();
            if (memberRefResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)) {
                StringBuilder stringBuilder = new StringBuilder();
                RefBizTypeEnum refBizType = iBizModelDeleteRef.getRefBizType();
                String tmplateStr = ResManager.loadKDString("体系%1$s被%2$s引用，", "ModelDeleteRefHelper_1", "epm-epbs-business");
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.id);
                // For example, number M01 and name Sales give s1 “M01 Sales“. s2 becomes the type
                // label followed by the quoted references, and both fill the %1$s and %2$s slots.
                String s1 = "“" + modelCache.getModel().getShowNumber() + " " + modelCache.getModel().getNameString() + "“";
                String s2 = refBizType.getName().getLocaleString() + "";
                RefUtils.buildErrorMsg(hasRefList, tmplateStr, s1, s2, stringBuilder);
                memberRefResult.setMsg(stringBuilder.toString());
            }
            return memberRefResult;
        }
        // A "no reference" outcome comes back as a fresh success object, not the checker's own
        // instance.
        return ModelRefResult.success();
    }
}
