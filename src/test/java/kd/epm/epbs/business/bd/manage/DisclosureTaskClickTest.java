/*
 * Tests what a click on a background task in the main page's task list does. It covers a running
 * task whose starting page is closed between two clicks, and a task that has ended. The task class
 * is passed by name, so it reaches the pages and the click list through static fields.
 */
package kd.epm.epbs.business.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.epm.epbs.business.model.ModelTestData;

class DisclosureTaskClickTest {
    /** The main page listing the background tasks, and the page that starts them. */
    private static FormView main;
    private static FormView starter;
    /**
     * Click results in order: index 0 is from before the starter page closes, index 1 from after.
     */
    private static final List<ClickEventArgs> CLICKS = new ArrayList<>();

    /** A task the user clicks in the background-task list while it runs: with its page open, then closed. */
    public static class ClickedWhileRunningTask extends AbstractTask {
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> params) {
            // The click happens inside execute, so the task still counts as running.
            CLICKS.add(JobForm.click(getTaskId(), main));
            // Closing the starting page between the clicks is what changes the second click's
            // outcome.
            starter.close();
            CLICKS.add(JobForm.click(getTaskId(), main));
        }
    }

    private static FormView page(String formId) {
        return new FormView(formId, UUID.randomUUID().toString(), null);
    }

    @Test
    void aRunningTaskShowsItsProgressUntilItsPageIsClosed() {
        ModelTestData.context(6603L);
        main = page("main");
        starter = page("epbs_basedataobject");
        // Starts the task from the starter page, naming the task class; the clicks happen inside
        // its run.
        ManageHelper.handleDysData(null, starter, "{}", ClickedWhileRunningTask.class.getName(), "clicked", "cb");

        assertFalse(CLICKS.get(0).isClearTask());
        assertEquals(List.of("启动任务的页面已经关闭，不能再打开进度界面。"), main.getNotifications(),
                "the first click opened the progress page, the second found the starting page closed");
        // A running task stays in the list even after its starting page is gone.
        assertFalse(CLICKS.get(1).isClearTask());
    }

    @Test
    void anEndedTaskIsClearedFromTheListWithAMessage() {
        ModelTestData.context(6604L);
        main = page("main");
        Object returned = TaskTestData.start("kd.epm.epbs.business.bd.manage.task.BaseDataDivisionTask", "");
        // The start call returns a map whose "taskinfo" entry holds the task's info as JSON; the
        // click needs its id.
        String taskId = SerializationUtils.fromJsonString((String) ((Map<?, ?>) returned).get("taskinfo"), TaskInfo.class).getId();

        ClickEventArgs click = JobForm.click(taskId, main);
        // Unlike the running task above, an ended one is cleared from the list when clicked.
        assertTrue(click.isClearTask());
        assertEquals(List.of("任务已经结束，可以在此处打开结果查看界面。"), main.getNotifications());
    }
}
