/*
 * Registers EXCLUDE as a rule function so FormulaRegister can find it by name; converting it to
 * rule text simply defers to RuleFormula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

/**
 * EXCLUDE函数
 */
@RuleFunction(ExcludeFormula.NAME)
public class ExcludeFormula extends RuleFormula {
    public static final String NAME = "EXCLUDE";


    @Override
    public String convertToRuleFormula(){
        return super.convertToRuleFormula();
    }

    @Override
    public String getName() {
        return NAME;
    }


}
