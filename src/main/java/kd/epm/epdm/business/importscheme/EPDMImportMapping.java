/*
 * Holds how one imported value is obtained: a source column index, a fixed value, a supplier of a
 * default value, and a function that turns the read text into the stored object. All four fields
 * are final, are set once in the constructor and are only read through getters.
 */
package kd.epm.epdm.business.importscheme;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * 导入方案映射信息
 */
public class EPDMImportMapping {
    private final Integer colIndex;
    private final String staticValue;
    private final Supplier<String> dfValue;
    private final Function<String, Object> func;

    public EPDMImportMapping(Integer colIndex, String staticValue, Supplier<String> dfValue,
                             Function<String, Object> func) {
        this.colIndex = colIndex;
        this.staticValue = staticValue;
        this.dfValue = dfValue;
        this.func = func;
    }

    public Integer getColIndex() {
        return colIndex;
    }

    public String getStaticValue() {
        return staticValue;
    }

    public Supplier<String> getDfValue() {
        return dfValue;
    }

    public Function<String, Object> getFunc() {
        return func;
    }

}
