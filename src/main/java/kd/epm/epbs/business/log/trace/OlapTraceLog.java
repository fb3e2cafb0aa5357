/*
 * Per-request trace entry kept in OlapTraceLogCache, carrying the log's unique id, business
 * extension text, a condensed call stack and an OlapOpInfo. Two separately keyed instances are
 * used per request: one for the id, extension and stack, and another only for its OlapOpInfo.
 */
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;

import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

public class OlapTraceLog implements Serializable {

    private static final long serialVersionUID = -2988171874364485096L;

    private OlapOpInfo olapOpInfo;
    /**
     * 调用堆栈信息
     */
    private String threadTrace;
    /**
     * 日志业务扩展信息
     */
    private String extInfo;
    /**
     * 业务操作日志唯一标识
     */
    private Long uniqueId;

    /**
     * Starts with an empty OlapOpInfo, so getOlapOpInfo is non-null unless setOlapOpInfo later
     * passes null.
     */
    public OlapTraceLog() {
        this.olapOpInfo =new OlapOpInfo();
    }

    public OlapTraceLog(IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        this.olapOpInfo = new OlapOpInfo( opType,  opTarget,  opTargetNum);
    }

    public String getThreadTrace() {
        return threadTrace;
    }

    public void setThreadTrace(String threadTrace) {
        this.threadTrace = threadTrace;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }


    public OlapOpInfo getOlapOpInfo() {
        return olapOpInfo;
    }

    public void setOlapOpInfo(OlapOpInfo olapOpInfo) {
        this.olapOpInfo = olapOpInfo;
    }
}
