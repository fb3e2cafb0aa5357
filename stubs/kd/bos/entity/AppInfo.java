// Stand-in of the host platform's app information, written for this project.
package kd.bos.entity;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The app's id, as getId. */
    public String getAppId() {
        return id;
    }
}
