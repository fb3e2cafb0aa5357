// Stand-in of the host platform's schedule task, written for this project: a task class the job runs; it reports
// progress and custom data to its TaskInfo (kd.bos.schedule.form.JobForm runs it in-process).
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** The state this run reports to. */
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    /** Sets the percent done and its text; the data is not kept. */
    protected void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
    }

    /** Keeps the data as the task's custom data (JSON), replacing what was there. */
    protected void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }

    public boolean isStop() {
        return stopped;
    }

    /** Ends the run as stopped once execute returns. */
    public void stop() {
        stopped = true;
    }
}
