/*
 * A rule scope dimension that adds a list of excluded members to what RuleDimension holds.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <pre>
 *     业务规则范围维度，含排除成员
 * </pre>
 */
public class RuleScopeDim extends RuleDimension {
    @JsonProperty("excepts")
    List<RuleMember> excepts;

    /**
     * Creates and stores an empty list on the first call, so members added to the returned list
     * stay on this object.
     */
    public List<RuleMember> getExcepts() {
        if (excepts == null) {
            excepts = new ArrayList<>();
        }
        return excepts;
    }

    public void setExcepts(List<RuleMember> excepts) {
        this.excepts = excepts;
    }

    /**
     * Reads the field rather than the getter, so a null list adds nothing and is not created.
     */
    @Override
    public String objToString() {
        return super.objToString()
                + (excepts == null ? "" : excepts.stream().map(x -> x.objToString()).collect(Collectors.joining()));
    }
}
