// Stand-in of the host platform's closed call-back event, written for this project.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A form opened with a close call-back has closed: the call-back's action id and the data the form returned.
 */
public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
