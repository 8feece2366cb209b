/*
 * Scans the text once, from left to right, and returns it unchanged if it is well formed. Strings,
 * comments and regular expression literals are skipped as whole units, so brackets inside them are
 * not counted. Every other bracket is checked against a stack of unclosed openers. A flag that
 * follows the last significant token decides whether a '/' starts a regular expression or is a
 * division. Each failure becomes a JsonParseException whose offset error() turns into a line and
 * column.
 */
package t3.utils.json;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Parser for JSON texts and the JavaScript code around them (function bodies, shell scripts):
 * it checks that the text's strings, comments, regular expression literals and brackets are
 * well formed.
 */
public class JsonParser {

    /**
     * Parses the text and returns it as JSON text again.
     *
     * @param json the text to parse
     * @return the parsed text
     * @throws JsonParseException if a string, comment or regular expression is not closed, or a
     *             bracket is not matched
     */
    public String parseJsonString(String json) throws JsonParseException {
        // Holds the offsets of unclosed opening brackets, so that an error can point at the
        // opener.
        Deque<Integer> open = new ArrayDeque<>();
        int pos = 0;
        // whether a '/' here starts a regular expression literal rather than a division
        boolean regexAllowed = true;
        while (pos < json.length()) {
            char c = json.charAt(pos);
            if (c == '"' || c == '\'' || c == '`') {
                pos = skipQuoted(json, pos, c, "Unterminated string");
                regexAllowed = false;
            } else if (c == '/' && pos + 1 < json.length() && json.charAt(pos + 1) == '/') {
                // The newline itself is left to be scanned. With no newline, the comment runs to
                // the end of the text.
                int end = json.indexOf('\n', pos);
                pos = end < 0 ? json.length() : end;
            } else if (c == '/' && pos + 1 < json.length() && json.charAt(pos + 1) == '*') {
                int end = json.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw error(json, "Unterminated comment", pos);
                }
                pos = end + 2;
            } else if (c == '/' && regexAllowed) {
                pos = skipRegex(json, pos);
                regexAllowed = false;
            } else {
                if (c == '{' || c == '[' || c == '(') {
                    open.push(pos);
                } else if (c == '}' || c == ']' || c == ')') {
                    if (open.isEmpty()) {
                        throw error(json, "Unexpected '" + c + "'", pos);
                    }
                    int openPos = open.pop();
                    // The popped opener fixes the closer that is expected. For "[1)", the '[' at 0
                    // expects ']', finds ')' at 2, and the error is reported at 2.
                    char expected = closing(json.charAt(openPos));
                    if (c != expected) {
                        throw error(json, "Expected '" + expected + "' but found '" + c + "'", pos);
                    }
                }
                if (!Character.isWhitespace(c)) {
                    // A '/' after an operator or an opening bracket starts a regex. For "x = /a/",
                    // the '=' sets the flag, so "/a/" is skipped whole.
                    regexAllowed = "([{,;:=!&|?+-*%<>~^".indexOf(c) >= 0;
                    // Whole identifiers and numbers are read, so that return, typeof and case can
                    // still allow a regex: "return /x/" is a regex, "n / 2" is a division.
                    if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                        int start = pos;
                        while (pos + 1 < json.length() && (Character.isLetterOrDigit(json.charAt(pos + 1))
                                || json.charAt(pos + 1) == '_' || json.charAt(pos + 1) == '$')) {
                            pos++;
                        }
                        String word = json.substring(start, pos + 1);
                        regexAllowed = word.equals("return") || word.equals("typeof") || word.equals("case");
                    }
                }
                // Steps past the single character, or past the last character of a word.
                pos++;
            }
        }
        // Only the innermost unclosed opener is reported. For "{[", that is the '[' at offset 1.
        if (!open.isEmpty()) {
            int openPos = open.pop();
            throw error(json, "'" + json.charAt(openPos) + "' is not closed", openPos);
        }
        return json;
    }

    private static char closing(char open) {
        return open == '{' ? '}' : open == '[' ? ']' : ')';
    }

    /**
     * Returns the offset just after the closing quote. A backslash skips the next character. A
     * newline ends a ' or " string with an error at its opening quote, while backquoted text may
     * span lines.
     */
    private static int skipQuoted(String text, int start, char quote, String message) throws JsonParseException {
        int pos = start + 1;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '\\') {
                pos += 2;
                continue;
            }
            if (c == quote) {
                return pos + 1;
            }
            if (c == '\n' && quote != '`') {
                break;
            }
            pos++;
        }
        throw error(text, message, start);
    }

    /**
     * A '/' inside [...] does not close the regex. Reaching a newline or the end of the text is an
     * error at the opening '/'.
     */
    private static int skipRegex(String text, int start) throws JsonParseException {
        int pos = start + 1;
        boolean inClass = false;
        while (pos < text.length() && text.charAt(pos) != '\n') {
            char c = text.charAt(pos);
            if (c == '\\') {
                pos += 2;
                continue;
            }
            if (c == '[') {
                inClass = true;
            } else if (c == ']') {
                inClass = false;
            } else if (c == '/' && !inClass) {
                return pos + 1;
            }
            pos++;
        }
        throw error(text, "Unterminated regular expression", start);
    }

    private static JsonParseException error(String text, String message, int at) {
        int row = 1;
        int lineStart = 0;
        for (int i = 0; i < at; i++) {
            if (text.charAt(i) == '\n') {
                row++;
                lineStart = i + 1;
            }
        }
        return new JsonParseException(message, at, row, at - lineStart + 1);
    }
}
