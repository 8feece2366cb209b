package t3.utils.mongodb.intellishell;

import java.util.ArrayList;
import java.util.List;

import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

/**
 * Splits a script into the commands it runs: each top-level statement or function declaration is
 * a command, and statements that start on the line where the one before ends join its command
 * (e.g. "var n = 5; db.coll.find().limit(n)").
 */
public class IntelliShellCommandSplitter {

    /**
     * The spans of the commands in the script text, in order.
     */
    public static List<CommandSpan> getCommandSpans(String text) {
        ECMAScriptParser.ProgramContext program = new Builder.Parser(text).build().program();
        List<CommandSpan> spans = new ArrayList<>();
        if (program.sourceElements() == null) {
            return spans;
        }
        List<ECMAScriptParser.SourceElementContext> current = new ArrayList<>();
        int currentStopLine = -1;
        for (ECMAScriptParser.SourceElementContext element : program.sourceElements().sourceElement()) {
            if (CommandSpan.lastToken(element) == null) {
                continue; // nothing read from the input, e.g. after an error
            }
            if (!current.isEmpty() && element.getStart().getLine() != currentStopLine) {
                spans.add(new CommandSpan(current));
                current = new ArrayList<>();
            }
            current.add(element);
            currentStopLine = new CommandSpan(current).getStopLine();
        }
        if (!current.isEmpty()) {
            spans.add(new CommandSpan(current));
        }
        return spans;
    }
}
