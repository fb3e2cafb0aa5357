/*
 * Holds one rule logic as the rule page exchanges it as JSON, plus fields kept only on the server
 * side. Jackson maps the annotated fields to capitalized property names. Fields marked JsonIgnore,
 * such as the committed scope and expressions and the two script texts, never enter or leave
 * through JSON and must be set through their setters. The commit fields sit beside their edited
 * counterparts, so both versions can be held on one object, and objToString folds the edited
 * content into one string for comparing two logics.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.RuleStatusEnum;

/**
 * <pre>
 *     业务规则逻辑信息类
 * </pre>
 */

public class RuleLogic {

    /**
     * <pre>
     *     是否获得焦点
     * </pre>
     */
    @JsonProperty("Focused")
    private boolean focused;

    /**
     * <pre>
     *      主键
     * </pre>
     */
    @JsonProperty("Id")
    private String id;

    /**
     * <pre>
     *      编码
     * </pre>
     */
    @JsonProperty("LogicCode")
    private String logicCode;
    /**
     * <pre>
     *       名称
     * </pre>
     */
    @JsonProperty("LogicName")
    private String logicName;
    /**
     * <pre>
     *      规则归属
     * </pre>
     */
    @JsonProperty("LogicBelong")
    private RuleOptionProps logicBelong;

    /**
     * <pre>
     *      规则类型
     * </pre>
     */
    @JsonProperty("LogicCategory")
    private String logicCategory;

    /**
     * <pre>
     *       执行方式
     * </pre>
     */
    @JsonProperty("ExecutesWay")
    private String executesWay;

    /**
     * <pre>
     *      显示状态
     * </pre>
     */
    @JsonProperty("DisplayStatus")
    private RuleStatusEnum.RuleLogicStatusEnum displayStatus;

    /**
     * <pre>
     *     逻辑是否启用
     * </pre>
     */
    @JsonProperty("IsEnabled")
    private boolean isEnable;

    /**
     * <pre>
     *      表达式是否展开
     * </pre>
     */
    @JsonProperty("Expanded")
    private boolean expanded;

    /**
     * <pre>
     *     范围内容
     * </pre>
     */
    @JsonProperty("Scope")
    private List<RuleScopeDim> scope;

    /**
     * <pre>
     *     内容
     * </pre>
     */
    @JsonProperty("Expressions")
    private List<RuleExpressionItem> expressions;

    /**
     * <pre>
     *      描述
     * </pre>
     */
    @JsonProperty("Comment")
    private String comment;

    /**
     * Not read from or written to JSON and set only through setCommitScope. It is a separate
     * reference from scope, so editing one list leaves the other unchanged unless both were given
     * the same list.
     */
    @JsonIgnore
    private List<RuleScopeDim> commitScope;

    @JsonIgnore
    private List<RuleExpressionItem> commitExpression;


    /**
     * Has no setter, but Jackson fills this private field from the ExpressionText property because
     * of the annotation, so code can only read it.
     */
    @JsonProperty("ExpressionText")
    private String expressionText;

    /**
     * Filled the same way as expressionText, from the ScopeText property only.
     */
    @JsonProperty("ScopeText")
    private String scopeText;

    /**
     * <pre>
     *      js语句
     * </pre>
     */
    @JsonIgnore
    private String jsExpression;
    /**
     * A separate slot from jsExpression and excluded from JSON, so setting one leaves the other
     * unchanged.
     */
    @JsonIgnore
    private String commitJsExpression;
    /**
     * Kept as text rather than a number and excluded from JSON.
     */
    @JsonIgnore
    private String sequence;

    /**
     * Excluded from JSON, so it must be set on the server after a logic is read from the page.
     */
    @JsonIgnore
    private String ruleId;

    /**
     * Jackson pairs this getter with the isEnable field by name, so the value is written once
     * under IsEnabled rather than also as a separate isEnable property.
     */
    public boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean v) {
        this.isEnable = v;
    }

    public boolean getFocused() {
        return focused;
    }

    public String getId() {
        return id;
    }

    public String getLogicCode() {
        return logicCode;
    }

    public String getLogicName() {
        return logicName;
    }

    public RuleOptionProps getLogicBelong() {
        return logicBelong;
    }

    public String getLogicCategory() {
        return logicCategory;
    }

    public String getExecutesWay() {
        return executesWay;
    }

    public RuleStatusEnum.RuleLogicStatusEnum getDisplayStatus() {
        return displayStatus;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public List<RuleScopeDim> getScope() {
        return scope;
    }

    public List<RuleExpressionItem> getExpressions() {
        return expressions;
    }

    public String getComment() {
        return comment;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogicCode(String logicCode) {
        this.logicCode = logicCode;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public void setLogicBelong(RuleOptionProps logicBelong) {
        this.logicBelong = logicBelong;
    }

    public void setLogicCategory(String logicCategory) {
        this.logicCategory = logicCategory;
    }

    public void setExecutesWay(String executesWay) {
        this.executesWay = executesWay;
    }

    public void setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum displayStatus) {
        this.displayStatus = displayStatus;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setScope(List<RuleScopeDim> scope) {
        this.scope = scope;
    }

    public void setExpressions(List<RuleExpressionItem> expressions) {
        this.expressions = expressions;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getJsExpression() {
        return jsExpression;
    }

    public void setJsExpression(String jsExpression) {
        this.jsExpression = jsExpression;
    }

    public String getCommitJsExpression() {
        return commitJsExpression;
    }

    public void setCommitJsExpression(String commitJsExpression) {
        this.commitJsExpression = commitJsExpression;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }


    public List<RuleScopeDim> getCommitScope() {
        return commitScope;
    }

    public void setCommitScope(List<RuleScopeDim> commitScope) {
        this.commitScope = commitScope;
    }

    public List<RuleExpressionItem> getCommitExpression() {
        return commitExpression;
    }

    public void setCommitExpression(List<RuleExpressionItem> commitExpression) {
        this.commitExpression = commitExpression;
    }

    public String getExpressionText() {
        return expressionText;
    }

    public String  getScopeText() {
        return scopeText;
    }

    /**
     * Concatenates the name, code, status and enabled flag, then each scope dimension's string,
     * each expression's string and the comment. A null list adds nothing, while null text fields
     * show as null. Focus, expansion, belonging, category, execution way, the commit fields and
     * the scripts are left out, so changing them keeps the string equal. Example: name A, code L1,
     * no status, enabled, no scope or expressions and no comment gives AL1nulltruenull.
     */
    public String objToString() {
        return logicName + logicCode + displayStatus + isEnable
                + (scope == null ? "" : scope.stream().map(x-> x.objToString()).collect(Collectors.joining()))
                + (expressions == null ? "" : expressions.stream().map(x-> x.objToString()).collect(Collectors.joining()))
                + comment;
    }
}
