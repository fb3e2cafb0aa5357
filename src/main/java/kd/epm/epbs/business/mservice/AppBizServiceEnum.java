/*
 * Names business operations that other applications expose, each carrying a multilingual
 * description plus the service, method and application used to reach it. All four constants use
 * the one-argument constructor, so each shares the service
 * EpbsBizCommonMsService.BizCommonMsService, the method 'bizCommonMethod' and a null appType.
 * AppBizServiceHelper.invokeBizServiceExt uses the constant's name as the method instead.
 */
package kd.epm.epbs.business.mservice;

import java.util.Objects;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * @description 调用其他应用某个实现接口类的方法
 */
public enum AppBizServiceEnum {
    QueryModelPerm(new MultiLangEnumBridge("查询体系功能权限", "AppBizServiceEnum_1", "epm-epbs-business")),


    assignModelAdmin(new MultiLangEnumBridge("体系管理员授权", "AppBizServiceEnum_2", "epm-epbs-business")),

    syncConfigProp(new MultiLangEnumBridge("配置属性同步", "AppBizServiceEnum_3", "epm-epbs-business")),

    queryPermItems(new MultiLangEnumBridge("提取权限项数据", "AppBizServiceEnum_4", "epm-epbs-business"));

    private String serviceName;
    private String methodName;
    private AppTypeEnum appType;

    private MultiLangEnumBridge desc;

    AppBizServiceEnum(MultiLangEnumBridge desc) {
        // Delegates with appType left null and the shared common service and method.
        this(desc, null, EpbsBizCommonMsService.BizCommonMsService, "bizCommonMethod");
    }

    AppBizServiceEnum(MultiLangEnumBridge desc, AppTypeEnum appType, String serviceName, String methodName) {
        this.desc = desc;
        this.appType = appType;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /**
     * Scans all constants, comparing exact, case-sensitive names, and returns null for an unknown
     * or null name where valueOf would throw; e.g. 'syncConfigProp' matches but 'SyncConfigProp'
     * gives null.
     */
    public static AppBizServiceEnum getByName(String name) {
        AppBizServiceEnum result = null;
        for (AppBizServiceEnum v : values()) {
            if (Objects.equals(name, v.name())) {
                result = v;
            }
        }
        return result;
    }
}
