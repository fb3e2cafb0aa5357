// Stand-in of the host platform's page cache, written for this project.
package kd.bos.form;

/**
 * Text values kept for one open page, by key.
 */
public interface IPageCache {
    /** The value under the key, or null. */
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
