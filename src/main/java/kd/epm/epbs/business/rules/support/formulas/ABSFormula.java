/*
 * Registers ABS as a rule function; rendering and UUID-keyed result fill-back come from
 * NormalFormula and Formula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

@RuleFunction(ABSFormula.NAME)
public class ABSFormula extends NormalFormula {
    public static final String NAME = "ABS";

    @Override
    public String getName() {
        return NAME;
    }
}
