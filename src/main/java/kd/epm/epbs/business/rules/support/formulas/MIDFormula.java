/*
 * Registers MID as a rule function, with fill-back and rendering inherited from NormalFormula and
 * Formula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

//注解业务规则支持函数
@RuleFunction(MIDFormula.NAME)
public class MIDFormula extends NormalFormula {
    public static final String NAME = "MID";

    @Override
    public String getName() {
        return NAME;
    }
}
