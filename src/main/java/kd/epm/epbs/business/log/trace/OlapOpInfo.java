/*
 * Mutable holder for the operation type, operation target type and target record number that trace
 * logging attaches to a request; OlapTraceServiceHelper fills it piecewise and OlapTraceLogCache
 * copies its codes into the saved log.
 */
package kd.epm.epbs.business.log.trace;

import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

public class OlapOpInfo {

    /**
     * Leaves all three fields null, which the merge in OlapTraceServiceHelper treats as not yet
     * supplied.
     */
    public OlapOpInfo(){}
    public OlapOpInfo(IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        this.opType = opType;
        this.opTarget = opTarget;
        this.opTargetNum = opTargetNum;
    }
    /**
     * 操作类型
     */
    private IOlapOpType opType;

    /**
     * 操作对象类型
     */
    private IOlapOpTarget opTarget;

    /**
     * 操作对象编号
     */
    private String opTargetNum;

    public IOlapOpType getOpType() {
        return opType;
    }

    public void setOpType(IOlapOpType opType) {
        this.opType = opType;
    }

    public IOlapOpTarget getOpTarget() {
        return opTarget;
    }

    public void setOpTarget(IOlapOpTarget opTarget) {
        this.opTarget = opTarget;
    }

    public String getOpTargetNum() {
        return opTargetNum;
    }

    public void setOpTargetNum(String opTargetNum) {
        this.opTargetNum = opTargetNum;
    }
}
