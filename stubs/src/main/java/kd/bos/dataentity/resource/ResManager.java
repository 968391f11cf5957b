// Stand-in for the host platform (not the real API): texts are kept in the one language, zh_CN.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
    private ResManager() {
    }

    /** The text with "{0}", "{1}" ... filled by MessageFormat; unchanged without arguments. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
