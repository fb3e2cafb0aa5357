// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * Base data field: refers to records of the base entity named by its number.
 */
public class BasedataField extends Field {
    private String baseEntityNumber;

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }
}
