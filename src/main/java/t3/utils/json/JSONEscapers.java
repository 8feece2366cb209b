package t3.utils.json;

import com.google.common.escape.CharEscaper;
import com.google.common.escape.Escaper;

/**
 * Escapers for strings written into JSON and JavaScript texts or shown on one line.
 */
public final class JSONEscapers {

    /**
     * Escapes a string for use inside a JavaScript string literal quoted with ' or ": backslash,
     * both quotes, control characters and the JavaScript line terminators U+2028 and U+2029.
     */
    public static final Escaper STRING_ESCAPER_JS_STRING = new CharEscaper() {
        @Override
        protected char[] escape(char c) {
            switch (c) {
                case '\\': return "\\\\".toCharArray();
                case '\'': return "\\'".toCharArray();
                case '"': return "\\\"".toCharArray();
                default: return escapeControl(c);
            }
        }
    };

    /**
     * Escapes a string for display on a single line: control characters become their escape
     * sequences, everything else is kept.
     */
    public static final Escaper STRING_ESCAPER_DISPLAY = new CharEscaper() {
        @Override
        protected char[] escape(char c) {
            return escapeControl(c);
        }
    };

    /** Returns the escape sequence of a control or line terminator character, else null. */
    private static char[] escapeControl(char c) {
        switch (c) {
            case '\n': return "\\n".toCharArray();
            case '\r': return "\\r".toCharArray();
            case '\t': return "\\t".toCharArray();
            case '\b': return "\\b".toCharArray();
            case '\f': return "\\f".toCharArray();
            default:
                if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
                    return String.format("\\u%04x", (int) c).toCharArray();
                }
                return null;
        }
    }
}
