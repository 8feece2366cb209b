/*
 * Tests the ANTLR script parser: walk parses a script with Builder.Parser and walks the tree with
 * an anonymous T3ECMAParserListener whose enterRootFunctionCall hands the listener and the call
 * context to a consumer. The tests then read those calls with getCollectionNameFromDBCall,
 * parseObjectLiteral and normalizeMap, and with ParserHelpers' argument, property and list
 * readers. Syntax errors come from the listener's getSyntaxErrors and from the parser itself, and
 * JSFunctionExpression is checked on single function texts.
 */
package t3.utils.mongodb.javascript.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.jupiter.api.Test;

/**
 * The script parser's rules: which calls are roots and which collection they name, the values
 * read from object literals, source text, syntax errors and function expressions.
 */
class ScriptParserTest {

    /** Walks the script, handing each root call to the consumer; returns the listener. */
    private static T3ECMAParserListener walk(String script, Consumer<Object[]> onCall) {
        T3ECMAParserListener listener = new T3ECMAParserListener(script) {
            @Override
            protected void enterRootFunctionCall(ECMAScriptParser.ArgumentsExpressionContext argCtx) {
                // A Consumer takes one argument, so the listener and the call context travel as a
                // two-element array in that order.
                onCall.accept(new Object[] { this, argCtx });
            }
        };
        // The walker visits the tree depth-first, so root calls reach the consumer in source
        // order.
        ParseTreeWalker.DEFAULT.walk(listener, new Builder.Parser(script).build().program());
        return listener;
    }

    @Test
    void rootCallsAndTheCollectionsTheyName() {
        // Collections are named by a dot, a bracket index, getCollection(...), a dotted
        // subcollection and a variable; find, db.aggregate with no collection and a receiver other
        // than db name none.
        String script = "var name = 'x-y';\n db.a.aggregate([]);\n db['b-c'].aggregate([]);\n"
                + "db.getCollection('d.e').aggregate([]);\n db.f.g.aggregate([]).toArray();\n db[name].aggregate([]);\n"
                + "db.h.find({}); db.aggregate([]); other.i.aggregate([]); db.k['aggregate']()\n"
                + "if (true) { db.j.aggregate([]) }\n var r = db.l.aggregate([])";
        List<String> names = new ArrayList<>();
        walk(script, call -> {
            String name = ((T3ECMAParserListener) call[0]).getCollectionNameFromDBCall((ECMAScriptParser.ArgumentsExpressionContext) call[1], "aggregate");
            // Calls that give no collection name return null and are skipped.
            if (name != null) {
                names.add(name);
            }
        });
        // db[name] resolves through the var to x-y, f.g keeps its dot, the chained toArray does
        // not hide the aggregate, and calls inside an if block or a var initializer still count.
        assertEquals(List.of("a", "b-c", "d.e", "f.g", "x-y", "k", "j", "l"), names);
    }

    @Test
    void objectLiteralValuesThroughVariables() {
        // spec and limit are variables that the object literal below uses by name.
        String script = "var limit = 5; var spec = {b: [1, 'two', true, null]};\n"
                + "f({a: spec, 'q\"k': \"a\\n\\u0041\", 0x10: -2.5, n: limit, big: 12345678901, h: 0x1F, d: ISODate('2020-01-01')})";
        List<Map<String, Object>> maps = new ArrayList<>();
        walk(script, call -> {
            T3ECMAParserListener listener = (T3ECMAParserListener) call[0];
            ECMAScriptParser.SingleExpressionContext arg = ParserHelpers.getArguments((ECMAScriptParser.ArgumentsExpressionContext) call[1]).get(0);
            maps.add(listener.normalizeMap(listener.parseObjectLiteral((ECMAScriptParser.ObjectLiteralExpressionContext) arg)));
        });
        Map<String, Object> expected = new LinkedHashMap<>();
        // The variable spec is replaced by the object it holds.
        expected.put("a", Map.of("b", Arrays.asList(1, "two", true, null)));
        expected.put("q\"k", "a\nA");
        // The hex key 0x10 becomes the string "16".
        expected.put("16", -2.5);
        expected.put("n", 5);
        // 12345678901 is above Integer.MAX_VALUE, 2147483647, so it becomes a Long while the
        // smaller numbers stay Integer.
        expected.put("big", 12345678901L);
        expected.put("h", 31);
        // A constructor call such as ISODate(...) stays as its source text.
        expected.put("d", "ISODate('2020-01-01')");
        assertEquals(List.of(expected), maps);
        // normalizeMap gives maps and lists that refuse changes, nested ones included.
        assertThrows(UnsupportedOperationException.class, () -> maps.get(0).put("x", 1));
        assertThrows(UnsupportedOperationException.class, () -> ((List<?>) ((Map<?, ?>) maps.get(0).get("a")).get("b")).clear());
    }

