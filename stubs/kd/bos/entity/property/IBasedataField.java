// Stand-in of the host platform's base-data field interface, written for this project.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A field that references an object of another (base-data) entity.
 */
public interface IBasedataField {
    /** The referenced entity. */
    String getBaseEntityId();

    /** The type of the referenced object. */
    DynamicObjectType getComplexType();
}
