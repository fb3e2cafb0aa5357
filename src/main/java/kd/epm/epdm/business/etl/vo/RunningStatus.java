/*
 * Carries the outcome of an ETL status change: a numeric code, a message and the resulting status
 * enum. Instances come only from the static build methods, which pick a default message by code.
 * The three-argument build then overwrites that message with the caller's text, and setMessage
 * returns this so it can be chained.
 */
package kd.epm.epdm.business.etl.vo;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * 运行状态
 */
public class RunningStatus {

    public static final int SUCCESS = 200;

    private final ETLStatusEnum etlStatusEnum;

    /**
     * The 500 code and "Unknown Error" message remain only when build gets a code its switch does
     * not list.
     */
    private int code = 500;

    private String message = "Unknown Error";

    private RunningStatus(ETLStatusEnum etlStatusEnum) {
        this.etlStatusEnum = etlStatusEnum;
    }

    public static RunningStatus build(int code, ETLStatusEnum etlStatusEnum, String msg) {
        return build(code, etlStatusEnum).setMessage(msg);
    }

    /**
     * Codes 200, 300 and 400 keep the given status and code. Any other code falls to the default
     * branch, which drops the status and never stores the code, so build(404, s) yields a null
     * status, code 500 and "Unknown Error".
     */
    public static RunningStatus build(int code, ETLStatusEnum etlStatusEnum) {
        RunningStatus runningStatus;
        switch (code) {
            case 200:
                runningStatus = new RunningStatus(etlStatusEnum);
                runningStatus.setCode(code);
                runningStatus.setMessage(ResManager.loadKDString("修改成功。", "RunningStatus_1", "epm-epbs-business", new Object[0]));
                return runningStatus;
            case 300:
                runningStatus = new RunningStatus(etlStatusEnum);
                runningStatus.setCode(code);
                runningStatus.setMessage(ResManager.loadKDString("操作成功，状态修改前后一样。", "RunningStatus_2", "epm-epbs-business", new Object[0]));
                return runningStatus;
            case 400:
                runningStatus = new RunningStatus(etlStatusEnum);
                runningStatus.setCode(code);
                runningStatus.setMessage(ResManager.loadKDString("不允许修改。", "RunningStatus_3", "epm-epbs-business", new Object[0]));
                return runningStatus;
            default:
                runningStatus = new RunningStatus(null);
                return runningStatus;
        }
    }

    public ETLStatusEnum getEtlStatus() {
        return etlStatusEnum;
    }

    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }
    public RunningStatus setMessage(String message) {
        this.message = message;
        return this;
    }

}
