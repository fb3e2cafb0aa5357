package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

/**
 * <pre>
 *     业务规则取数因子：维度及其成员
 * </pre>
 */
public class RuleFactor {

    @JsonProperty("number")
    private String number;

    @JsonProperty("members")
    private List<RuleMember> members;

    public String getNumber() {
        return number;
    }

    public List<RuleMember> getMembers() {
        return members;
    }

    public String objToString() {
        return number + (members == null ? "" : members.stream().map(RuleMember::objToString).collect(Collectors.joining()));
    }
}
