/*
 * Wraps DispatchServiceHelper calls into other applications, taking the cloud number from the
 * AppTypeEnum and the app id from getAppId. The overloads differ in how service and method are
 * chosen: the fixed common service and method with an EpbsContext, the enum constant's service and
 * method, or the constant's service with its name as the method.
 */
package kd.epm.epbs.business.mservice;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * @description 业务调度
 */
public class AppBizServiceHelper {

	/**
	 * 调用目标应用的通用业务方法
	 *
	 * @param appType
	 * @param context
	 * @param <T>
	 * @return
	 */
	public static <T> EpbsContext<T> invokeBizService(AppTypeEnum appType, EpbsContext<Object> context) {
		EpbsContext<T> result = null;
		try {
			// The context is sent as the single argument to the common method 'bizCommonMethod'.
			result = (EpbsContext<T>) DispatchServiceHelper.invokeBizService(appType.getColudNum(), getAppId(appType),
					EpbsBizCommonMsService.BizCommonMsService, "bizCommonMethod", new Object[]{context});
		} catch (Exception e) {
			// 单元测试不模拟后台服务实现
			if (!DataConnectCacheUtil.isUnittest()) {
				throw e;
			}
		}
		// Null when the call failed while running under unit tests.
		return result;
	}

	/**
	 * 按枚举中确定的应用、服务和方法进行调用
	 *
	 * @param appBizService
	 * @param params
	 * @param <T>
	 * @return
	 */
	public static <T> T invokeBizService(AppBizServiceEnum appBizService, Object... params) {
		//服务和方法都已经确定
		AppTypeEnum appType = appBizService.getAppType();
		// The application comes from the enum constant, which for the declared constants is null.
		return invokeBizService(appType, appBizService, params);
	}

	public static <T> T invokeBizService(AppTypeEnum appType, AppBizServiceEnum appBizService, Object... params) {
		return (T) DispatchServiceHelper.invokeBizService(appType.getColudNum(),
				getAppId(appType),
				appBizService.getServiceName(),
				appBizService.getMethodName(),
				params);
	}

	public static <T> EpbsOperationResult<T> invokeBizServiceExt(AppTypeEnum appType, AppBizServiceEnum appBizService, Object... params) {
		// Uses appBizService.name() as the remote method, not getMethodName(); e.g. queryPermItems
		// calls a method named 'queryPermItems'.
		return (EpbsOperationResult<T>)DispatchServiceHelper.invokeBizService(appType.getColudNum(), getAppId(appType), appBizService.getServiceName(), appBizService.name(), params);
	}

	/**
	 * EB类应用统一使用EB的appId
	 *
	 * @return
	 */
	public static String getAppId(AppTypeEnum appType) {
		// Every application that isEbApp accepts by its number is routed to EB's app id instead of
		// its own.
		if (AppTypeEnum.isEbApp(appType.getAppNum())) {
			return AppTypeEnum.EB.getAppId();
		}
		return appType.getAppId();
	}

}
