/*
 * Renders IF as rule text, converting nested formula parameters recursively and writing other
 * values unquoted; flagged as supported in Excel.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.rules.annotation.RuleFunction;

import org.apache.commons.collections4.CollectionUtils;

@RuleFunction(IFFormula.NAME)
public class IFFormula extends RuleFormula {
    public static final String NAME = "IF";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    /**
     * No parameters give an empty string, not false as in AND. Otherwise a nested AND with values
     * 1 and 0 gives IF(AND(...),1,0).
     */
    @Override
    public String convertToRuleFormula() {
        if (CollectionUtils.isEmpty(getParamList())) {
            return "";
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
