/*
 * Renders AND as rule-formula text, converting nested formula parameters recursively and writing
 * other parameters unquoted; also reports Excel support.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

import org.apache.commons.collections4.CollectionUtils;

@RuleFunction(ANDFormula.NAME)
public class ANDFormula extends NormalFormula {
    public static final String NAME = "AND";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    /**
     * With no parameters this yields the literal false. Otherwise each parameter becomes its
     * nested conversion or its plain text, so true and a nested ABS give AND(true,ABS(...)).
     * Unlike Formula's version, plain strings are not wrapped in quotes.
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
