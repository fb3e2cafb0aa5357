/*
 * Holds the shared state of one function call in a parsed formula: its parameters, its computed
 * value or exception, its UUID, its calculation level and its message fields. Subclasses supply
 * getName and fillBack. This base renders the call back to text, either for display through
 * toString or for the rule engine through convertToRuleFormula, and recurses into parameters that
 * are themselves formulas. Parameters must be set through initParam or paramItem before toString
 * or formatParam run, because both read the list directly.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.epm.epbs.common.formula.expr.StringExpr;

import org.apache.commons.collections4.CollectionUtils;

public abstract class Formula implements IFormula, IFormatParam {

    private Object value;
    private ParamList params;
    /**
     * When non-null, hasException reports true and getValue returns this instead of value.
     */
    private Exception exception;
    /**
     * NormalFormula returns this as its fill-back key, and FormulaPoolManager uses it as the key
     * of its text map.
     */
    private String uuid;
    private int calcLevel = 0;
    private String exceptionMsg;
    private String logMsg;
    /**
     * 提示日志信息
     */
    private String tipLogMsg;
    /**
     * 浮点参数类型位置，默认-1
     */
    private int floatParamIndex = -1;
    /**
     * 公式中是否有周期型参数
     */
    private boolean periodInFormula = false;

    @Override
    public void initParam(ParamList params) {
        this.params = params;
    }

    @Override
    public <T> T getValue() {
        // A set exception wins: callers receive the exception object cast to whatever T they asked
        // for, so test hasException first.
        return this.hasException() ? (T) this.exception : (T) this.value;
    }

    @Override
    public ParamList getParamList() {
        return params;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean hasException() {
        return this.exception != null;
    }

    @Override
    public Exception getException() {
        return this.exception;
    }

    @Override
    public void setException(Exception e) {
        exception = e;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public int getFloatParamIndex() {
        return floatParamIndex;
    }

    @Override
    public void setFloatParamIndex(int floatParamIndex) {
        this.floatParamIndex = floatParamIndex;
    }


    @Override
    public String getTipLogMsg() {
        return tipLogMsg;
    }

    @Override
    public void setTipLogMsg(String tipLogMsg) {
        this.tipLogMsg = tipLogMsg;
    }

    @Override
    public String toString() {
        // Display form: numbers and booleans stay bare and everything else, nested formulas
        // included, is quoted, so ABS with params 1 and x gives ABS(1,"x").
        List<String> list = params.stream().map(p -> {
            if (p.getParam() instanceof Number || p.getParam() instanceof Boolean) {
                return p.toString();
            }
            return "\"" + p + "\"";
        }).collect(Collectors.toList());
        return this.getName() + "(" + String.join(",", list) + ")";
    }

    /**
     * Rule form: null or empty parameters give an empty string. Nested formulas are converted
     * recursively instead of being quoted, so params -2 and x under ABS give ABS(-2,"x").
     */
    public String convertToRuleFormula(String formulaName) {
        if (CollectionUtils.isEmpty(params)) {
            return "";
        }
        List<String> list = params.stream().map(p -> {
            if (p.getParam() instanceof Number || p.getParam() instanceof Boolean) {
                return p.toString();
            } else {
                if (p.getParam() instanceof Formula) {
                    return ((Formula) p.getParam()).convertToRuleFormula();
                }
                return "\"" + p + "\"";
            }
        }).collect(Collectors.toList());
        return formulaName + "(" + String.join(",", list) + ")";
    }

    @Override
    public String convertToRuleFormula() {
        return convertToRuleFormula(getRuleName());
    }


    /**
     * 获取业务规则支持的函数名称 <br>
     * 业务规则支持函数为大写
     */
    public String getRuleName() {
        // Locale.ENGLISH keeps upper-casing independent of the default locale, which under Turkish
        // rules would turn i into a dotted capital.
        return this.getName().toUpperCase(Locale.ENGLISH);
    }

    @Override
    public void setCalcLevel(int level) {
        this.calcLevel = level;
    }

    @Override
    public int getCalcLevel() {
        return calcLevel;
    }

    @Override
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    @Override
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    @Override
    public String getLogMsg() {
        return logMsg;
    }

    @Override
    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }


    @Override
    public List<Object> formatParam() {
        List<Object> params = new ArrayList<>();
        getParamList().forEach(pitem -> {
            Object p = pitem.getParam();
            if (p instanceof StringExpr) {
                params.add(((StringExpr) p).getValue());
            } else if (p != null) {
                params.add(p.toString());
            } else {
                params.add("");
            }
        });
        return params;
    }

    public boolean iSParamCanAccExp(int index) {
        return false;
    }

    @Override
    public boolean isPeriodInFormula() {
        return periodInFormula;
    }

    @Override
    public void setPeriodInFormula(boolean periodInFormula) {
        this.periodInFormula = periodInFormula;
    }

    /**
     * 追加一个参数并返回当前公式
     */
    public Formula paramItem(Object param){
        if(params==null){
            initParam(new ParamList());
        }
        params.add(new ParamItem(param));
        return this;
    }

}
