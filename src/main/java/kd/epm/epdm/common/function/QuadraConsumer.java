package kd.epm.epdm.common.function;

/**
 * An action on four values.
 */
@FunctionalInterface
public interface QuadraConsumer<A, B, C, D> {
    /**
     * A lambda target for four arguments, like BiConsumer widened; it declares no checked
     * exceptions.
     */
    void accept(A a, B b, C c, D d);
}
