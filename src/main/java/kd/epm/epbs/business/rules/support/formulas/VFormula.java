/*
 * Models the V function, whose result is keyed by its parameters' members rather than by UUID.
 * getKey takes the text after the dimension-member separator in each parameter, joins the pieces
 * with | and caches the result, and fillBack reads the result map under that key.
 */
package kd.epm.epbs.business.rules.support.formulas;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.constant.SystemSeparator;

@RuleFunction(VFormula.NAME)
public class VFormula extends Formula {
	public static final String NAME = "V";
	private String key;

	@Override
	public void fillBack(Map<String, Object> result) {
		Object v = result.get(getKey());
		if (v instanceof String) {
			// A trimmed dash, ASCII or full-width, is filled back as the number 0 instead of as
			// text.
			if (v.toString().trim().equals("-") || v.toString().trim().equals("－")) {
				v = 0;
			}
		}
		this.setValue(v);
	}

	@Override
	public String getKey() {
		if (key != null) {
			return key;
		}
		// With sep standing for the separator, parameters D1 sep m1 and D2 sep m2 give the key
		// m1|m2; it is computed once, so later parameter changes do not alter it.
		List<String> list = Lists.transform(getParamList(), p -> splitDimAndMemb(p.toString())[1]);

		key = Joiner.on("|").join(list);
		return key;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static String[] splitDimAndMemb(String param) {
		param = param.trim();
		// Splits at the first separator only, so the member part may contain it; with no
		// separator, indexOf gives -1 and substring throws.
		int first = param.indexOf(SystemSeparator.DIM_MEMB_SEPARATOR);
		String dim = param.substring(0, first);
		String member = param.substring(first + 1);
		return new String[]{dim, member};
	}

	public static String getVName() {
		return NAME;
	}

}
