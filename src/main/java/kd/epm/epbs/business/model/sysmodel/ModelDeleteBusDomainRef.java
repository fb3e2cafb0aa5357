/*
 * Finds the business domains of a model, other than the one numbered Default_Business_Domain, and
 * reports them as references. Rows collapse to one RefBean per domain number. Any remaining domain
 * makes the result fail, so a model that holds only the default domain passes this check.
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

public class ModelDeleteBusDomainRef implements IModelDeleteRef {
	@Override
	public ModelRefResult check(long id) {
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(id);
		// The query reads the model's metadata entity and filters on model equal to id and number
		// not Default_Business_Domain.
		DynamicObjectCollection hasRefDyObjCollection = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_businessdomain"), "id,name,number", new QFilter("model", "=", id).and(new QFilter("number", "!=", "Default_Business_Domain")).toArray());

		List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
		// Deduplicates by domain number, and a later row's name overwrites an earlier one.
		Map<String, String> map = new HashMap<>(16);
		for (DynamicObject hasRefDyObj : hasRefDyObjCollection) {
			String number = hasRefDyObj.getString("number");
			String name = hasRefDyObj.getString("name");
			map.put(number, name);
		}
		for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
			hasRefList.add(new RefBean(id, stringStringEntry.getKey(), stringStringEntry.getValue()));
		}
		if (CollectionUtils.isNotEmpty(hasRefList)) {
			return ModelRefResult.fail(hasRefList);
		}
		return ModelRefResult.success();
	}

	@Override
	public RefBizTypeEnum getRefBizType() {
		// This reports MODEL, the same label as the business-model check, so both produce the same
		// message wording.
		return RefBizTypeEnum.MODEL;
	}
}
