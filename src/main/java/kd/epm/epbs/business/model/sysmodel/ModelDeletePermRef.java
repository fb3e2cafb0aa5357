/*
 * Checks whether data permissions or authorization settings use a model, and builds a finished
 * message itself instead of a reference list. The message starts with the model name. A phrase
 * ending in 、 is appended for each kind of use found, and the last 、 is trimmed before the result
 * is returned through failMsg.
 */
package kd.epm.epbs.business.model.sysmodel;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.lang3.StringUtils;

public class ModelDeletePermRef implements IModelDeleteRef {
	@Override
	public ModelRefResult check(long id) {
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(id);
		boolean flag = false;
		StringBuilder msgBuf = new StringBuilder();
		// The prefix is always written, but it is only returned when flag becomes true.
		msgBuf.append(String.format(ResManager.loadKDString("体系%s", "ModelDeletePermRef_1", "epm-epbs-business"), modelCache.getModel().getNameString()));

		// This tests the data permission tree by the model id directly, without resolving a
		// metadata entity.
		boolean dataPermExists = QueryServiceHelper.exists("epbs_dataperm_tree", new QFilter("model", "=", id).toArray());
		if (dataPermExists) {
			msgBuf.append(ResManager.loadKDString("被数据权限引用、", "ModelDeletePermRef_2", "epm-epbs-business"));
			flag = true;
		}

		QFilter filter = new QFilter("model", "in", id);
		List<Long> idList = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimension"), "id", new QFilter[]{filter})
				.stream().map(c -> c.getLong("id")).collect(Collectors.toList());
		// For each dimension of the model, the dimension's type gives its member tree entity. An
		// authorization setting matches when one of its entries has both that entity and the
		// dimension's number.
		for (Long dimensionId : idList) {
			DimensionBean dim = modelCache.getDimensionById(dimensionId);
			String number = dim.getNumber();
			String memberTreemodel = modelCache.getDimTypeById(dim.getDimTypeId()).getMemberTreemodel();

			QFilter qFilter = new QFilter("model", "=", id);
			qFilter.and("entryentity.dimnumber", "=", number);
			qFilter.and("entryentity.entitynumber", "=", memberTreemodel);

			DynamicObjectCollection query = QueryServiceHelper.query("epbs_auth_set", "entryentity.dimnumber,entryentity.entitynumber", qFilter.toArray());
			// Stops at the first dimension that matches, so the authorization phrase is appended
			// at most once.
			if ((query.stream().anyMatch(e -> StringUtils.isNotEmpty(e.getString("entryentity.dimnumber"))))) {
				msgBuf.append(ResManager.loadKDString("被授权设置引用、", "ModelDeletePermRef_3", "epm-epbs-business"));
				flag = true;
				break;
			}
		}
		String msg = msgBuf.toString();
		if (flag) {
			// With flag set, the text ends in 、. For example, "体系X被数据权限引用、被授权设置引用、" loses only its
			// final 、.
			if (StringUtils.isNotBlank(msg) && msg.contains("、")) {
				msg = msg.substring(0, msg.length() - 1);
			}
			// Setting msg here stops the helper from building its own list-based message.
			return ModelRefResult.failMsg(msg);
		}
		return ModelRefResult.success();
	}

	@Override
	public RefBizTypeEnum getRefBizType() {
		return RefBizTypeEnum.AUTH_SET;
	}
}
