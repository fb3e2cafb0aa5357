/*
 * Entry point that parses expressions with one shared parser and encoder, logging any failure and
 * rethrowing it as a business exception with error 20006 and the expression.
 */
package kd.epm.epbs.business.rules.support.parse;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.util.Pair;

public class ExpressParserHelper {

    public static final Log LOG = LogFactory.getLog(ExpressParserHelper.class);
    /**
     * The encoder is shared and static; it is reset after each parse, and parses run one at a
     * time so its codes do not interleave.
     */
    public static final ExpressParser PARSER = new ExpressParser();
    public static final EncoderService ENCODER_SERVICE = new EncoderService();

    public ExpressParserHelper() {
    }

    /**
     * Synchronized on the class, so concurrent callers wait their turn; the one-argument overload
     * leaves non-breaking spaces as they are.
     */
    public static synchronized Pair<String, List<IFormula>> parse(String expression, boolean replaceSpecialCharacter) {
        if (replaceSpecialCharacter) {
            // 将不换行空格替换为普通空格
            expression = expression.replace('\u00a0', ' ');
        }

        Pair<String, List<IFormula>> result;
        try {
            result = PARSER.parse(expression, ENCODER_SERVICE);
        } catch (Exception e) {
            LOG.error("表达式解析失败", e);
            throw new KDBizException(CommonErrorCode.create("20006", new Object[]{expression}), new Object[]{e});
        } finally {
            // The reset runs even when parsing throws, so the next parse always starts its codes
            // afresh.
            ENCODER_SERVICE.reset();
        }
        return result;
    }

    public static Pair<String, List<IFormula>> parse(String expression) {
        return parse(expression, false);
    }
}
