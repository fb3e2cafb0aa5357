// Stand-in of the host platform's OLAP command, written for this project: what every command carries, including the
// extension properties the server reads (trace id, audit index and audit server).
package kd.bos.olap.dataSources;

import java.util.Map;

public abstract class CommandInfo {
    private Map<String, String> extProperties;

    /** Null until set. */
    public Map<String, String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(Map<String, String> extProperties) {
        this.extProperties = extProperties;
    }
}
