// Stand-in of the host platform's multilingual text collection property, written for this project.
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * The collection an entity keeps its multilingual texts in, one row per language.
 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {
    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
