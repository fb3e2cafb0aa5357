/*
 * Finds every business model or business domain that still uses a dimension, so the dimension is
 * not deleted while referenced. Two queries feed it. The first reads dimension-to-model reference
 * rows and splits them into direct business-model references and domain-level, inherited ones. The
 * second reads relation-model rows whose dimension id matches. Direct entries come before
 * inherited ones in one failing result, and if there are no rows the result is success.
 */
package kd.epm.epbs.business.model.dimension;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 维度被业务模型引用时的删除校验
 */
public class DimBizModelDeleteRef implements IDimDeleteRef {

    @Override
    public DimRefResult check(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DynamicObjectCollection hasRefDyObjCollection = QueryServiceHelper.query(
                modelCache.getMetaDataEntity("epbs_dimmodelref"),
                "id,dimension.name,bizmodel,businessdomain,businessdomain.number,businessdomain.name,bizmodel.number,bizmodel.name,bizmodel.businessdomainid.name,bizmodel.businessdomainid.number",
                new QFilter("dimension", "=", id).toArray());

        List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
        Map<String, String> map = new HashMap<>(16);
        Map<String, String> mapInherit = new HashMap<>(16);
        for (DynamicObject hasRefDyObj : hasRefDyObjCollection) {
            // A bizmodel value of null or "0" means the row is tied only to a business domain.
            // Such a row goes to the inherited map, keyed by domain number.
            if (hasRefDyObj.getString("bizmodel") != null && !"0".equals(hasRefDyObj.getString("bizmodel"))) {
                // The key joins domain number, domain name and model number, for example "D01
                // Sales-M01". This keeps models with equal numbers in different domains apart.
                String number = hasRefDyObj.getString("bizmodel.businessdomainid.number") + " " + hasRefDyObj.getString("bizmodel.businessdomainid.name") + "-" + hasRefDyObj.getString("bizmodel.number");
                String name = hasRefDyObj.getString("bizmodel.name");
                map.put(number, name);
            } else {
                String number = hasRefDyObj.getString("businessdomain.number");
                String name = hasRefDyObj.getString("businessdomain.name");
                mapInherit.put(number, name);
            }
        }

        // 查询关联模型中引用该维度的业务模型
        DynamicObjectCollection hasRelationRefDyObjCollection = QueryServiceHelper.query(
                modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                "id,number,name,bizmodel.number,bizmodel.name,bizmodel.businessdomainid.name,bizmodel.businessdomainid.number",
                new QFilter("dimensionid", "=", id).toArray());
        for (DynamicObject hasRefDyObj : hasRelationRefDyObjCollection) {
            // Uses the same key format as the direct references, so a model found by both queries
            // appears once, with the name read later.
            String number = hasRefDyObj.getString("bizmodel.businessdomainid.number") + " " + hasRefDyObj.getString("bizmodel.businessdomainid.name") + "-" + hasRefDyObj.getString("bizmodel.number");
            String name = hasRefDyObj.getString("bizmodel.name");
            map.put(number, name);
        }

        // 直接业务领域下应用的模型
        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            hasRefList.add(new RefBean(id, stringStringEntry.getKey(), stringStringEntry.getValue()));
        }
        // 继承的业务领域应用的模型
        for (Map.Entry<String, String> stringStringEntry : mapInherit.entrySet()) {
            // Each RefBean carries the dimension id. Within each map, order follows HashMap
            // iteration.
            hasRefList.add(new RefBean(id, stringStringEntry.getKey(), stringStringEntry.getValue()));
        }
        // Either kind of reference on its own is enough to fail.
        if(CollectionUtils.isNotEmpty(hasRefList)){
            return DimRefResult.fail(hasRefList);
        }
        return DimRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.MODEL;
    }
}
