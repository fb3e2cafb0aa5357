/*
 * Carries one expression entry of the rule page, bound to JSON under capitalized property names,
 * and can fold itself into one string for comparison.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.RuleExpressionNodeEnum;
import kd.epm.epbs.common.enums.RuleFactorFlagEnum;

import org.elasticsearch.common.Strings;

/**
 * <pre>
 *     业务规则前端页面传递类
 * </pre>
 */

public class RuleExpressionItem {
    @JsonProperty("Id")
    String id;

    @JsonProperty("NodeType")
    RuleExpressionNodeEnum nodeType;

    @JsonProperty("Factors")
    List<RuleFactor> ruleFactors;

    @JsonProperty("Text")
    String text;
    @JsonProperty("Model")
    RuleExpressionModel model;


    @JsonProperty("FactorFlag")
    RuleFactorFlagEnum factorFlag;

    public void setId(String id) {
        this.id = id;
    }

    public String getId(){
        return this.id;
    }
    public RuleExpressionNodeEnum getNodeType() {
        return nodeType;
    }

    public List<RuleFactor> getRuleFactors() {
        return ruleFactors;
    }

    /**
     * Turns a null or empty text into an empty string and writes it back to the field, so a later
     * objToString prints nothing for it instead of null.
     */
    public String getText() {
        if (Strings.isNullOrEmpty(text)) {
            text = "";
        }
        return text;
    }

    public RuleExpressionModel getModel() {
        return model;
    }

    public void setFactorFlag(RuleFactorFlagEnum factorFlag) {
        this.factorFlag = factorFlag;
    }

    public RuleFactorFlagEnum getFactorFlag() {
        return factorFlag;
    }

    /**
     * Joins the node type, the text, each factor's own string and the model's string, in that
     * order. ruleFactors and model must be non-null here, and a null text that was never read
     * through getText shows as null.
     */
    public String objToString() {
        return nodeType + text
                + ruleFactors.stream().map(x -> x.objToString()).collect(Collectors.joining())
                + model.objToString();
    }
}
