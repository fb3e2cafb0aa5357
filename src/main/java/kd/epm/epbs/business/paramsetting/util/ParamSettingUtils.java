/*
 * Converts parameter values between typed Java objects and the strings they are stored as,
 * selected by PsDataTypeEnum. It also builds display text for form property values and for
 * settings rows. Basedata values are shown through resolveBaseDataEntityType, which picks the
 * field to read. Localized labels come from ResManager.
 */
package kd.epm.epbs.business.paramsetting.util;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.lang3.BooleanUtils;

public class ParamSettingUtils {
	private ParamSettingUtils() {
	}

	public static boolean isDevModel() {
		// Only the exact string "true" turns dev mode on; an unset property gives false.
		return "true".equals(System.getProperty("epbs.dev.model"));
	}

	/**
	 * A null value gives an empty string. Otherwise the value must have the Java type that matches
	 * the enum, or a KDBizException is thrown. For example BOOL true gives "1", DATE gives epoch
	 * milliseconds, and DECIMAL 1.500 gives "1.5".
	 */
	public static String convertParams2String(PsDataTypeEnum type, Object value) {
		if (value != null) {
			switch (type) {
				case BOOL:
					if (value instanceof Boolean) {
						return (boolean) value ? "1" : "0";
					}
					break;
				case TEXT:
					if (value instanceof String) {
						return value.toString();
					}
					break;
				case DATE:
					if (value instanceof Date) {
						return ((Date) value).getTime() + "";
					}
					break;
				case INT:
					if (value instanceof Long ||
							value instanceof Integer) {
						return value.toString();
					}
					break;
				case JSON:
					if (value instanceof com.alibaba.fastjson.JSON) {
						return ((com.alibaba.fastjson.JSON) value).toJSONString();
					}
					// JSON never throws here: a value that is not a fastjson JSON is serialized
					// through JSONUtils instead.
					return JSONUtils.toString(value);
				case DECIMAL:
					if (value instanceof BigDecimal) {
						return ((BigDecimal) value).stripTrailingZeros().toPlainString();
					}
				// A DECIMAL value that is not a BigDecimal falls through to default and then
				// reaches the exception below.
				default:
					break;
			}
			throw new KDBizException(String.format(
					ResManager.loadKDString("%1$s数据类型无法匹配%2$s", "ParamSettingUtils_1", "epm-epbs-business"),
					type.name(),
					value.getClass().getName()
			));
		}
		return "";
	}

	public static Object convertParams2Object(PsDataTypeEnum type, String params) {
		// Null type or empty text gives null. DATE and INT parse with Long.parseLong, and DECIMAL
		// with the BigDecimal constructor, so non-numeric text throws NumberFormatException.
		if (type == null || StringUtils.isEmpty(params)) {
			return null;
		}
		switch (type) {
			case BOOL:
				return BooleanUtils.toBoolean(params);
			case TEXT:
				return params;
			case DATE:
				return new Date(Long.parseLong(params));
			case INT:
				return Long.parseLong(params);
			case JSON:
				return JSON.parseObject(params);
			case DECIMAL:
				return new BigDecimal(params);
		}
		return params;
	}

	public static String formatPropString(Object obj, IDataEntityProperty property) {
		return formatPropString(obj, property, null);
	}

