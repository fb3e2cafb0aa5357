package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.common.util.Pair;

@RuleFunction(ROUNDFormula.NAME)
public class ROUNDFormula extends NormalFormula {
	
	public static final String NAME = "ROUND";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String convertToRuleFormula(String formulaName) {

		List<String> list = new ArrayList<>();
		// Parameter order is kept, so the output is formulaName(p0,p1,...) with each piece
		// converted in place.
		for (int i = 0; i < getParamList().size(); i++) {
			ParamItem paramItem = getParamList().get(i);
			Object p = paramItem.getParam();

			if (i == 0) {
				if (p instanceof Formula) {
					list.add(((Formula) p).convertToRuleFormula());
				} else {

					// 解析数值里的函数
					Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance()
							.parse(p.toString());

					// Each nested function gets a {{n}} placeholder numbered from 1 in parse
					// order, and the converted text for that placeholder.
					Map<String, String> uuid2Temp = new LinkedHashMap<>(formulaPair.p2.size());
					Map<String, String> uuid2Formula = new LinkedHashMap<>(formulaPair.p2.size());

					int count = 1;
					for (IFormula formula : formulaPair.p2) {
						String uuid = formula.getUUID();
						uuid2Temp.put(uuid, String.format("{{%s}}", count));
						uuid2Formula.put(String.format("{{%s}}", count), formula.convertToRuleFormula());
						count++;
					}

					String formulaJs = formulaPair.p1;

					int j = 0;
					// The maps keep parse order, so "first" here means {{1}}.
					for (Map.Entry<String, String> entry : uuid2Temp.entrySet()) {
						String k = entry.getKey();
						String v = entry.getValue();
						if (j == 0) {
							// The first placeholder is emitted bare followed by +" (as "+v+" after a
							// quote opening any text before it), and later ones as "+v+", so the
							// literal text between them becomes quoted string pieces.
							formulaJs = formulaJs.startsWith(k) ? formulaJs.replace(k, v + "+\"") : "\"" + formulaJs.replace(k, "\"+" + v + "+\"");
						} else {
							formulaJs = formulaJs.replace(k, "\"+" + v + "+\"");
						}

						j++;
					}

					// If the expression ends with a placeholder, the dangling +" is dropped;
					// otherwise, when any function was found, a closing quote ends the trailing literal.
					if (formulaJs.endsWith("+\"")) {
						formulaJs = formulaJs.substring(0, formulaJs.length() - "+\"".length());
					} else if (!uuid2Temp.isEmpty()) {
						formulaJs = formulaJs + "\"";
					}

					// replaceFirst treats the key as a regex, so only the first occurrence of each
					// key is rewritten.
					for (Map.Entry<String, String> entry : uuid2Temp.entrySet()) {
						formulaJs = formulaJs.replaceFirst(entry.getKey(), entry.getValue());
					}

					for (Map.Entry<String, String> entry : uuid2Formula.entrySet()) {
						// After this pass each {{n}} holds that function's converted rule text.
						formulaJs = formulaJs.replace(entry.getKey(), entry.getValue());
					}

					list.add(formulaJs);
				}

			} else if (p instanceof Number || p instanceof Boolean) {
				list.add(p.toString());
			} else if (p instanceof Formula) {
				list.add(((Formula) p).convertToRuleFormula());
			} else {
				list.add("\"" + p + "\"");
			}
		}

		return formulaName + "(" + String.join(",", list) + ")";
	}
}
