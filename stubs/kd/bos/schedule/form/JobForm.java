// Stand-in of the host platform's job form, written for this project: runs a job's task class in-process, keeps
// each task's state by task id, and hands a click on a task in the background-task list to the job's click class.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class JobForm {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, JobFormInfo> FORMS = new ConcurrentHashMap<>();

    private JobForm() {
    }

    /**
     * Runs the job's task now, in this thread and request context. When it has ended (COMPLETED, STOPPED when it
     * stopped itself, FAILED when it threw) the plug-in of the close call-back gets {"taskinfo": the task's state
     * as JSON}.
     */
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(job.getId());
        TASKS.put(task.getId(), task);
        FORMS.put(task.getId(), info);
        AbstractTask runner = newInstance(job.getTaskClassname());
        runner.setTaskInfo(task);
        try {
            runner.execute(RequestContext.get(), job.getParams());
            task.setStatus(runner.isStop() ? "STOPPED" : "COMPLETED");
        } catch (RuntimeException e) {
            task.setStatus("FAILED");
            task.setDesc(e.getMessage());
        }
        CloseCallBack callBack = info.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof IFormPlugin) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(task));
            ((IFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }

    /** The task's state now, or null for an unknown id. */
    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    /** The user clicks the task in the background-task list of the main page; the job's click class handles it. */
    public static ClickEventArgs click(String taskId, IFormView mainView) {
        JobFormInfo info = FORMS.get(taskId);
        AbstractTaskClick handler = newInstance(info.getClickClassName());
        handler.bind(info, taskId, mainView);
        ClickEventArgs e = new ClickEventArgs(handler);
        handler.click(e);
        return e;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className, e);
        }
    }
}
