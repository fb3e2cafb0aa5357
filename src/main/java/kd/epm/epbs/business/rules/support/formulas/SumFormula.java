/*
 * Declares the SUM rule function by name and reports isExcelSupport as true, keeping all other
 * inherited behaviour.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

@RuleFunction(SumFormula.NAME)
public class SumFormula extends RuleFormula {
	public static final String NAME = "SUM";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isExcelSupport() {
		return true;
	}

}