	/**
	 * Any exception raised while formatting is swallowed, and the method falls back to
	 * obj.toString().
	 */
	public static String formatPropString(Object obj, IDataEntityProperty property, IClientViewProxy clientViewProxy) {
		if (obj == null) {
			return "";
		}
		try {
			if (obj instanceof Boolean) {
				return ((Boolean) obj) ? ResManager.loadKDString("开启", "ParamSettingUtils_2", "epm-epbs-business")
						: ResManager.loadKDString("关闭", "ParamSettingUtils_3", "epm-epbs-business");
			} else if (obj instanceof Date) {
				SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
				// The fixed pattern replaces the locale's default date format, so every date shows
				// with both date and time.
				df.applyPattern("yyyy-MM-dd HH:mm:ss");
				return df.format(obj);
			} else if (obj instanceof DynamicObjectCollection &&
					property instanceof MulBasedataProp) {
				// For multi-basedata entries, the entry type is searched for an fbasedataid
				// reference. Each referenced basedata object is shown by its number, name or key
				// field, and the results are joined with commas.
				Optional<IDataEntityProperty> fbasedataid = ((DynamicObjectCollection) obj).getDynamicObjectType()
						.getProperties()
						.stream()
						.filter(e -> e.getName().equals("fbasedataid"))
						.findFirst();
				if (fbasedataid.isPresent()) {
					return ((DynamicObjectCollection) obj).stream()
							.map(e -> e.getDynamicObject(fbasedataid.get()))
							.map(e -> e.getString(resolveBaseDataEntityType(e.getDynamicObjectType())))
							.collect(Collectors.joining(","));
				} else {
					// Without that reference, the entry's own name or number column is used,
					// whichever comes first among the properties, with fbasedataid_id as the last
					// resort.
					String fieldName = ((DynamicObjectCollection) obj).getDynamicObjectType()
							.getProperties()
							.stream()
							.filter(e -> e.getName().equals("name") || e.getName().equals("number"))
							.map(e -> e.getName())
							.findFirst()
							.orElseGet(() -> "fbasedataid_id");
					return ((DynamicObjectCollection) obj).stream()
							.map(e -> e.getString(fieldName))
							.collect(Collectors.joining(","));
				}
			} else if (obj instanceof String && StringUtils.isNotEmpty(obj.toString())) {
				if (property instanceof ComboProp) {
					// Stored combo values are comma-separated. Names come out in combo item order,
					// not input order: "C,A" with items A and C yields A's name, then C's.
					List<String> vls = Arrays.asList(((String) obj).split(","));
					String displayNames = ((ComboProp) property).getComboItems()
							.stream()
							.filter(e -> vls.contains(e.getValue()))
							.map(e -> e.getName().getLocaleValue())
							.collect(Collectors.joining(","));
					if (StringUtils.isEmpty(displayNames) && null != clientViewProxy) {
						// When no metadata item matches, the client control state "st" is read.
						// Each of its entries is a list of the value and a map from language to
						// display name.
						Map<String, Object> state = clientViewProxy.getControlMetaState(property.getName());
						List<List<?>> comboItems = null != state && !state.isEmpty() ? (List<List<?>>) state.get("st")
								: Collections.emptyList();

						displayNames = comboItems.stream()
								.filter(e -> vls.contains(e.get(0)))
								.map(e -> ((Map<String, String>) e.get(1)).get(Lang.get().toString()))
								.collect(Collectors.joining(","));
					}
					return displayNames;
				}
			} else if (obj instanceof BigDecimal) {
				// Trailing zeros are stripped, but toPlainString avoids exponent form: 2.50 gives
				// "2.5" and 100 gives "100".
				return ((BigDecimal) obj).stripTrailingZeros().toPlainString();
			} else if (obj instanceof DynamicObject &&
					property instanceof BasedataProp) {
				return ((DynamicObject) obj).getString(
						resolveBaseDataEntityType(((DynamicObject) obj).getDynamicObjectType()));
			} else if (obj instanceof ILocaleString) {
				return ((ILocaleString) obj).getLocaleValue();
			}
		} catch (Exception e) {
		}

		// Reached for non-combo strings, empty strings and any other type, and also after a
		// swallowed exception.
		return obj.toString();
	}

	public static boolean isShow(IDataEntityProperty property) {
		// 只支持decimal,boolean,text,date
		if (property instanceof DecimalProp
				|| property instanceof BooleanProp
				|| (property instanceof TextProp && !property.getClass().equals(MuliLangTextProp.class))
				|| (property instanceof DateProp)) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the number property first, then the name property, then the primary key name. A type
	 * that is not a BasedataEntityType yields null.
	 */
	private static String resolveBaseDataEntityType(DynamicObjectType type) {
		String key = null;
		if (type instanceof BasedataEntityType) {
			key = ((BasedataEntityType) type).getNumberProperty();
			if (StringUtils.isEmpty(key)) {
				key = ((BasedataEntityType) type).getNameProperty();
			}
			if (StringUtils.isEmpty(key)) {
				key = ((BasedataEntityType) type).getPrimaryKey().getName();
			}
		}
		return key;
	}

	/**
	 * Only rows with isshow set produce text. The entry's params take priority over defaultparams,
	 * and an empty result gives "". BOOL shows localized yes or no, and DATE uses Date.toString on
	 * the stored milliseconds. JSON has no case body, so it falls out of the switch and returns an
	 * empty string.
	 */
	public static String convertShowParam(DynamicObject row) {
		if (row.getBoolean("isshow")) {
			String param = row.getString("entryentity.params");
			if (StringUtils.isEmpty(param)) {
				param = row.getString("defaultparams");
			}
			if (StringUtils.isNotEmpty(param)) {
				switch (PsDataTypeEnum.getByIndex(row.getInt("type"))) {
					case BOOL:
						return BooleanUtils.toBoolean(param) ?
								ResManager.loadKDString("是", "ParamSettingUtils_4", "epm-epbs-business") :
								ResManager.loadKDString("否", "ParamSettingUtils_5", "epm-epbs-business");
					case INT:
					case TEXT:
					case DECIMAL:
						return param;
					case DATE:
						return new Date(Long.parseLong(param)).toString();
					case JSON:
				}
			}
		}
		return "";
	}

}
