package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * <pre>
 *     业务规则成员：视图、编码、范围、类型
 * </pre>
 */
public class RuleMember {

    @JsonProperty("viewNumber")
    private String viewNumber;

    @JsonProperty("number")
    private String number;

    /**
     * The range of members around this one, a RangeEnum index.
     */
    @JsonProperty("range")
    private String range;

    /**
     * The kind of choice, a ScopeMemberTypeEnum type.
     */
    @JsonProperty("type")
    private String type;

    public String getViewNumber() {
        return viewNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getRange() {
        return range;
    }

    public String getType() {
        return type;
    }

    public String objToString() {
        // The parts join in this order with no separator, and a missing part prints as "null".
        // View "V", number "M", range "1" and no type give "VM1null".
        return viewNumber + number + range + type;
    }
}
