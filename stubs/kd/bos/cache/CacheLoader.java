// Stand-in of the host platform's cache loader, written for this project: makes the value a cache lacks.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}
