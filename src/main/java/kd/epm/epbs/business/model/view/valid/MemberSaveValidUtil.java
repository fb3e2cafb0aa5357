/*
 * Static format checks for member numbers and long numbers; each returns a localized message on
 * failure and null when the value passes.
 */
package kd.epm.epbs.business.model.view.valid;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.constant.SystemSeparator;

public class MemberSaveValidUtil {

    public static final String regex = "^[A-Za-z0-9][\\w.-]*$";

    public static String checkBaseNumber(final String number) {
        // The regex needs a letter or digit first, followed only by word characters, dots or
        // hyphens. "a..b" matches it but is refused by the contains check.
        if (!Pattern.compile(regex).matcher(number).matches() || number.contains("..")) {
            return ResManager.loadKDString("编码：1、只能使用半角字符；2、只能使用数字、字母（不区分大小写）、小数点、下划线和减号组成，并且只能由数字、字母（不区分大小写）开头；3、两个小数点之间必须由其他字符隔开；4、最多录入50个字符。",
                    "MemberSaveValidUtil_4", "epm-epbs-business");
        }
        return null;
    }

    public static String checkNumber(final String number) {
        String msg = checkBaseNumber(number);
        // Reserved words are compared ignoring case, so "ALL" or "Null" is refused. The format
        // check runs first, and its message takes precedence.
        if (msg == null && (number.equalsIgnoreCase("all") || number.equalsIgnoreCase("other")
                || number.equalsIgnoreCase("none") || number.equalsIgnoreCase("null"))) {
            msg = String.format(ResManager.loadKDString("%s为保留字，不允许使用",
                    "MemberSaveValidUtil_2", "epm-epbs-business"), "all | other | none | null");
        }
        return msg;
    }

    /**
     * 长编码仅支持使用 2000 个字符（包括分隔符）。
     */
    public static String checkLongNumber(final String parentLongNumber, final String number) {
        // 1、构建长编码
        String longNumber = parentLongNumber + SystemSeparator.LONGNUMBER_SEPARAROT + number;
        // The limit counts the parent long number, the separator and the new number together.
        if (longNumber.length() > 2000) {
            return ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。",
                    "MemberSaveValidUtil_3", "epm-epbs-business");
        }
        return null;
    }

}
