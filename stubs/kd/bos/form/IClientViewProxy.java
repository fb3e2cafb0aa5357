// Stand-in of the host platform's client view proxy, written for this project.
package kd.bos.form;

import java.util.Map;

/**
 * What the client side of a form holds for its controls.
 */
public interface IClientViewProxy {
    /**
     * The state pushed to the client for the control with this key; empty or null when none.
     */
    Map<String, Object> getControlMetaState(String key);
}
