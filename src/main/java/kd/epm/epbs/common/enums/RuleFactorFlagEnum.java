package kd.epm.epbs.common.enums;

/**
 * Role of a cell node in a rule expression; Target marks the cell being written.
 */
public enum RuleFactorFlagEnum {
    /**
     * This is the only flag listed, and it has no code, only its name.
     */
    Target
}
