/*
 * Wraps one raw parameter value and converts it on demand to text, int, BigDecimal or Date, plus
 * an optional error message. Every conversion except an already typed value goes through toString,
 * so its quote stripping shapes parsing: a quoted "12" becomes 12.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.formula.expr.StringExpr;

public class ParamItem {

    private Object param;
    private Object errorMsg;

    public ParamItem(Object param) {
        this.param = param;
    }

    public void fixParam(Object newParam) {
        this.param = newParam;
    }

    public Object getParam() {
        return param;
    }

    public Object getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(Object errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        // A StringExpr returns its own value untouched and null gives an empty string. Text
        // starting with a double quote loses every double quote, so "ab" becomes ab, while x"y
        // keeps its quote.
        String toString = null;
        if (param instanceof StringExpr) {
            toString = ((StringExpr) param).getValue();
            return toString;
        }
        toString = param == null ? "" : param.toString();
        return toString.startsWith("\"") ? toString.replaceAll("\"", "") : toString;
    }

    public int toInt() {
        // Non-integer text such as 1.5, or the empty string from null, throws
        // NumberFormatException.
        return param instanceof Integer ? (Integer) param : Integer.valueOf(toString());
    }

    public BigDecimal toBigDecimal() {
        // Non-numeric text, including the empty string from a null param, throws
        // NumberFormatException.
        return param instanceof BigDecimal ? (BigDecimal) param : new BigDecimal(toString());
    }

    public Date toDate() {
        return param instanceof Date ? (Date) param : this.toDate(this.toString());
    }

    private SimpleDateFormat[] getDateFormats() {
        // Builds new instances on every call because SimpleDateFormat is not thread-safe. The
        // formats are tried in order, so each pattern with a time of day comes before its
        // date-only form.
        return new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"), new SimpleDateFormat("yyyy/MM/dd")};
    }

    private Date toDate(String v) {
        if (v == null) {
            return null;
        } else {
            SimpleDateFormat[] dateFormats = this.getDateFormats();

            // Patterns are tried in order and the first that parses wins; date-only text fails the
            // first pattern and is accepted by the second.
            for (int i = 0; i < dateFormats.length; ++i) {
                SimpleDateFormat dateFormat = dateFormats[i];

                try {
                    return dateFormat.parse(v);
                } catch (ParseException e) {
                    // try the next supported format
                }
            }

            // Reached only when no pattern parses; the message quotes the input.
            throw new KDBizException(String.format("String '%s' is not Date support format!", v));
        }
    }
}
