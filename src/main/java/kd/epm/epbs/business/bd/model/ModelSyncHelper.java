/*
 * Static entry point for model synchronization: each public method passes its arguments unchanged
 * to one shared ModelSyncService instance, which the static initializer creates once as a
 * ModelSyncBaseImpl. Saving, batch updating, batch deleting and removing per-application model
 * references all go through getService(), so changing the instance there changes every call path
 * at once.
 */
package kd.epm.epbs.business.bd.model;

import java.util.Collection;
import java.util.Map;

import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.VersionUtil;

/**
 * 体系同步统一调用入口
 * 1. 体系的新增、修改、删除
 */
@ApiTest(value = "体系同步接口", feature = ApiTestFeatureEnum.MODEL_SYNC)
public class ModelSyncHelper {


	/**
	 * Shared by all callers on every thread; assigned only in the static block below and never
	 * reassigned.
	 */
	private static ModelSyncService modelSyncService;
	static {
		VersionUtil.getVersionNum(VersionUtil.getBosVersion());
		modelSyncService = new ModelSyncBaseImpl();
	}

	private static ModelSyncService getService() {
			return modelSyncService;
	}


	@ApiTestMethod(value = "应用体系同步接口（新增、修改）", test = false)
	public static void saveEpbsModel(@ApiTestParam("体系ID") Long modelId,@ApiTestParam("报表类型") String reportType) {
		getService().saveEpbsModelByReportType(modelId,reportType);
	}

	@ApiTestMethod(value = "应用体系同步接口（新增、修改）", test = false)
	public static void saveEpbsModel(@ApiTestParam("体系ID") Long modelId, @ApiTestParam("应用类型") AppTypeEnum appType) {
		// Single-app overload: the given app is both the source app and the only target, so
		// appType X becomes saveEpbsModel(id, X, [X]).
		getService().saveEpbsModel(modelId,appType,new AppTypeEnum[]{appType});
	}

	@ApiTestMethod(value = "应用体系同步接口（新增、修改）", test = false)
	public static void saveEpbsModel(
			@ApiTestParam("体系ID") Long modelId,
			@ApiTestParam("源体系应用") AppTypeEnum srcAppType,
			@ApiTestParam("应用类型") AppTypeEnum[] appTypes) {
		getService().saveEpbsModel(modelId,srcAppType,appTypes);
	}


	@ApiTestMethod(value = "应用体系批量更新接口（更新已存在的体系）", test = false)
	public static void updateEpbsModel(@ApiTestParam("体系ID集合") Collection<Long> modelIds) {
		getService().updateEpbsModel(modelIds);
	}


	@ApiTestMethod(value = "应用体系批量删除接口", test = false)
	public static void deleteEpbsModel(@ApiTestParam("体系ID集合") Collection<Long> modelIds) {
		getService().deleteEpbsModel(modelIds);
	}

	@ApiTestMethod(value = "应用引用体系移除接口(披露绩效)", test = false)
	public static void removeEpbsModel2Appnum(@ApiTestParam("体系ID集合") Map<Long, Collection<AppTypeEnum>> appNum2ModelsMap) {
		getService().removeEpbsModel2Appnum(appNum2ModelsMap);
	}


}
