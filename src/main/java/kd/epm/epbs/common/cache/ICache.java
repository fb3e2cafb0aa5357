package kd.epm.epbs.common.cache;

/**
 * A cache of values by key.
 */
public interface ICache<K, V> {
    void put(K key, V value);

    /** The cached value, or null when the key has none. */
    V getIfPresent(K key);

    /**
     * Drops the key's value, so the next getIfPresent returns null.
     */
    void invalidateByKey(K key);
}
