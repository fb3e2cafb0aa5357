/*
 * Finds the business models stored under a model id and turns them into a reference result. The
 * check queries epbs_bizmodel in the model's own metadata entity, collapses the rows to one entry
 * per business number, and wraps each entry as a RefBean. Any hit returns a failing result holding
 * the list; no rows means success.
 */
package kd.epm.epbs.business.model.sysmodel;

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

public class ModelDeleteBizModelRef implements IModelDeleteRef {
    @Override
    public ModelRefResult check(long id) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(id);
        List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
        // Keyed by number, so rows that share a number collapse into one, and the last row read
        // sets the name. HashMap order is unspecified, so the listed order can differ from the
        // query order.
        Map<String, String> map = new HashMap<>(16);
        //只要查询到是有模型 那就是直接引用
        DynamicObjectCollection hasRelationRefDyObjCollection = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_bizmodel"), "id,name,number,businessdomainid.name,businessdomainid.number",
                new QFilter("model", "=", id).toArray());

        for (DynamicObject hasRefDyObj : hasRelationRefDyObjCollection) {
            String number = hasRefDyObj.getString("number");
            String name = hasRefDyObj.getString("name");
            map.put(number, name);
        }
        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            // Every RefBean carries the model id itself, not the business model's id.
            hasRefList.add(new RefBean(id, stringStringEntry.getKey(), stringStringEntry.getValue()));
        }
        if (CollectionUtils.isNotEmpty(hasRefList)) {
            return ModelRefResult.fail(hasRefList);
        }
        return ModelRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        // The helper uses this type's name as the label in the generated message.
        return RefBizTypeEnum.MODEL;
    }
}
