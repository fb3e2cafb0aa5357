package kd.epm.epbs.common.model.bean.relation;

/**
 * What a relation (a field of a relation model, epbs_relationmodelentity.type) takes its values from.
 */
public enum RelationTypeEnum {
    /** Members of a dimension of the model. */
    DIMLIB("1"),
    /** Values of a field of another business model. */
    MODEL("2"),
    /** Plain values of the relation's own data type. */
    NOTHING("4");

    /**
     * Codes are matched as exact strings.
     */
    private final String type;

    RelationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The kind stored as the type; null for an unknown one. */
    public static RelationTypeEnum getByType(String type) {
        for (RelationTypeEnum e : values()) {
            // The constant's code is the receiver, so a null type finds nothing and returns null
            // without throwing.
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
