package t3.utils.mongodb.javascript.parser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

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
        ECMAScriptParser.ArgumentListContext list = argCtx.arguments().argumentList();
        return list == null ? Collections.emptyList() : list.singleExpression();
    }

    /**
     * The element expressions of an array literal, in source order. Holes ([1,,2]) are left out.
     */
    public static List<ECMAScriptParser.SingleExpressionContext> getList(ECMAScriptParser.ArrayLiteralExpressionContext arrayCtx) {
        ECMAScriptParser.ElementListContext list = arrayCtx.arrayLiteral().elementList();
        return list == null ? Collections.emptyList() : list.singleExpression();
    }

    /**
     * The properties of an object literal, each with its value's text as written in source
     * (comments and line breaks kept). A getter or setter is refused.
     */
    public static List<ObjectPropertyEntry> getExtendedPropertyEntries(ECMAScriptParser.ObjectLiteralExpressionContext objCtx, String source) {
        List<ObjectPropertyEntry> result = new ArrayList<>();
        ECMAScriptParser.PropertyNameAndValueListContext list = objCtx.objectLiteral().propertyNameAndValueList();
        if (list == null) {
            return result;
        }
        for (ECMAScriptParser.PropertyAssignmentContext assignment : list.propertyAssignment()) {
            if (!(assignment instanceof ECMAScriptParser.PropertyExpressionAssignmentContext)) {
                throw new IllegalArgumentException("getters and setters are not supported: " + assignment.getText());
            }
            ECMAScriptParser.PropertyExpressionAssignmentContext property = (ECMAScriptParser.PropertyExpressionAssignmentContext) assignment;
            result.add(new ObjectPropertyEntry(propertyName(property.propertyName()), sourceText(property.singleExpression(), source)));
        }
        return result;
    }

    /**
     * The name a property name stands for: an identifier or reserved word as is, a string
     * literal's value, a number's canonical text ({0x10: 1} names "16").
     */
    static String propertyName(ECMAScriptParser.PropertyNameContext ctx) {
        if (ctx.StringLiteral() != null) {
            return unquote(ctx.StringLiteral().getText());
        }
        if (ctx.numericLiteral() != null) {
            Number number = parseNumber(ctx.numericLiteral().getText());
            double d = number.doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
        }
        return ctx.getText();
    }

    /**
     * The text of a parse tree node as written in source. Token indexes count code points, so
     * they are mapped onto the string's chars.
     */
    static String sourceText(ParserRuleContext ctx, String source) {
        Token start = ctx.getStart();
        Token stop = ctx.getStop();
        if (start == null || stop == null || stop.getStopIndex() < start.getStartIndex()) {
            return "";
        }
        int begin = source.offsetByCodePoints(0, start.getStartIndex());
        int end = source.offsetByCodePoints(begin, stop.getStopIndex() - start.getStartIndex() + 1);
        return source.substring(begin, end);
    }

    /**
     * The value of a JavaScript number literal: decimal, hexadecimal (0x1F) or octal (017). A
     * whole number without fraction or exponent gives an Integer, or a Long when it does not fit;
     * any other gives a Double.
     */
    static Number parseNumber(String text) {
        String lower = text.toLowerCase();
        BigInteger value;
        if (lower.startsWith("0x")) {
            value = new BigInteger(lower.substring(2), 16);
        }
        else if (lower.length() > 1 && lower.startsWith("0") && lower.chars().allMatch(ch -> ch >= '0' && ch <= '7')) {
            value = new BigInteger(lower.substring(1), 8);
        }
        else if (lower.contains(".") || lower.contains("e")) {
            return Double.valueOf(lower);
        }
        else {
            value = new BigInteger(lower);
        }
        if (value.bitLength() < 32) {
            return value.intValue();
        }
        return value.bitLength() < 64 ? (Number) value.longValue() : (Number) value.doubleValue();
    }

    /**
     * The value of a JavaScript string literal, quotes removed and escapes resolved.
     */
    static String unquote(String literal) {
        StringBuilder result = new StringBuilder();
        int end = literal.length() - 1;
        for (int i = 1; i < end; i++) {
            char c = literal.charAt(i);
            if (c != '\\') {
                result.append(c);
                continue;
            }
            char e = literal.charAt(++i);
            switch (e) {
                case 'n': result.append('\n'); break;
                case 't': result.append('\t'); break;
                case 'r': result.append('\r'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'v': result.append('\u000B'); break;
                case '0': result.append('\0'); break;
                case 'x':
                    result.append((char) Integer.parseInt(literal.substring(i + 1, i + 3), 16));
                    i += 2;
                    break;
                case 'u':
                    result.append((char) Integer.parseInt(literal.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                case '\r':
                    // A line continuation stands for nothing; \r\n counts as one line break.
                    if (i + 1 < end && literal.charAt(i + 1) == '\n') {
                        i++;
                    }
                    break;
                case '\n':
                case '\u2028':
                case '\u2029':
                    break;
                default:
                    result.append(e);
            }
        }
        return result.toString();
    }
}
