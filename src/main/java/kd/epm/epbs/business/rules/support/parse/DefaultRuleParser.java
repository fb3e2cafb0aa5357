/*
 * Singleton RuleParser that passes expressions to ExpressParserHelper with non-breaking spaces
 * normalised, returning the encoded expression text paired with its extracted formulas.
 */
package kd.epm.epbs.business.rules.support.parse;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.api.RuleParser;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.util.Pair;

public class DefaultRuleParser implements RuleParser {

    private final static RuleParser RULE_PARSER = new DefaultRuleParser();

    private DefaultRuleParser() {
    }

    public static RuleParser getInstance() {
        return RULE_PARSER;
    }

    @Override
    public Pair<String, List<IFormula>> parse(String expression) {
        Pair<String, List<IFormula>> res;
        try {
            res = ExpressParserHelper.parse(expression, true);
        } catch (Exception e) {
            // Any failure, including the helper's own KDBizException, is replaced by error 20002,
            // without the original exception attached.
            throw new KDBizException(CommonErrorCode.create("20002"));
        }
        return res;
    }
}
