// Stand-in of the host platform's application cache, written for this project.
package kd.bos.entity.cache;

/**
 * Values an app shares between its requests, by key.
 */
public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
