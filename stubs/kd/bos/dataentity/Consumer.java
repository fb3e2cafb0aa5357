// Stand-in of the host platform's consumer, written for this project.
package kd.bos.dataentity;

/**
 * Takes one value and acts on it.
 */
@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
