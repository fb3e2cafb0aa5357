// Stand-in of the host platform's entity designer metadata, written for this project.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * Design-time metadata of an entity: its fields, in order.
 */
public class EntityMetadata {
    private final List<Field> items = new ArrayList<>();

    public List<Field> getItems() {
        return items;
    }
}
