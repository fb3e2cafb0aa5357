// Stand-in of the host platform's entity field property, written for this project.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField {
    private String baseEntityId;
    private String displayProp;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The type of the referenced base data, as its schema gives it. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The id property that stores the reference, named after this one plus "_id". */
    public DynamicSimpleProperty createRefIDProp() {
        LongProp id = new LongProp();
        id.setName(getName() + "_id");
        id.setAlias(getAlias());
        return id;
    }
}
