/*
 * Declares the SCOPE rule function under its annotation name; its rule text comes unchanged from
 * the inherited conversion.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

@RuleFunction(ScopeFormula.NAME)
public class ScopeFormula extends RuleFormula {
	public static final String NAME = "SCOPE";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String convertToRuleFormula() {
		return super.convertToRuleFormula();
	}
}
