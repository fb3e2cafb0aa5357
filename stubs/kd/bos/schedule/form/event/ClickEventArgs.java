// Stand-in of the host platform's background-task click event, written for this project.
package kd.bos.schedule.form.event;

import java.util.EventObject;

/**
 * The user clicked a task in the background-task list; the handler may have the entry cleared.
 */
public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean clearTask;

    public ClickEventArgs(Object source) {
        super(source);
    }

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
