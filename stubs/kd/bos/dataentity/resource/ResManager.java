// Stand-in of the host platform's resource manager, written for this project: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    /**
     * The text in the current language; the stand-in has one language, so it is the given text.
     * With arguments it is formatted by String.format ("%1$s" style); without, it is returned as is.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    /** The given text as a multilingual text in the current language. */
    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
