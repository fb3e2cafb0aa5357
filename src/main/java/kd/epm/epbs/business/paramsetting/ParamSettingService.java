/*
 * Reads parameter values by number, with an optional model id or app number, caching each result
 * under "number|modelId". On a cache miss, it queries the preset parameter left-joined to its
 * value rows for that model, takes the stored value or falls back to the default, and merges
 * default keys into common-form JSON values. The raw string is converted by ParamSettingUtils, and
 * a caller-supplied function then maps the result.
 */
package kd.epm.epbs.business.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.pojo.ParamSettingPojo;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ParamSettingService {

	private static final Log LOG = LogFactory.getLog(ParamSettingService.class);

    private ParamSettingService(){

    }

	public static <T> T queryParamSetting(String number) {
    	return queryParamSetting(new ParamSettingPojo(number), (T k) -> k);
    }

	/**
	 * Passes model 0 explicitly; the app number only narrows the database query.
	 */
	public static <T> T queryParamSetting(String appNum, String number) {
    	return queryParamSetting(new ParamSettingPojo(appNum, 0L, number), (T k) -> k);
    }

	public static <T> T queryParamSetting(long modelId, String number) {
    	return queryParamSetting(modelId, number, (T k) -> k);
    }

    public static <T,R> R queryParamSetting(long modelId, String number, Function<T,R> function) {
    	return queryParamSetting(new ParamSettingPojo(modelId, number), function);
    }

    /**
     * The raw parameter value is wrapped in PsModel, so even a null value is cached and not
     * reloaded; the function is applied to it on every call. The key leaves out appNum, so
     * lookups with and without an app share one entry.
     */
    private static <T,R> R queryParamSetting(ParamSettingPojo pojo, Function<T, R> function){
		// 按"编码|体系"缓存参数值
		Object value = ((PsModel<Object>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(getNumberAndModelKey(pojo.getNumber(), pojo.getModelId()), () -> new PsModel<>(queryParamSetting(pojo)))).getValue();
		// Unchecked casts: a function whose input type does not match the stored value fails with
		// ClassCastException at call time.
		return (R) ((Function) function).apply(value);
	}

	private static Object queryParamSetting(ParamSettingPojo paramSettingPojo) {
		String number = paramSettingPojo.getNumber();
		// Any nonzero model id expects an isolated parameter; this is compared with the record
		// below.
		int isolate = paramSettingPojo.getModelId() == 0 ? 0 : 1;
		// The left join keeps the parameter even without a value row for the model, so its default
		// can still be used.
		QFilter qFilters = QFilter.join("id", "entryentity.id", new QFilter("entryentity.model", "=", paramSettingPojo.getModelId()), ORMHint.JoinHint.LEFT,true);
		qFilters.and("number", "=", number);
		if(StringUtils.isNotEmpty(paramSettingPojo.getAppNum())){
			qFilters.and("nodeids.fbasedataid.appnum","=", paramSettingPojo.getAppNum());
		}
		// Keeps rows for this model, or rows with a null model where the join found no entry.
		QFilter modelFilter = new QFilter("entryentity.model", "=", paramSettingPojo.getModelId()).or("entryentity.model", "is null", null);
		qFilters.and(modelFilter);
		DynamicObjectCollection params = QueryServiceHelper.query("epbs_preset_param",
				"number,isolate,type,formtype,form,defaultparams,entryentity.params,entryentity.model",
				qFilters.toArray(), "entryentity.model desc");
		if (CollectionUtils.isEmpty(params)) {
			return null;
		}
		// A mismatch is only logged; the first row's value is still returned.
		if (isolate != params.get(0).getInt("isolate")) {
			LOG.error(String.format("查询参数不合法，编码[%s]体系[%s]。返回该参数默认值", number, paramSettingPojo.getModelId()));
		}
		return getParamValue(params.get(0));
	}

	/**
	 * E.g. ("p1", 12L) gives "p1|12"; a null model gives "p1|0".
	 */
	public static String getNumberAndModelKey(String number,Long modelId) {
		return String.format("%s|%s", number, getStringModelId(modelId));
	}

	private static Object getParamValue(DynamicObject param) {
		PsDataTypeEnum psDataTypeEnum = PsDataTypeEnum.getByIndex(param.getInt("type"));
		String params = null;
		int formType = param.getInt("formtype");
		// Common-form JSON values are merged with defaults; every other type takes the stored
		// value or the default.
		if (psDataTypeEnum == PsDataTypeEnum.JSON && PsFormTypeEnum.COMMON.getIndex() == formType) {
			params = readDefaultParams(param);
		} else {
			params = getParams(param);
		}

		// Logged values are cut to 2000 characters.
		LOG.info(String.format("参数编码[%s]体系[%s]值[%s]"
				, param.getString("number")
				, param.getString("entryentity.model")
				, StringUtils.isEmpty(params) ? "" : params.length() > 2000? params.substring(0, 2000) : params));

		return ParamSettingUtils.convertParams2Object(psDataTypeEnum, params);
	}

	/**
	 * An empty stored value falls back to defaultparams.
	 */
	private static String getParams(DynamicObject param) {
		return StringUtils.isNotEmpty(param.getString("entryentity.params")) ? param.getString("entryentity.params")
				: param.getString("defaultparams");
	}

	private static String readDefaultParams(DynamicObject param) {
		if (StringUtils.isEmpty(param.getString("entryentity.params"))) {
			return getParams(param);
		}
		JSONObject defaultparamsJson = JSONUtils.parse(param.getString("defaultparams"), JSONObject.class);
		JSONObject paramJson = JSONUtils.parse(param.getString("entryentity.params"), JSONObject.class);
		// putIfAbsent keeps stored keys and adds the missing default keys; e.g. default
		// {"a":1,"b":2} and stored {"a":5} give {"a":5,"b":2}.
		defaultparamsJson.forEach(((Map) paramJson)::putIfAbsent);
		return paramJson.toJSONString();
	}

	private static String getStringModelId(Long modelId) {
		return modelId == null ? "0" : modelId + "";
	}

	static class PsModel<T> {
		protected T value;

		public PsModel(T t) {
			value = t;
		}

		public T getValue() {
			return value;
		}

		@Override
		public String toString() {
			return new ToStringBuilder(this).append("value", value).toString();
		}
	}
}
