package t3.utils.mongodb.javascript.parser;

import java.util.List;

/**
 * Helpers that read parts of an ECMAScript parse tree.
 */
public class ParserHelpers {

    /**
     * One property of an object literal: its name and the source text of its value.
     */
    public static class ObjectPropertyEntry {

        public final String propertyName;
        public final String source;

        public ObjectPropertyEntry(String propertyName, String source) {
            this.propertyName = propertyName;
            this.source = source;
        }
    }

    /**
     * The argument expressions of a call, in source order.
     */
    public static List<ECMAScriptParser.SingleExpressionContext> getArguments(ECMAScriptParser.ArgumentsExpressionContext argCtx) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The element expressions of an array literal, in source order.
     */
    public static List<ECMAScriptParser.SingleExpressionContext> getList(ECMAScriptParser.ArrayLiteralExpressionContext arrayCtx) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The properties of an object literal, each with its value's text as written in source.
     */
    public static List<ObjectPropertyEntry> getExtendedPropertyEntries(ECMAScriptParser.ObjectLiteralExpressionContext objCtx, String source) {
        throw new UnsupportedOperationException("gap");
    }
}
