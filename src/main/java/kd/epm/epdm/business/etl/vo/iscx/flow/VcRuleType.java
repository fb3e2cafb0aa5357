package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * Kinds of value-conversion rule, by the name the platform knows them under.
 */
public enum VcRuleType {
    /**
     * The strings are what the platform knows these rules by. Constants may be renamed, but the
     * strings must stay.
     */
    ConstLookupTable("ValueConvert.ConstLookupTable"), SQLRule("ValueConvert.SQLRule"),
    ScriptRule("ValueConvert.ScriptRule"), JavaRule("ValueConvert.JavaRule");

    private final String name;

    VcRuleType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
