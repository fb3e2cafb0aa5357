/*
 * Renders NOT as rule text, converting nested formula parameters recursively and writing other
 * values unquoted.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

import org.apache.commons.collections4.CollectionUtils;

@RuleFunction(NotFormula.NAME)
public class NotFormula extends RuleFormula {
    public static final String NAME = "NOT";

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * No parameters give the literal false. Otherwise a nested OR renders as NOT(OR(...)), and
     * plain values pass through unquoted.
     */
    @Override
    public String convertToRuleFormula() {
        if (CollectionUtils.isEmpty(getParamList())) {
            return "false";
        }
        List<String> list = getParamList().stream().map(p -> {
            if (p.getParam() instanceof Formula) {
                return ((Formula) p.getParam()).convertToRuleFormula();
            }
            return p.toString();
        }).collect(Collectors.toList());
        return this.getRuleName() + "(" + String.join(",", list) + ")";
    }
}
