// Stand-in of the host platform's close call-back, written for this project.
package kd.bos.form;

import java.io.Serializable;

/**
 * Whom a form tells, under which action id, that it has been closed.
 */
public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
