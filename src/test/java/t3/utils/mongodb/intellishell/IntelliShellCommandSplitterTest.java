/*
 * Tests how IntelliShellCommandSplitter.getCommandSpans groups a script into CommandSpan ranges,
 * which span a caret or selection touches, the script IntelliShellServer.createScript builds for a
 * span, and JavaScript's rewriting of shell helpers and quoting of names. The spans of SCRIPT
 * found here are reused by the later checks, so a change in how statements are grouped shifts
 * every index those checks use.
 */
package t3.utils.mongodb.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.Test;

import t3.utils.JavaScript;

/**
 * The rules a run rests on: how a script splits into commands, which command a caret or selection
 * picks, the script the shell runs for a command, and the rewriting of shell helpers.
 */
class IntelliShellCommandSplitterTest {

    private static final String SCRIPT = "var n = 2; db.c.find()\n" // one command: two statements on a line
            + "db.c.find({a: 1})\n" // a call chain over two lines is one statement
            + "    .limit(n)\n"
            + "\n"
            + "function f() {\n  return 1;\n}\n";

    private static List<String> texts(String script) {
        // Spans include both ends, hence stopIndex + 1 for substring.
        return IntelliShellCommandSplitter.getCommandSpans(script).stream()
                .map(s -> script.substring(s.getStartIndex(), s.getStopIndex() + 1)).collect(Collectors.toList());
    }

    @Test
    void statementsSplitIntoCommandsByTheLinesTheyStartAndEndOn() {
        assertEquals(List.of("var n = 2; db.c.find()", "db.c.find({a: 1})\n    .limit(n)", "function f() {\n  return 1;\n}"),
                texts(SCRIPT));
        // Comments alone give no command.
        assertEquals(List.of(), texts("// only a comment\n"));
    }

    @Test
    void aCaretTouchesTheCommandItIsInOrRightAfterAndPicksTheOneAboveFromTheNextLine() {
        List<CommandSpan> spans = IntelliShellCommandSplitter.getCommandSpans(SCRIPT);
        // second is where the second command starts; afterSecond is just past ".limit(n)", at the
        // newline ending that command.
        int second = SCRIPT.indexOf("db.c.find({");
        int afterSecond = SCRIPT.indexOf("(n)") + 3;
        // A Point holds the selection's start and end; equal values are a caret.
        assertTrue(spans.get(1).isTouchedBySelection(new Point(second, second)));
        assertTrue(spans.get(1).isTouchedBySelection(new Point(afterSecond, afterSecond)));
        assertFalse(spans.get(0).isTouchedBySelection(new Point(second, second)));
        // a selection that ends where the next command starts does not touch it
        assertFalse(spans.get(1).isTouchedBySelection(new Point(0, second)));
        // One character further into the second command and the selection touches it.
        assertTrue(spans.get(1).isTouchedBySelection(new Point(0, second + 1)));
        // the empty line below the second command picks it, the line after that nothing
        int emptyLine = afterSecond + 1;
        assertTrue(spans.get(1).isCaretImmediatelyBelowCommand(new Point(emptyLine, emptyLine)));
        assertFalse(spans.get(0).isCaretImmediatelyBelowCommand(new Point(emptyLine, emptyLine)));
        assertFalse(spans.get(1).isCaretImmediatelyBelowCommand(new Point(emptyLine, emptyLine + 1)));
    }

    @Test
    void theLastExpressionGoesToTheHelperAndAFindWithCursorMethodsBecomesALiveCursor() {
        List<CommandSpan> spans = IntelliShellCommandSplitter.getCommandSpans(SCRIPT);
        // The last expression, db.c.find(), is passed to __dm.find as the collection, the find
        // arguments and the chained calls, while statements before it are kept in front.
        assertEquals("var n = 2; __dm.find(db.c, [], [])", IntelliShellServer.createScript(SCRIPT, spans.get(0), false));
        // limit(n) becomes ["limit", [n]], so n is still evaluated by the shell.
        assertEquals("__dm.find(db.c, [{a: 1}], [[\"limit\", [n]]])",
                IntelliShellServer.createScript(SCRIPT, spans.get(1), false));
        // A function declaration has no value and passes through unchanged.
        assertEquals("function f() {\n  return 1;\n}", IntelliShellServer.createScript(SCRIPT, spans.get(2), false));
        String notLive = "db.c.find().sort({a: 1}).count(); x = 1, 2";
        List<CommandSpan> other = IntelliShellCommandSplitter.getCommandSpans(notLive);
        // A chain ending in count() is no live cursor, so only the last statement goes to
        // __dm.out; the comma expression is parenthesized so it stays one argument.
        assertEquals("db.c.find().sort({a: 1}).count(); __dm.out((x = 1, 2))",
                IntelliShellServer.createScript(notLive, other.get(0), false));
        String count = "db.c.find().count()";
        assertEquals("__dm.out((db.c.find().count()))",
                IntelliShellServer.createScript(count, IntelliShellCommandSplitter.getCommandSpans(count).get(0), false));
        // With true the last value is assigned to __dm.last instead of being handed to a helper.
        assertEquals("var n = 2; __dm.last = (db.c.find())", IntelliShellServer.createScript(SCRIPT, spans.get(0), true));
    }

    @Test
    void shellHelpersBecomeCallsAndNamesBecomeIdentifiersOrIndexes() {
        // use and show become calls with quoted arguments, keeping indentation and trailing
        // comments, a bare it becomes it(), and var use = 1, where use is not a command word, is
        // left as is.
        assertEquals("use('shop'); // go\n  show('collections');\nit();\nvar use = 1\nshow('profile', 'x');",
                JavaScript.transformShellHelperMethods("use shop // go\n  show collections\nit\nvar use = 1\nshow profile x"));
        assertTrue(JavaScript.isValidJavaScriptVariableName("orders_2"));
        assertFalse(JavaScript.isValidJavaScriptVariableName("my-coll"));
        // Reserved words are refused even though their characters would be allowed.
        assertFalse(JavaScript.isValidJavaScriptVariableName("delete"));
        assertEquals("'my-coll'", JavaScript.convertToObjectIndexValue("my-coll"));
        // A name holding a single quote is wrapped in double quotes instead.
        assertEquals("\"it's\"", JavaScript.convertToObjectIndexValue("it's"));
        // With both kinds of quote, single quotes wrap it and the inner single quote is escaped.
        assertEquals("'a\\'\"b'", JavaScript.convertToObjectIndexValue("a'\"b"));
    }
}
