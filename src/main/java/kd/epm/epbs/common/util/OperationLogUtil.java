package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;

/**
 * Writes business operation log entries through the platform log service.
 */
public final class OperationLogUtil {
    private OperationLogUtil() {
    }

    /** The text describing a logged operation: its description, or its name when it has none. */
    public static String getOpDescription(AppLogInfo log) {
        String desc = log.getOpDescription();
        // An empty description counts as none, the same as null.
        return desc == null || desc.isEmpty() ? log.getOpName() : desc;
    }

    /** Logs an operation done on a form of the app by the current user: the operation's name and the description. */
    public static void writeLog(String appNum, String formId, OperationTypeEnum opType, MultiLangEnumBridge opDesc) {
        // A model id of 0 means no model, so the description is logged unchanged.
        writeLog(appNum, formId, opType, opDesc, 0L);
    }

    /**
     * Logs an operation done on a form of the app by the current user, on the model with the id (0: none): the
     * operation's name and the description, which names the model when there is one.
     */
    public static void writeLog(String appId, String formId, IOperationTypeInfo opType, MultiLangEnumBridge opDesc, long modelId) {
        AppLogInfo log = new AppLogInfo();
        log.setUserID(RequestContext.getOrCreate().getCurrUserId());
        log.setOpTime(TimeServiceHelper.now());
        log.setBizAppID(appId);
        log.setBizObjID(formId);
        log.setOpName(opType.getName().loadKDString());
        // With model 42 and the description "Save", the log reads "Save (42)". Only the id 0
        // leaves the description bare.
        log.setOpDescription(modelId == 0 ? opDesc.loadKDString() : opDesc.loadKDString() + " (" + modelId + ")");
        LogServiceHelper.addLog(log);
    }

    /**
     * Logs an operation done on a form of this module (app EPBS) by the current user: the
     * operation's name and the description, both in the current language.
     */
    public static void writeLog(String formId, OperationTypeInfo opType, MultiLangEnumBridge opDesc) {
        // The app is always EPBS and there is no model.
        writeLog(AppTypeEnum.EPBS.getAppNum(), formId, opType, opDesc, 0L);
    }
}
