// Replacement for the sibling tax module's string utilities.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** A masked copy: the first and last quarter stay, the characters between become '*'. */
    public static String dealWithSensitive(String text) {
        if (isEmpty(text)) {
            return text;
        }
        int keep = text.length() / 4;
        StringBuilder masked = new StringBuilder(text.substring(0, keep));
        for (int i = keep; i < text.length() - keep; i++) {
            masked.append('*');
        }
        return masked.append(text.substring(text.length() - keep)).toString();
    }
}
