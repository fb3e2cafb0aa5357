/*
 * Renders OR as rule-formula text, converting nested formula parameters recursively and writing
 * other values unquoted; also reports Excel support.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

import org.apache.commons.collections4.CollectionUtils;

@RuleFunction(ORFormula.NAME)
public class ORFormula extends NormalFormula {
    public static final String NAME = "OR";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    /**
     * No parameters give the literal false. Otherwise each parameter becomes its nested conversion
     * or its plain text, so false and a nested NOT give OR(false,NOT(...)), with no quotes added.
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
