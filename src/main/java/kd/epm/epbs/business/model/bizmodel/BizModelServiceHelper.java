/*
 * Static helpers for business-model forms and services. They keep a dimension priority order in
 * both a form field and the page cache: setPriorityValue writes it and setPriorityText reads it
 * back for display. They also switch the enable flag of a saved record and drop or probe OLAP
 * cubes. Most of them check whether adding a dimension or dimension type to a multidimensional
 * model clashes with other models of the same business domain by type, view or relation number.
 * Reference lookups are cached per thread through ThreadCache, so repeated checks in one request
 * reuse one query per key.
 */
package kd.epm.epbs.business.model.bizmodel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlEnableRefHelper;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefParam;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefResult;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 业务模型 服务类
 */
public class BizModelServiceHelper {

	/**
	 * 维度优先级值
	 */
	public static final String PRIORITY_CACHE = "priority_cache";

	/**
	 * Page cache key whose value setStatus parses as the record id when the form was opened in
	 * ADDNEW status.
	 */
	public static final String ID_CACHE = "id_cache";

	/**
	 * Prefix for getDimRef's ThreadCache key, built as appId + "_" + prefix + domain id; appId
	 * "fi" and id 100 give "fi_dim&100".
	 */
	protected static final String DIM_CACHE_PREFIX = "dim&";

	/**
	 * Prefix for getDimTypeRef's ThreadCache key, built the same way as the dim prefix but kept
	 * separate so the two groupings never share an entry.
	 */
	protected static final String DIMTYPE_CACHE_PREFIX = "dimtype&";

	/**
	 * Entity and Custom types: checkDimTypeData returns "" for them, and queryDimTypeByRemoveList
	 * leaves them out of its query and then always appends them.
	 */
	public static final List<String> excludeDimList =
			Arrays.asList(DimTypeEnum.Entity.getValue(), DimTypeEnum.Custom.getValue());

	/**
	 * Version and Custom types: the only types checkExistCubeTypeList accepts without a message
	 * and the only ones setDimAndMember gives a default member.
	 */
	public static final List<String> existCubeTypeList =
			Arrays.asList(DimTypeEnum.Version.getValue(), DimTypeEnum.Custom.getValue());

	public static final List<String> defaultDimainDimList =
			Arrays.asList(DimTypeEnum.Entity.getValue(), DimTypeEnum.Year.getValue(), DimTypeEnum.Period.getValue());

