package t3.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JavaScript source helpers for the mongo shell.
 */
public class JavaScript {

    private static final Pattern IDENTIFIER = Pattern.compile("[\\p{L}_$][\\p{L}\\p{Nd}_$]*");

    private static final Set<String> RESERVED_WORDS = new HashSet<>(Arrays.asList("break", "case", "catch",
            "class", "const", "continue", "debugger", "default", "delete", "do", "else", "enum", "export", "extends",
            "false", "finally", "for", "function", "if", "implements", "import", "in", "instanceof", "interface",
            "let", "new", "null", "package", "private", "protected", "public", "return", "static", "super", "switch",
            "this", "throw", "true", "try", "typeof", "var", "void", "while", "with", "yield"));

    /** "use db", with an optional ";" and line comment. */
    private static final Pattern USE = Pattern.compile("^(\\s*)use\\s+([^\\s;'\"()]+)\\s*;?\\s*(//.*)?$");
    /** "show what [arg]", e.g. "show collections" or "show profile". */
    private static final Pattern SHOW = Pattern.compile("^(\\s*)show\\s+([\\w.$-]+)(?:\\s+([\\w.$-]+))?\\s*;?\\s*(//.*)?$");
    /** A helper written without its parentheses, alone on its line. */
    private static final Pattern BARE = Pattern.compile("^(\\s*)(it|exit|quit|help)\\s*;?\\s*(//.*)?$");

    /**
     * Whether the name can be used as a JavaScript identifier (e.g. after "db.").
     */
    public static boolean isValidJavaScriptVariableName(String name) {
        return name != null && IDENTIFIER.matcher(name).matches() && !RESERVED_WORDS.contains(name);
    }

    /**
     * The name as a quoted string literal for use as an object index: db['my-coll'].
     */
    public static String convertToObjectIndexValue(String name) {
        char quote = name.indexOf('\'') >= 0 && name.indexOf('"') < 0 ? '"' : '\'';
        StringBuilder literal = new StringBuilder().append(quote);
        for (char c : name.toCharArray()) {
            if (c == '\\' || c == quote) {
                literal.append('\\').append(c);
            } else if (c == '\n') {
                literal.append("\\n");
            } else if (c == '\r') {
                literal.append("\\r");
            } else {
                literal.append(c);
            }
        }
        return literal.append(quote).toString();
    }

    /**
     * Rewrites shell helper commands ("use db", "show collections", ...) in the script into
     * their JavaScript method calls.
     */
    public static String transformShellHelperMethods(String script) {
        String[] lines = script.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean cr = line.endsWith("\r");
            String body = cr ? line.substring(0, line.length() - 1) : line;
            String transformed = transformLine(body);
            if (transformed != null) {
                lines[i] = transformed + (cr ? "\r" : "");
            }
        }
        return String.join("\n", lines);
    }

    /** The line's helper as a call, e.g. use("test"); null if the line holds no helper. */
    private static String transformLine(String line) {
        Matcher m = USE.matcher(line);
        if (m.matches()) {
            return m.group(1) + "use(" + convertToObjectIndexValue(m.group(2)) + ");" + comment(m.group(3));
        }
        m = SHOW.matcher(line);
        if (m.matches()) {
            return m.group(1) + "show(" + convertToObjectIndexValue(m.group(2))
                    + (m.group(3) == null ? "" : ", " + convertToObjectIndexValue(m.group(3))) + ");"
                    + comment(m.group(4));
        }
        m = BARE.matcher(line);
        if (m.matches()) {
            return m.group(1) + m.group(2) + "();" + comment(m.group(3));
        }
        return null;
    }

    private static String comment(String comment) {
        return comment == null ? "" : " " + comment;
    }
}
