/*
 * Maps a rule dimension's JSON "number" and "members" onto fields and flattens them into one
 * string. The fields are package-private, so RuleFactor reuses them.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

/**
 * <pre>
 *     业务规则维度及其成员
 * </pre>
 */
public class RuleDimension {

    @JsonProperty("number")
    String number;

    @JsonProperty("members")
    List<RuleMember> members;

    public String getNumber() {
        return number;
    }

    public List<RuleMember> getMembers() {
        return members;
    }

    /**
     * No members add nothing to the string.
     */
    public String objToString() {
        // Uses no separator: "D1" with members giving "V1M1" and "V2M2" yields "D1V1M1V2M2".
        return number + (members == null ? "" : members.stream().map(RuleMember::objToString).collect(Collectors.joining()));
    }
}