	/**
	 * Reads comma-separated dimension ids from the field named by value and keeps only those still
	 * present as rows of dimlist. It writes the surviving ids back to the field and stores their
	 * row data in PRIORITY_CACHE. An empty field clears both the field and the cache.
	 */
	public static void setPriorityValue(AbstractFormPlugin plugin, String value) {
		// 维度值
		Object priorityvalue = plugin.getView().getModel().getValue(value);
		// 获取维度列表中的维度编码
		if (!ObjectUtils.isEmpty(priorityvalue)) {
			// Field order is the priority order; the LinkedHashSet keeps it and drops repeats, so
			// "3,1,3" becomes [3, 1].
			Set<String> cacheStrSet = new LinkedHashSet<>();
			if (StringUtils.isNotEmpty(priorityvalue.toString()))
				cacheStrSet = new LinkedHashSet<>(
						Arrays.asList(priorityvalue.toString().split(",")));

			// 维度分录
			DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity("dimlist");

			// 新增的所有维度内容
			LinkedHashMap<String, List<String>> newSelectDatas = new LinkedHashMap<>();
			int i = 0;
			// Each row maps its id to [id, name, row index as text, null, "1"]; setPriorityText
			// shows element 1, the name. The second row gets "1" as its index.
			for (DynamicObject dim : entryEntity) {
				newSelectDatas.put(IDUtils.toString(dim.get("id")),
						Arrays.asList(IDUtils.toString(dim.get("id")), dim.get("dimname_l").toString(), i + "", null, "1"));
				i++;
			}

			// 判断是否有传入缓存
			if (cacheStrSet.size() > 0) {
				if (cacheStrSet.size() > 0) {
					LinkedHashMap<String, List<String>> result =
							Maps.newLinkedHashMapWithExpectedSize(cacheStrSet.size());

					// Ids no longer in dimlist are dropped, keeping field order: field "7,3" with
					// rows 3 and 5 yields only {3}.
					cacheStrSet.stream().forEach(c -> {
						List<String> list1 = newSelectDatas.get(c);
						if (list1 != null && list1.size() > 0) {
							result.put(c, newSelectDatas.get(c));
						}
					});

					// Encoding is JSON, then GZIP, then Base64 serialization; setPriorityText must
					// undo the steps in reverse.
					String resultData =
							SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(result)));
					// Only the surviving ids are written back, so the field and the cached map
					// list the same ids in the same order.
					plugin.getView().getModel().setValue(value, String.join(",", result.keySet()));
					plugin.getPageCache().put(PRIORITY_CACHE, resultData);
				}
			} else {
				// Clearing the cache as well keeps setPriorityText from showing names of an
				// earlier selection.
				plugin.getView().getModel().setValue(value, "");
				plugin.getPageCache().put(PRIORITY_CACHE, "");
			}
		} else {
			plugin.getView().getModel().setValue(value, "");
			plugin.getPageCache().put(PRIORITY_CACHE, "");
		}
	}

	/**
	 * 设置优先级显示
	 *
	 * @param needNumber 是否需要加序号显示
	 */
	public static void setPriorityText(AbstractFormPlugin plugin, String name, boolean needNumber) {
		// 获取缓存数据
		String _cacheStr = plugin.getPageCache().get(PRIORITY_CACHE);
		// Undoes setPriorityValue's encoding. Base64 deserialization gives the compressed bytes,
		// which are uncompressed to JSON and parsed into a LinkedHashMap so the stored order is
		// kept. A missing or empty cache gives an empty map.
		LinkedHashMap<String, List<String>> selectDatas;
		if (StringUtils.isNotEmpty(_cacheStr)) {
			_cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
			selectDatas = (LinkedHashMap<String, List<String>>) JSON.parseObject(_cacheStr, LinkedHashMap.class);
		} else {
			selectDatas = new LinkedHashMap<>();
		}

		StringBuilder builder = new StringBuilder();
		// Builds "1:A;2:B" with needNumber, else "A;B". The separator is added only while i is
		// below the size: with two entries, i=1 appends ";" and i=2 does not.
		if (selectDatas.size() > 0) {
			int i = 1;
			Iterator<Map.Entry<String, List<String>>> iterator = selectDatas.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<String>> entry = iterator.next();
				List<String> list = entry.getValue();
				if (needNumber) {
					builder.append(i).append(":").append(list.get(1));
				} else {
					builder.append(list.get(1));
				}
				if (i < selectDatas.size()) {
					builder.append(";");
				}
				i++;
			}
		}
		// An empty cache writes an empty string into the field.
		plugin.getView().getModel().setValue(name, builder.toString());
	}

	/**
	 * Resolves the record id and then sets enable to "1" or "0", saves and shows a success tip. In
	 * ADDNEW status the id comes from ID_CACHE, and a blank value shows a tip and returns "".
	 * Otherwise the id comes from the custom parameter "id". Returns the stored enable value, or
	 * "" when no record is loaded.
	 */
	public static String setStatus(boolean status, AbstractFormPlugin plugin, String bizModeEntity) {
		Long soucreId = 0L;
		OperationStatus statusData = plugin.getView().getFormShowParameter().getStatus();
		String id = plugin.getPageCache().get(ID_CACHE);
		if (statusData.equals(OperationStatus.ADDNEW)) {
			if (StringUtils.isBlank(id)) {
				plugin.getView().showTipNotification(ResManager.loadKDString("请先保存数据后再进行操作。", "BizModelServiceHelper_1", "epm-epbs-business", new Object[0]));

				return "";
			}
			soucreId = Long.parseLong(id);
		} else {
			Object customId = plugin.getView().getFormShowParameter().getCustomParam("id");
			soucreId = Long.parseLong(customId.toString());
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(soucreId, bizModeEntity);
		String enable = "";
		if (dynamicObject != null) {
			dynamicObject.set("enable", status ? "1" : "0");
			// A failed save propagates its exception, so no success tip is shown and nothing is
			// returned.
			try {
				SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			} catch (Exception e) {
				throw e;
			}
			if (status) {
				plugin.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BizModelServiceHelper_2", "epm-epbs-business", new Object[0]));
			} else {
				plugin.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BizModelServiceHelper_3", "epm-epbs-business", new Object[0]));
			}
			enable = dynamicObject.getString("enable");
		}
		return enable;
	}

	/**
	 * For each record, drops the cube named by its cubenumber in the given model; the existence
	 * check avoids dropping a cube that is absent.
	 */
	public static void clearCubes(DynamicObject[] numbers, Long modelId) {
		for (DynamicObject obj : numbers) {
			String cubeName = obj.getString("cubenumber");
			// 如果已有该cube,先删cube
			if (OlapServiceHelper.isExistCube(cubeName, modelId)) {
				OlapServiceHelper.dropCubeSchemes(cubeName, modelId);
			}
		}
	}


	// 当前维度被别的业务模型多维引用
	public static Map<String, List<DynamicObject>> getDimRef(long id, String appId, String refEntity) {
		// The id argument is matched against bizmodel.businessdomainid. Reference rows, ordered by
		// dseq, are grouped by dimension id as a string. The map is kept in ThreadCache, so later
		// calls in the same thread with the same app and id get it without a new query.
		return (Map<String, List<DynamicObject>>) ThreadCache.get(
				appId + "_" + BizModelServiceHelper.DIM_CACHE_PREFIX + id, () -> {
					Map<String, List<DynamicObject>> result = new HashMap<>(16);

					DynamicObject[] refObjs = BusinessDataServiceHelper.load(refEntity,
							"dimension,bizmodel,dimviews.view",
							new QFilter("bizmodel.businessdomainid", "=", id).toArray(),
							"dseq");
					result = Arrays.stream(refObjs)
							.collect(Collectors.groupingBy(k -> k.getString("dimension.id"), Collectors.toList()));

					return result;
				});
	}

	// 当前维度类型被别的业务模型多维引用
	public static Map<String, List<DynamicObject>> getDimTypeRef(long id, String appId, String refEntity, long modelId) {
		// Same query as getDimRef but limited to rows with sourcedim 0. Rows are first grouped by
		// dimension, then regrouped by each dimension's type from the model cache. Dimensions 11
		// and 12 of type Version end up as {Version: rows of 11 + rows of 12}.
		return (Map<String, List<DynamicObject>>) ThreadCache.get(
				appId + "_" + BizModelServiceHelper.DIMTYPE_CACHE_PREFIX + id, () -> {
					Map<String, List<DynamicObject>> result = new HashMap<>(16);

					Map<Object, List<DynamicObject>> groupMap =
							Arrays.stream(BusinessDataServiceHelper.load(refEntity, "dimension,bizmodel,dimviews.view",
											new QFilter("bizmodel.businessdomainid", "=", id).and("sourcedim",
													"=", 0L).toArray(),
									"dseq"))
									.collect(Collectors.groupingBy(k -> k.get("dimension.id"), Collectors.toList()));

					EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

					if (groupMap.size() > 0) {
						for (Map.Entry<Object, List<DynamicObject>> entry : groupMap.entrySet()) {

							DimTypeBean dimType =
									modelCache.getDimTypeByDimensionId(Long.parseLong(entry.getKey().toString()));
							String type = dimType.getType();

							// Lists are merged so several dimensions of one type accumulate under
							// that type.
							List<DynamicObject> dynamicObjects = result.get(type);
							if (dynamicObjects == null) {
								dynamicObjects = new ArrayList<>(16);
							}
							dynamicObjects.addAll(entry.getValue());
							result.put(type, dynamicObjects);
						}
					}

					return result;
				});
	}

	/**
	 * 校验同一业务域下的多维模型是否已以不同视图引用当前维度
	 */
	public static String checkMuitlBizModelData(Long businessdomainid, long modelId, String dimId,
												Set<String> viewSet, String refEntity) {
		// Returns "" when the domain id is 0, nothing in the domain is referenced, or dimId itself
		// is not referenced. Otherwise checkDimView compares viewSet with the views each
		// referencing model uses for that dimension.
		String str = "";
		String srcAppNum = ModelCacheHelper.getModel(modelId).getSrcAppNum();
		if (businessdomainid != 0L) {
			Map<String, List<DynamicObject>> dimRef = BizModelServiceHelper.getDimRef(businessdomainid, srcAppNum, refEntity);

			if (dimRef.size() > 0) {
				EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
				DimTypeBean dimType =
						modelCache.getDimTypeByDimensionId(Long.parseLong(dimId));

				String type = dimType.getType();
				List<DynamicObject> dynamicObjects = dimRef.get(dimId);
				if (dynamicObjects == null || dynamicObjects.size() == 0)
					return "";
				String returnStr = BizModelServiceHelper.checkDimView(viewSet, dynamicObjects, type);
				if (!StringUtils.isBlank(returnStr))
					return returnStr;
			}
		}
		return str;
	}

	/**
	 * Returns the enabled ("1") dimension types of the model's source app, minus removieList, with
	 * Entity and Custom appended last regardless of removieList. Types [Account, Version, Year]
	 * with removieList [Year] give [Account, Version, Entity, Custom]. A modelId of 0 gives an
	 * empty list.
	 */
	public static List<String> queryDimTypeByRemoveList(long modelId, List<String> removieList) {
		List<String> reslist = Lists.newArrayListWithExpectedSize(16);

		if (modelId != 0) {
			String srcAppNum = ModelCacheHelper.getModel(modelId).getSrcAppNum();
			QFilter qFilter2 = new QFilter("appnumber", "=", srcAppNum);
			qFilter2 = qFilter2.and("status", "=", "1");
			qFilter2 = qFilter2.and("type", "not in", BizModelServiceHelper.excludeDimList);

			List<String> allList = QueryServiceHelper.query("epbs_dimtype", "id,type",
							qFilter2.toArray())
					.stream().map(c -> c.getString("type")).collect(Collectors.toList());
			// 可包含的
			reslist.addAll(allList);

			reslist.removeAll(removieList);

			reslist.addAll(excludeDimList);
		}

		return reslist;
	}

	/**
	 * Allows at most one dimension per type in the referencing models of the domain. Adding the
	 * same dimension again only has its views checked; adding a different dimension of an already
	 * present type returns an error. Entity and Custom types and domain 0 return "".
	 */
	public static String checkDimTypeData(Long businessdomainid, long modelId, String dimId,
										  Set viewSet, String refEntity) {
		String str = "";

		// 多维引用校验
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
		DimTypeBean dimType =
				modelCache.getDimTypeByDimensionId(Long.parseLong(dimId));

		String type = dimType.getType();
		// 检查有没有 不参与启用检测的类型
		if (excludeDimList.contains(type))
			return "";

		String srcAppNum = ModelCacheHelper.getModel(modelId).getSrcAppNum();
		if (businessdomainid != 0L) {
			Map<String, List<DynamicObject>> dimTypeRef =
					BizModelServiceHelper.getDimTypeRef(businessdomainid, srcAppNum, refEntity, modelId);
			if (dimTypeRef.size() > 0) {
				String dimtypeName = dimType.getNameString();
				List<DynamicObject> dynamicObjects = dimTypeRef.get(type);
				if (dynamicObjects == null || dynamicObjects.size() == 0)
					return "";
				// 按照维度分组
				Map<String, List<DynamicObject>> collect =
						dynamicObjects.stream().collect(Collectors.groupingBy(k -> k.getString("dimension.id"),
								Collectors.toList()));
				boolean flag = true;

				// flag turns false only when the single dimension of this type already referenced
				// is dimId itself. Keys {"11"} with dimId "11" lead to a view check. Keys
				// {"11","12"} with dimId "11" return an error naming dimension 12.
				if (collect.size() == 1) {
					Set<String> keySet = collect.keySet();
					List<String> list = keySet.stream().filter(c -> dimId.equals(c)).collect(Collectors.toList());
					if (list.size() > 0) {
						flag = false;
					}
				}

				// !flag is only possible when collect has exactly one key, so this branch is the
				// "same dimension" case.
				if (collect.size() <= 1 && !flag) {
					String returnStr = BizModelServiceHelper.checkDimView(viewSet, dynamicObjects, type);
					if (!StringUtils.isBlank(returnStr))
						return returnStr;
				} else {
					// The message is built from the first non-null row of the first other
					// dimension met; groupingBy gives a HashMap, so which model is named depends
					// on map order.
					for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
						String key = entry.getKey();

						if (key.equals(dimId)) {
							continue;
						}
						List<DynamicObject> value = entry.getValue();

						if (value.size() > 0) {
							for (int s = 0; s < value.size(); s++) {
								DynamicObject bizModelData = value.get(s);
								if (bizModelData != null) {
									String name = bizModelData.getString("bizmodel.name");
									String dimName = bizModelData.getString("dimension.name");
									str = String.format(ResManager.loadKDString(
													"多维模型“%1$s”已经存在%2$s类型维度“%3$s”，同一个多维模型不允许存在多个%4$s类型的维度，增加“%5$s”维度失败。",
													"BizModelServiceHelper_4", "epm-epbs-business", new Object[0]), name,
											dimtypeName,
											dimName,
											dimtypeName,
											dimtypeName);
									return str;
								}
							}
						}
					}
				}
			}
		}
		return str;
	}

	/**
	 * Checks by dimension type id instead of dimension. The type's name and code come from
	 * epbs_dimtype, and "" is returned when the type is not found or is Entity or Custom. Because
	 * no dimension is compared here, any referencing row of this type yields the error.
	 */
	public static String checkDimTypeData(Long businessdomainid, long modelId, String refEntity, long dimTypeId) {
		String str = "";

		String dimtypeName = "";
		String type = "";

		// 多维引用校验
		DynamicObject data = QueryServiceHelper.queryOne("epbs_dimtype", "id,name,type",
				new QFilter[]{new QFilter("id", "=", dimTypeId)});

		if (data == null) {
			return str;
		} else {
			dimtypeName = data.getString("name");
			type = data.getString("type");
		}

		// 检查有没有 不参与启用检测的类型
		if (excludeDimList.contains(type))
			return str;

		String srcAppNum = ModelCacheHelper.getModel(modelId).getSrcAppNum();

		if (businessdomainid != 0L) {
			Map<String, List<DynamicObject>> dimTypeRef =
					BizModelServiceHelper.getDimTypeRef(businessdomainid, srcAppNum, refEntity, modelId);
			if (dimTypeRef.size() > 0) {
				List<DynamicObject> dynamicObjects = dimTypeRef.get(type);
				if (dynamicObjects == null || dynamicObjects.size() == 0)
					return "";
				// 按照维度分组
				Map<String, List<DynamicObject>> collect =
						dynamicObjects.stream().collect(Collectors.groupingBy(k -> k.getString("dimension.id"),
								Collectors.toList()));

				// Returns on the first non-null row found; with the HashMap from groupingBy, the
				// model named is not fixed.
				for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
					List<DynamicObject> value = entry.getValue();
					if (value.size() > 0) {
						for (int s = 0; s < value.size(); s++) {
							DynamicObject bizModelData = value.get(s);
							if (bizModelData != null) {
								String name = bizModelData.getString("bizmodel.name");
								String dimName = bizModelData.getString("dimension.name");
								str = String.format(ResManager.loadKDString(
												"多维模型“%1$s”已经存在%2$s类型维度“%3$s”，同一个多维模型不允许存在多个%4$s类型的维度，增加“%5$s”维度失败。",
												"BizModelServiceHelper_4", "epm-epbs-business", new Object[0]), name,
										dimtypeName,
										dimName,
										dimtypeName,
										dimtypeName);
								return str;
							}
						}
					}
				}
			}
		}
		return str;
	}

	/**
	 * Fails on the first row that uses a view outside viewSet. viewSet {v1} against row views {v1,
	 * v2} fails, while a row with no views passes because an empty set is always contained. flag
	 * stays false, so the test reduces to !contains. The message lists that row's view names
	 * joined by "、".
	 */
	public static String checkDimView(Set viewSet, List<DynamicObject> dynamicObjects, String type) {
		String str = "";
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			for (int i = 0; i < dynamicObjects.size(); i++) {

				DynamicObject dynamicObject = dynamicObjects.get(i);
				Set<String> dimviewsSet =
						dynamicObject.getDynamicObjectCollection("dimviews").stream()
								.map(o -> o.getString("view.id")).collect(Collectors.toSet());
				boolean contains = viewSet.containsAll(dimviewsSet); // viewSet是否包含dimviewsSet 全部
				boolean flag = false;
				if (!DimTypeEnum.Period.getValue().equals(type)) {
				}

				if (!(contains && !flag)) {
					String name = dynamicObject.getString("bizmodel.name");
					String dimName = dynamicObject.getString("dimension.name");
					// 获取已引用视图的名称
					Set<String> dimviewsNameSet =
							dynamicObject.getDynamicObjectCollection("dimviews").stream()
									.map(o -> o.getString("view.name")).collect(Collectors.toSet());
					String viewNameStr = String.join("、", dimviewsNameSet);

					str = String.format(ResManager.loadKDString("多维模型“%1$s”已经存在相同维度不同视图“%2$s”，同一个多维模型不允许存在同一个维度不同视图，增加“%3$s”维度失败。", "BizModelServiceHelper_5", "epm-epbs-business", new Object[0]), name, viewNameStr, dimName);
					return str;
				}
			}
		}
		return str;
	}

	/**
	 * Looks up the dimension's number, then searches refEntity for a row with that number. The
	 * row's business model must be in the domain while the row's own businessdomainid differs. A
	 * match returns a message naming that relation model; a missing dimension or no match returns
	 * "".
	 */
	public static String checkRelationNumber(Long businessdomainid, String refEntity, String dimEntity, long dimId) {
		String str = "";
		// 业务关系
		DynamicObject dimData = QueryServiceHelper.queryOne(dimEntity, "number", new QFilter[]{new QFilter("id", "=", dimId)});
		if (dimData != null) {
			// 编码
			String number = dimData.getString("number");
			DynamicObject data = QueryServiceHelper.queryOne(refEntity, "id,bizmodel.name", new QFilter[]{
					new QFilter("number", "=", number).and(new QFilter("bizmodel.businessdomainid", "=", businessdomainid)).and(new QFilter("businessdomainid", "!=", businessdomainid))});
			if (data != null) {
				String name = data.getString("bizmodel.name");
				str = String.format(ResManager.loadKDString("关系模型“%1$s”已经存在编码为“%2$s”的维度，增加“%3$s”维度失败。", "BizModelServiceHelper_6", "epm-epbs-business", new Object[0]), name, number, number);
				return str;
			}
		}

		return str;
	}


	/**
	 * 编码校验不通过时的提示信息
	 */
	public static String getMessage() {
		// Text shown when checkNumber returns false.
		return ResManager.loadKDString("编码长度应为3到50个字符，仅可包含半角数字、字母、点号和横线。编码不能以点号或横线开头，且点号不能连续。请避免使用保留字段：all、other、none。", "BizModelServiceHelper_7", "epm-epbs-business", new Object[0]);
	}

	/**
	 * The regex needs 3 to 50 letters, digits, "_", "." or "-" and forbids a leading "_". The
	 * extra tests reject a leading "." and any "..", and NumberRuleUtils.checkKeyWords must also
	 * pass. "ab.c" passes; "ab", ".ab" and "a..b" fail.
	 */
	public static boolean checkNumber(String number) {
		String regEx = "^(?!_)[A-Za-z0-9_.-]{3,50}$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(number);
		return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.contains("..") && NumberRuleUtils.checkKeyWords(number);
	}

	// 业务域的编码是否已打cube
	public static boolean isExistCube(Object cubenumber, Long businessdomainid, long modelId, String entryName) {
		// The given cube number is checked first. Then every slice entry (type "1") of the domain
		// is checked, and the method returns on the first cube that exists. The result is true
		// when either the given cubenumber or any slice has a cube.
		boolean existCube = false;
		if (!ObjectUtils.isEmpty(cubenumber)) {
			existCube = OlapServiceHelper.isExistCube(cubenumber.toString(), modelId);
		}

		// With domain id 0, only the given cubenumber decides the result.
		if (businessdomainid != 0L) {
			DynamicObject[] cubenumbers = BusinessDataServiceHelper.load(entryName,
					"cubenumber", new QFilter("businessdomainid", "=", businessdomainid)
							.and("type", "=", "1").toArray());// 切片
			if (cubenumbers != null && cubenumbers.length > 0) {
				for (int i = 0; i < cubenumbers.length; i++) {
					DynamicObject dynamicObject = cubenumbers[i];
					cubenumber = dynamicObject.get("cubenumber");
					// Slices with an empty cubenumber are skipped.
					if (!ObjectUtils.isEmpty(cubenumber)) {
						// When the given cubenumber already had a cube, the first non-empty slice
						// returns true without another OLAP call.
						existCube = existCube || OlapServiceHelper.isExistCube(cubenumber.toString(), modelId);
						if (existCube) {
							return existCube;
						}
					}
				}
			}
		}
		return existCube;
	}


	/**
	 * Resolves a type code from dimTypeId through epbs_dimtype, then from dimId through the model
	 * cache; a non-zero dimId overrides the first. Any resolved type other than Version or Custom
	 * returns the message, so a Year dimension fails. No resolved type returns "".
	 */
	public static String checkExistCubeTypeList(long dimTypeId, long dimId, long modelId) {
		String str = "";
		String dimtype = "";
		if (dimTypeId != 0L) {
			QFilter qFilter = new QFilter("id", "=", dimTypeId);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_dimtype", "type", qFilter.toArray());
			if (dynamicObject != null) {
				dimtype = dynamicObject.getString("type");
			}
		}
		if (dimId != 0L) {
			EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
			DimTypeBean dimType =
					modelCache.getDimTypeByDimensionId(dimId);
			dimtype = dimType.getType();
		}
		if (!"".equals(dimtype) && !BizModelServiceHelper.existCubeTypeList.contains(dimtype)) {
			str = ResManager.loadKDString("多维模型启用后，业务模型和多维模型，只能加自定义维度和版本维度，成员都是默认为“不区分成员”。", "BizModelServiceHelper_8", "epm-epbs-business", new Object[0]);
			return str;
		}
		return str;
	}


	/**
	 * 要设置默认成员的维度类型以及默认成员.
	 * 默认只有自定义 和 版本 维度才进行赋值【不区分成员】
	 *
	 * @param viewId 视图主键
	 */
	public static void setDimAndMember(EpbsModelCache modelCache, Long bizModelId, Long dimId,
									   Long viewId, Long modelId, Map<BaseBean, Tuple<Long, Long>> dimAndMember) {

		// Returns silently when the dimension has no type. For Version or Custom it puts the
		// default member's (member id, view id) under the dimension bean, replacing any earlier
		// entry for an equal key. Nothing is put when there is no default member.
		DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(dimId);

		if (dimTypeBean == null)
			return;

		String dimType = dimTypeBean.getType();

		if (BizModelServiceHelper.existCubeTypeList.contains(dimType)) {

			DimensionBean dimensionBean = modelCache.getDimensionById(dimId);

			MemberBean defaultMember = modelCache.getDefaultMember(bizModelId, dimId, viewId);
			if (defaultMember != null) {
				Tuple<Long, Long> node = Tuple.create(defaultMember.getId(), defaultMember.getViewId());
				dimAndMember.put(dimensionBean, node);
			}
		}
	}


	/**
	 * 执行多维模型的启用逻辑.
	 *
	 * @param modelId    模型主键
	 * @param bizModelId 多维模型主键
	 * @param params     多维模型启用的 实体
	 */
	public static void executeBizModelMuitlEnable(Long modelId, Long bizModelId, BizModelMuitlRefParam params) {
		// A failed result becomes a KDBizException carrying the helper's message, or a generic
		// localized failure text when that message is blank.
		BizModelMuitlRefResult result = BizModelMuitlEnableRefHelper.getInstance(modelId, bizModelId).execute(params);
		if (!result.isResult()) {
			String errorMsg = result.getErrorMsg();
			if (StringUtils.isBlank(errorMsg)) {
				errorMsg = ResManager.loadKDString("启用失败。", "BizModelServiceHelper_9", "epm-epbs-business", new Object[0]);
			}
			throw new KDBizException(errorMsg);
		}
	}

	/**
	 * 为多维模型的启用参数 设置默认视图.
	 */
	public static void creteBizModelMuitlRefParam(EpbsModelCache modelCache, Long id, BizModelMuitlRefParam params) {
		// Maps each dimension of the business model to the first of its view ids, leaving out
		// dimensions without views. params always gets a map, which is empty when the cache or the
		// business model is missing.
		Map<Long, Long> dimIdAndViewIdMap = Maps.newHashMapWithExpectedSize(7);
		if (modelCache != null) {
			BizModelBean bizModelBean = modelCache.getBizModelById(id);
			if (bizModelBean != null) {
				Map<Long, BizModelDimBean> dimMap = bizModelBean.getDimMap();
				if (dimMap.size() > 0) {
					dimMap.forEach((k, v) -> {
						List<Long> viewIds = v.getViewIds();
						if (CollectionUtils.isNotEmpty(viewIds)) {
							dimIdAndViewIdMap.put(k, viewIds.get(0));
						}
					});
				}
			}
		}
		params.setDimIdAndViewIdMap(dimIdAndViewIdMap);
	}

}
