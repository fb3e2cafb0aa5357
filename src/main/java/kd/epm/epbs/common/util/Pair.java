package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * Two values kept together, read through the public fields p1 and p2.
 */
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A Pair serializes only when both values are serializable; otherwise NotSerializableException
     * is thrown.
     */
    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public String toString() {
        // A null value prints as "null", for example "(1, null)".
        return "(" + p1 + ", " + p2 + ")";
    }
}
