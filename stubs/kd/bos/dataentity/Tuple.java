// Stand-in of the host platform's tuple, written for this project.
package kd.bos.dataentity;

import java.io.Serializable;

/**
 * Two values kept together, read through the public fields item1 and item2.
 */
public class Tuple<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final T1 item1;
    public final T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <T1, T2> Tuple<T1, T2> create(T1 item1, T2 item2) {
        return new Tuple<>(item1, item2);
    }
}
