// Stand-in of the host platform's filter operators, written for this project.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";

    private QCP() {
    }
}
