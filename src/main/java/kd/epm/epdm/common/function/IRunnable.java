package kd.epm.epdm.common.function;

/**
 * An action with no argument and no result.
 */
@FunctionalInterface
public interface IRunnable {
    /**
     * A lambda target with no argument and no result that declares no checked exceptions.
     */
    void run();
}
