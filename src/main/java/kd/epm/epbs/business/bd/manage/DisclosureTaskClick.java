/*
 * Handles clicks on a scheduled task entry. An ended task clears the entry and shows a notice. A
 * task whose launching page has closed shows another notice. Any other task opens the modal
 * task-progress form on the launching page, passing it the app id, serialized job info and task
 * id.
 */
package kd.epm.epbs.business.bd.manage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料下载任务点击列表，自定义任务进度显示界面
 */
public class DisclosureTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = this.queryTask();
        // 获取打开当前页面的页面视图
        IFormView parentView = this.getParentView();
        //若任务已经结束，则给出提示，关闭存在的框，重新点击后将不会显示过期
        if (taskInfo.isTaskEnd()) {
            // Marks the click event so the task entry is cleared.
            e.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面。", "DisclosureTaskClick_1", "epm-epbs-business"));
        // 若用户已经关闭了打开当前界面的页面视图，则不弹出框
        } else if(parentView == null){
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "DisclosureTaskClick_2", "epm-epbs-business"));
        } else {
            showProgressForm(parentView);
        }
    }


    @Override
    public void itemClick(ItemClickEventArgs e) {
        // Only delegates to the base class.
        super.itemClick(e);
    }

    /**
     * 弹出进度条框
     */
    private void showProgressForm(IFormView view) {

        // Returns without opening a second progress form when one already exists.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if(StringUtils.isNotBlank(getJobFormInfo().getCaption())){
            showParameter.setCaption(getJobFormInfo().getCaption());
        }

        // The progress form receives the job's app id, the job info serialized to JSON and the
        // task id as custom parameters.
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());

        // The job info's close callback is reused for the progress form.
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The form is shown on the parent view, and that view is then sent as a form action
        // through the main view.
        this.getMainView().sendFormAction(view);

        // The page id of the new form is recorded on this handler.
        setProgressPageId(showParameter.getPageId());
    }
}
