package t3.utils.mongodb.intellishell;

import java.util.List;

/**
 * Splits a script into the commands it runs.
 */
public class IntelliShellCommandSplitter {

    /**
     * The spans of the commands in the script text, in order.
     */
    public static List<CommandSpan> getCommandSpans(String text) {
        throw new UnsupportedOperationException("gap");
    }
}
