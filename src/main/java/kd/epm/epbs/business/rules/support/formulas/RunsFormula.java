/*
 * Renders the RUNS rule function; each parameter becomes either a nested formula's rule text or
 * RuleUtil's formatted expression text.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.business.rules.support.RuleUtil;

@RuleFunction(RunsFormula.NAME)
public class RunsFormula extends RuleFormula {
	public static final String NAME = "RUNS";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String convertToRuleFormula() {

		List<String> list = getParamList().stream()
				.map(p -> {
					if (p.getParam() instanceof Formula) {
						return ((Formula) p.getParam()).convertToRuleFormula();
					} else {
						return RuleUtil.getExprFormatOperate(p);
					}
				}).collect(Collectors.toList());

		// Parts are joined with + and every platform line separator becomes ;, so parts a and b
		// give the rule name followed by (a+b), all on one line.
		return getRuleName() + "(" + String.join("+", list).replace(System.lineSeparator(), ";") + ")";
	}

}
