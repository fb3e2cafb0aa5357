/*
 * Describes how one imported column is read and converted. getValue pulls a raw string from a row
 * map through a pluggable function, and conversionValue turns that string into a typed value. The
 * index fields and the field name are plain settings kept for callers.
 */
package kd.epm.epdm.business.importscheme;

import java.util.Map;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EPDMImportField {
    private static final Log LOG = LogFactory.getLog(EPDMImportField.class);

    private int sqlIndex;

    private String fieldColIndex;

    private int colIndex;

    private String field;
    private Function<Map<Integer, String>, String> dfValue;
    private Function<String, Object> conversionFunc;


    /**
     * dfValue must be set first: it is applied outside any catch, so an unset function throws
     * NullPointerException to the caller.
     */
    public String getValue(Map<Integer, String> map) {
        Function<Map<Integer, String>, String> dfValue = getDfValue();
        return dfValue.apply(map);
    }

    /**
     * A missing conversionFunc and one that throws both end in the catch, which logs the error and
     * returns null. A null result therefore cannot be told apart from a conversion that really
     * yields null.
     */
    public Object conversionValue(String value) {
        try {
            Function<String, Object> conversionFunc = getConversionFunc();
            return conversionFunc.apply(value);
        } catch (Exception e) {
            LOG.error(e.getMessage(),e);
        }

        return null;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public int getSqlIndex() {
        return sqlIndex;
    }

    public void setSqlIndex(int sqlIndex) {
        this.sqlIndex = sqlIndex;
    }

    public String getFieldColIndex() {
        return fieldColIndex;
    }

    public void setFieldColIndex(String fieldColIndex) {
        this.fieldColIndex = fieldColIndex;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Function<Map<Integer, String>, String> getDfValue() {
        return dfValue;
    }

    public void setDfValue(Function<Map<Integer, String>, String> dfValue) {
        this.dfValue = dfValue;
    }

    public Function<String, Object> getConversionFunc() {
        return conversionFunc;
    }

    public void setConversionFunc(Function<String, Object> conversionFunc) {
        this.conversionFunc = conversionFunc;
    }
}
