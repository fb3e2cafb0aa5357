package kd.epm.epdm.common.util;

import kd.bos.util.StringUtils;

/**
 * Ids read from text.
 */
public final class LongUtil {
    private LongUtil() {
    }

    /** The text as a long; empty text gives 0. */
    public static long toLong(String text) {
        // Surrounding spaces are trimmed. Blank or non-numeric text throws NumberFormatException.
        return StringUtils.isEmpty(text) ? 0L : Long.parseLong(text.trim());
    }
}
