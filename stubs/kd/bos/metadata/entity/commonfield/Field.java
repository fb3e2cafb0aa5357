// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

/**
 * Base of the designer field metadata: a field with an id and a key.
 */
public abstract class Field {
    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
