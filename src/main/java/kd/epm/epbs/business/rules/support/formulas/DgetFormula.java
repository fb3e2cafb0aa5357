/*
 * Registers DGET as a rule function so FormulaRegister can find it by name; converting it to rule
 * text simply defers to RuleFormula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

/**
 * DGET函数
 */
@RuleFunction(DgetFormula.NAME)
public class DgetFormula extends RuleFormula {
    public static final String NAME = "DGET";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String convertToRuleFormula(){
        return super.convertToRuleFormula();
    }

}
