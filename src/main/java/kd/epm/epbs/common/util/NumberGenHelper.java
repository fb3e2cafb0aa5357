package kd.epm.epbs.common.util;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Numbers for new objects of an entity that no stored object has yet.
 */
public class NumberGenHelper {
    /** How many numbered copies of one number are tried. */
    private static final int MAX_COPIES = 99;
    private final String entityName;

    public NumberGenHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * The number of a copy: the first of number_1, number_2, ... that no object has; the default's value when
     * all are taken.
     */
    public String copyCodeWithDefault(String number, Supplier<String> defaultNumber) {
        for (int i = 1; i <= MAX_COPIES; i++) {
            String candidate = number + "_" + i;
            if (!QueryServiceHelper.exists(entityName, new QFilter("number", "=", candidate).toArray())) {
                return candidate;
            }
        }
        return defaultNumber.get();
    }
}
