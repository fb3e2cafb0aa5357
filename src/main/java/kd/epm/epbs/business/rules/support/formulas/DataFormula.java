/*
 * Registers DATA as a rule function so FormulaRegister can find it by name; converting it to rule
 * text simply defers to RuleFormula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

/**
 * DATA函数
 */
@RuleFunction(DataFormula.NAME)
public class DataFormula extends RuleFormula {
    public static final String NAME = "DATA";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String convertToRuleFormula(){
        return super.convertToRuleFormula();
    }


}
