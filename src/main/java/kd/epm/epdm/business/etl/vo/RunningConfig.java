package kd.epm.epdm.business.etl.vo;

import java.util.List;

/**
 * 运行配置：the task to run and the values of its parameters.
 */
public class RunningConfig {

    /**
     * This is 0 when never set.
     */
    private long taskId;

    /**
     * This may be null when never set. Each entry is matched to the task's parameter rows by
     * number.
     */
    private List<Param> params;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    /**
     * One parameter of the task, matched to the task's parameter rows by number: number, name, type, value and
     * description, as a parameter of the integration request has them.
     */
    public static class Param extends kd.epm.epdm.business.etl.vo.iscx.field.Param {
    }
}