    @Test
    void propertyEntriesKeepTheirSourceText() {
        // The first argument holds a quoted key, a surrogate pair and a comment; the second is an
        // array with a hole.
        String script = "f({\"$match\": {s: '\uD83D\uDE00', // note\n  n: 1}, $limit: 2}, [1,,2])";
        List<ParserHelpers.ObjectPropertyEntry> entries = new ArrayList<>();
        List<Integer> listSizes = new ArrayList<>();
        walk(script, call -> {
            List<ECMAScriptParser.SingleExpressionContext> args = ParserHelpers.getArguments((ECMAScriptParser.ArgumentsExpressionContext) call[1]);
            entries.addAll(ParserHelpers.getExtendedPropertyEntries((ECMAScriptParser.ObjectLiteralExpressionContext) args.get(0), script));
            listSizes.add(ParserHelpers.getList((ECMAScriptParser.ArrayLiteralExpressionContext) args.get(1)).size());
        });
        assertEquals("$match", entries.get(0).propertyName);
        // An entry's source is the exact text of its value, comment and line break included.
        assertEquals("{s: '\uD83D\uDE00', // note\n  n: 1}", entries.get(0).source);
        assertEquals("$limit", entries.get(1).propertyName);
        assertEquals("2", entries.get(1).source);
        // [1,,2] gives a list of size 2, so the hole is left out.
        assertEquals(List.of(2), listSizes);

        List<Exception> errors = new ArrayList<>();
        // A getter is not a plain property entry, so getExtendedPropertyEntries throws
        // IllegalArgumentException for it.
        walk("f({get a() { return 1 }})", call -> {
            try {
                ParserHelpers.getExtendedPropertyEntries((ECMAScriptParser.ObjectLiteralExpressionContext) ParserHelpers
                        .getArguments((ECMAScriptParser.ArgumentsExpressionContext) call[1]).get(0), "");
            } catch (IllegalArgumentException e) {
                errors.add(e);
            }
        });
        // The script has one root call, so exactly one error is caught.
        assertEquals(1, errors.size());
    }

    @Test
    void syntaxErrorsAreListedInSourceOrder() {
        // A comment after the code adds no error.
        assertEquals(List.of(), walk("db.c.aggregate([{$limit: 1}])\n// done", call -> { }).getSyntaxErrors());
        List<String> unclosed = walk("db.c.aggregate([{$limit: 1}", call -> { }).getSyntaxErrors();
        // The text is 27 characters long; position 27 is just past its end, so positions count
        // from 0 while lines count from 1.
        assertTrue(unclosed.contains("Error at line 1, position 27: unexpected end of script"), unclosed.toString());
        // '#' is at index 4 of "y = #2".
        assertEquals(List.of("Error at line 2, position 4: unexpected '#'"), walk("x = 1\ny = #2", call -> { }).getSyntaxErrors());
        List<String> two = walk("a(;\nb(]", call -> { }).getSyntaxErrors();
        // The parser may report more than one error per line, hence only the first and last are
        // checked for their lines.
        assertTrue(two.size() >= 2 && two.get(0).contains("line 1") && two.get(two.size() - 1).contains("line 2"), two.toString());

        // The parser built by Builder.Parser counts its own errors: a var without a name gives
        // one.
        ECMAScriptParser parser = new Builder.Parser("var = 3").build();
        parser.program();
        assertEquals(1, parser.getNumberOfSyntaxErrors());
    }

    @Test
    void functionExpressions() {
        // A trailing semicolon and line break after the function are accepted.
        JSFunctionExpression sum = new JSFunctionExpression("function (a, b) { return a + b; };\n");
        assertTrue(sum.isValid());
        assertEquals(List.of("a", "b"), sum.getArgumentList());
        // A named function with a trailing comment is accepted and has no arguments.
        JSFunctionExpression named = new JSFunctionExpression("function add() { return 1 } // one");
        assertTrue(named.isValid());
        assertEquals(List.of(), named.getArgumentList());
        // Refused: empty text, an expression that is no function, an unfinished body, a function
        // followed by more expression, and two declarations; each gives an empty argument list
        // instead of throwing.
        for (String notOne : new String[] { "", "1 + 2", "function (a) { return", "function () {}) + (1", "function a() {} function b() {}" }) {
            JSFunctionExpression expr = new JSFunctionExpression(notOne);
            assertFalse(expr.isValid(), notOne);
            assertEquals(List.of(), expr.getArgumentList());
        }
    }
}
