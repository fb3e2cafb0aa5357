/*
 * Maps the JSON "number" of the business model a rule reads from; objToString returns just that
 * number.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * <pre>
 *     业务规则取数的业务模型
 * </pre>
 */
public class RuleExpressionModel {

    @JsonProperty("number")
    private String number;

    public String getNumber() {
        return number;
    }

    public String objToString() {
        return number;
    }
}
