// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * Base of the designer field metadata: a field with an id and a key.
 */
public abstract class Field {
    private String id;
    private String key;
    private EntityMetadata entityMetadata;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The entity metadata the field belongs to, or null. */
    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** A new edit that shows the field at run time. */
    public FieldEdit createEdit() {
        return new FieldEdit();
    }
}
