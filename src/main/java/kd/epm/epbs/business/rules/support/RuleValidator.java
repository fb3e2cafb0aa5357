/*
 * Declares an empty validator class that has no fields or methods.
 */
package kd.epm.epbs.business.rules.support;

public class RuleValidator {
}
