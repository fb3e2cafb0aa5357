package kd.epm.epbs.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * The number (code) rule of the module's records: one or more half-width letters, digits or
 * underscores, e.g. "P004" or "epm_param_1".
 */
public final class NumberRuleUtils {
    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9_]+");

    private NumberRuleUtils() {
    }

    /** False for null, empty, or any character outside the rule. */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /** The message shown when checkNumber fails. */
    public static String getMessage() {
        return ResManager.loadKDString("编码只能包含半角英文字母、数字和下划线。", "NumberRuleUtils_0", "epm-epbs-common");
    }
}
