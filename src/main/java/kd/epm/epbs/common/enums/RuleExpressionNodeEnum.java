package kd.epm.epbs.common.enums;

/**
 * Kind of a node of a rule expression on the rule page: a cell of dimension members, a sign or
 * function name, or text the user typed.
 */
public enum RuleExpressionNodeEnum {
    /**
     * With no code field, the constant's name or order is the only identity a stored value can
     * carry.
     */
    Dim,
    Signal,
    UserInput
}
