// Stand-in of the host platform's filter field, written for this project.
package kd.bos.entity.filter;

/**
 * The field a filter column filters on; for a base-data field, the base data it refers to.
 */
public class FilterField {
    private final String refEntityId;

    public FilterField(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
