// Stand-in of the host platform's key/value pair, written for this project: a bean, so JSON arrays of
// {"key": ..., "value": ...} read into it.
package kd.bos.util;

public class Pair<K, V> {
    private K key;
    private V value;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
