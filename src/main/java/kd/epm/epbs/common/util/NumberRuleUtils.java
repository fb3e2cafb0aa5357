package kd.epm.epbs.common.util;

import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The number (code) rule of the module's records: one or more half-width letters, digits or
 * underscores, e.g. "P004" or "epm_param_1".
 */
public final class NumberRuleUtils {
    /**
     * matches() needs the whole text to fit the pattern, so a single stray character, such as a
     * space or a full-width letter, fails the check.
     */
    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9_]+");
    /**
     * The hyphen is last in the character class, so it stands for itself and does not open a
     * range.
     */
    private static final Pattern NUMBER_V2 = Pattern.compile("[A-Za-z0-9_.-]+");

    private NumberRuleUtils() {
    }

    /** False for null, empty, or any character outside the rule. */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /** False when the number is a word the cubes reserve (all, other, none; case ignored). */
    public static boolean checkKeyWords(String number) {
        // Null is none of the three words, so null passes here; checkNumber is the check that
        // rejects null.
        return !("all".equalsIgnoreCase(number) || "other".equalsIgnoreCase(number) || "none".equalsIgnoreCase(number));
    }

    /** The message when another object (id other than selfId) of the entity already has the number; empty when none has. */
    public static Optional<String> checkIfRepeat(String entityName, String number, long selfId) {
        // Leaving out selfId lets an object that is saved again keep its own number without
        // counting as a repeat.
        boolean taken = QueryServiceHelper.exists(entityName, new QFilter[] {new QFilter("number", "=", number), new QFilter("id", "!=", selfId)});
        return taken ? Optional.of(String.format(ResManager.loadKDString("编码%s已存在。", "NumberRuleUtils_1", "epm-epbs-common"), number))
                : Optional.empty();
    }

    /** The wider rule of copied objects: half-width letters, digits, underscores, hyphens and dots; false for null or empty. */
    public static boolean checkNumberV2(String number) {
        return number != null && NUMBER_V2.matcher(number).matches();
    }

    /** The message shown when checkNumberV2 fails. */
    public static String getMessageV2() {
        return ResManager.loadKDString("编码只能包含半角英文字母、数字、下划线、中划线和点。", "NumberRuleUtils_2", "epm-epbs-common");
    }

    /** The message shown when checkNumber fails. */
    public static String getMessage() {
        return ResManager.loadKDString("编码只能包含半角英文字母、数字和下划线。", "NumberRuleUtils_0", "epm-epbs-common");
    }
}
