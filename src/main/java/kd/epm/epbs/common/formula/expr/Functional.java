package kd.epm.epbs.common.formula.expr;

/**
 * An expression that calls a function.
 */
public interface Functional {
}
