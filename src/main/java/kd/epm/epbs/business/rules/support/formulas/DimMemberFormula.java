/*
 * Registers DIMMEMBER as a rule function so FormulaRegister can find it by name; converting it to
 * rule text simply defers to RuleFormula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

/**
 * DIMMEMBER函数
 */
@RuleFunction(DimMemberFormula.NAME)
public class DimMemberFormula extends RuleFormula {
    public static final String NAME = "DIMMEMBER";

    @Override
    public String convertToRuleFormula() {
        return super.convertToRuleFormula();
    }

    @Override
    public String getName() {
        return NAME;
    }
}
