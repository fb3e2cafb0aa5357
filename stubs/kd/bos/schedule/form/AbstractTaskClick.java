// Stand-in of the host platform's background-task click handler, written for this project: bound to one task of the
// background-task list and the main page it is listed on.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    /** The progress page shown for each task, by task id. */
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;

    /** The platform's part: binds the handler to the clicked task. */
    public void bind(JobFormInfo jobFormInfo, String taskId, IFormView mainView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    /** The task's state now. */
    public TaskInfo queryTask() {
        return JobForm.queryTask(taskId);
    }

    /** The page that started the job, or null when it has been closed. */
    public IFormView getParentView() {
        return mainView.getView(jobFormInfo.getParentPageId());
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    /** True while the progress page last shown for the task is open. */
    public boolean isExistProgressForm() {
        String pageId = PROGRESS_PAGES.get(taskId);
        return pageId != null && mainView.getView(pageId) != null;
    }

    public void setProgressPageId(String pageId) {
        PROGRESS_PAGES.put(taskId, pageId);
    }
}
