package kd.epm.epbs.common.member.f7;

import java.util.Map;

/**
 * Helpers of the member pickers' trees.
 */
public final class F7TreeUtils {
    private F7TreeUtils() {
    }

    /** A member's text in a tree: show type 1 its number, 2 "number name", any other its name. */
    public static String nodeShowType(Map<String, Object> data, int showType) {
        if (showType == 1) {
            return String.valueOf(data.get("number"));
        } else if (showType == 2) {
            // Plain concatenation, so a missing number or name shows as "null", as String.valueOf
            // gives on the other branches.
            return data.get("number") + " " + data.get("name");
        }
        return String.valueOf(data.get("name"));
    }
}
