// Stand-in of the host platform's form plug-in, written for this project.
package kd.bos.form.plugin;

import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Code a form runs on its events; a plug-in handles the events it overrides.
 */
public interface IFormPlugin {
    /** The client calls the page back under a name the page queued. */
    default void clientCallBack(ClientCallBackEvent e) {
    }

    /** A form (or job) opened with a close call-back to this plug-in has closed. */
    default void closedCallBack(ClosedCallBackEvent e) {
    }
}
