/*
 * Contract for one function call in a formula. Parameters go in through initParam, and the result
 * comes back through fillBack or setValue, with getKey naming its entry in the result map. It also
 * carries rendering to rule text and status fields for exceptions, logs, calculation level and
 * period parameters.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;

public interface IFormula {

    void initParam(ParamList params);

    void fillBack(Map<String, Object> result);

    <T> T getValue();

    void setValue(Object value);

    String getKey();

    String getName();

    ParamList getParamList();

    boolean hasException();

    Exception getException();

    void setException(Exception e);

    void setUUID(String uuid);

    String getUUID();

    String convertToRuleFormula();

    void setCalcLevel(int level);

    int getCalcLevel();

    /**
     * The default ignores the name the factory passes in; implementations may store it.
     */
    default void setFormulaName(String fname) {

    }

    default boolean hasHandleParamItemBySelf(ParamItem p, int pIndex) {
        return false;
    }

    default boolean isExcelSupport() {
        return false;
    }

    /**
     * 异常提示信息
     */
    String getExceptionMsg();

    void setExceptionMsg(String exceptionMsg);

    /**
     * 日志信息
     */
    String getLogMsg();

    void setLogMsg(String logMsg);

    int getFloatParamIndex();

    void setFloatParamIndex(int floatParamIndex);

    String getTipLogMsg();

    void setTipLogMsg(String tipLogMsg);
    /**
     * 公式中是否有周期型参数
     */
    boolean isPeriodInFormula();

    void setPeriodInFormula(boolean periodInFormula);
}
