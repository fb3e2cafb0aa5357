// Stand-in of the host platform's SQL parameter, written for this project.
package kd.bos.dataentity;

/**
 * A value bound to a "?" of a statement, in order; the name and the java.sql.Types type are the driver's concern.
 */
public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
