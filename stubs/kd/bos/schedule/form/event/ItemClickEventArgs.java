// Stand-in of the host platform's background-task item click event, written for this project.
package kd.bos.schedule.form.event;

import java.util.EventObject;

/**
 * The user clicked an item of a task's entry in the background-task list.
 */
public class ItemClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ItemClickEventArgs(Object source) {
        super(source);
    }
}
