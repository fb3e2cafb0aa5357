/*
 * Checks whether business models still use a model before it is deleted. It queries the model's
 * relation-model entity for rows whose selected model is the given id. It collects the distinct
 * referencing business models by number and reports them in a failing result. If no rows match, it
 * reports success.
 */
package kd.epm.epbs.business.model.bizmodel.ref;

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
 * @descriptipon 模型删除引用校验
 *
 */
public class BizModelDeleteRef implements IBizModelDeleteRef {

    @Override
    public BizModelRefResult check(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DynamicObjectCollection hasRefDyObjCollection = QueryServiceHelper.query(
                modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                "id,number,name,bizmodel,bizmodel.number,bizmodel.name",
                new QFilter("selectmodelid", "=", id).toArray());

        List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
        Map<String, String> map = new HashMap<>(16);
        for (DynamicObject hasRefDyObj : hasRefDyObjCollection) {
            String number = hasRefDyObj.getString("bizmodel.number");
            String name = hasRefDyObj.getString("bizmodel.name");

            // The key is the business-model number, so several relation rows under one business
            // model collapse to one entry, and the last name seen wins.
            map.put(number, name);
        }
        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            // Each RefBean carries the checked id with the referencing number and name. List order
            // follows HashMap iteration, not query order.
            hasRefList.add(new RefBean(id, stringStringEntry.getKey(), stringStringEntry.getValue()));
        }
        if(CollectionUtils.isNotEmpty(hasRefList)){
            return BizModelRefResult.fail(hasRefList);
        }
        return BizModelRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.MODEL;
    }
}
