/*
 * Parses an expression text into a string paired with the list of formula segments found in it.
 */
package kd.epm.epbs.business.rules.api;

import java.util.List;

import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.util.Pair;

public interface RuleParser {
    /**
     * 解析公式，返回公式段信息
     * @param expressionTxt
     * @return
     */
    Pair<String, List<IFormula>> parse(String expressionTxt);
}
