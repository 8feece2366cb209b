package t3.utils;

/**
 * JavaScript source helpers for the mongo shell.
 */
public class JavaScript {

    /**
     * Whether the name can be used as a JavaScript identifier (e.g. after "db.").
     */
    public static boolean isValidJavaScriptVariableName(String name) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The name as a quoted string literal for use as an object index: db['my-coll'].
     */
    public static String convertToObjectIndexValue(String name) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Rewrites shell helper commands ("use db", "show collections", ...) in the script into
     * their JavaScript method calls.
     */
    public static String transformShellHelperMethods(String script) {
        throw new UnsupportedOperationException("gap");
    }
}
