// Stand-in of the host platform's OLAP member storage types, written for this project: a stored member holds its
// own cells; a dynamically calculated one is worked out from its children's cells through their aggregation factors.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored("Stored"),
    DynamicCalc("DynamicCalc");

    private final String code;

    MemberStorageTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type with the code; an empty or missing code means Stored. */
    public static MemberStorageTypes fromCode(String code) {
        for (MemberStorageTypes t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        if (code == null || code.isEmpty()) {
            return Stored;
        }
        throw new IllegalArgumentException("unknown storage type: " + code);
    }
}
