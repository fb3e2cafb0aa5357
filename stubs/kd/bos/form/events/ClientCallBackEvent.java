// Stand-in of the host platform's client call-back event, written for this project.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * The client calling the page back under the name the page queued (IFormView.addClientCallBack).
 */
public class ClientCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
