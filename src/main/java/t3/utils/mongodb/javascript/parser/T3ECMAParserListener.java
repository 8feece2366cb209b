package t3.utils.mongodb.javascript.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;

/**
 * Walks a parsed script and reports each call at the root of a statement through
 * enterRootFunctionCall. Also offers helpers that resolve variables and read object literals.
 */
public abstract class T3ECMAParserListener extends ECMAScriptBaseListener {

    /** How many variable-to-variable steps getFromVar follows before it gives up (var a = b, b = a). */
    private static final int MAX_VARIABLE_STEPS = 64;

    protected final String source;

    /** The syntax errors keyed by position (zero-padded line and column, then text), so they list in source order. */
    private final TreeMap<String, String> syntaxErrors = new TreeMap<>();
    private final Map<String, ParserRuleContext> variables = new HashMap<>();

    public T3ECMAParserListener(String source) {
        this.source = source;
    }

    /**
     * Called for each function call at the root of a statement, e.g. db.coll.aggregate(...).
     */
    protected abstract void enterRootFunctionCall(ECMAScriptParser.ArgumentsExpressionContext argCtx);

    /**
     * Each expression of an expression statement, and each variable's initial value, is a root.
     * A root that is a call chain (db.coll.aggregate([...]).toArray()) reports each call of the
     * chain, in source order.
     */
    @Override
    public void enterExpressionStatement(ECMAScriptParser.ExpressionStatementContext ctx) {
        if (ctx.expressionSequence() != null) {
            ctx.expressionSequence().singleExpression().forEach(this::reportCalls);
        }
    }

    @Override
    public void enterVariableDeclaration(ECMAScriptParser.VariableDeclarationContext ctx) {
        if (ctx.Identifier() != null && ctx.initialiser() != null && ctx.initialiser().singleExpression() != null) {
            variables.put(ctx.Identifier().getText(), ctx.initialiser().singleExpression());
            reportCalls(ctx.initialiser().singleExpression());
        }
    }

    @Override
    public void enterAssignmentExpression(ECMAScriptParser.AssignmentExpressionContext ctx) {
        if (ctx.singleExpression().size() == 2 && ctx.singleExpression(0) instanceof ECMAScriptParser.IdentifierExpressionContext) {
            variables.put(ctx.singleExpression(0).getText(), ctx.singleExpression(1));
        }
    }

    private void reportCalls(ECMAScriptParser.SingleExpressionContext expr) {
        List<ECMAScriptParser.ArgumentsExpressionContext> calls = new ArrayList<>();
        while (expr != null) {
            if (expr instanceof ECMAScriptParser.ArgumentsExpressionContext) {
                calls.add((ECMAScriptParser.ArgumentsExpressionContext) expr);
                expr = ((ECMAScriptParser.ArgumentsExpressionContext) expr).singleExpression();
            }
            else if (expr instanceof ECMAScriptParser.MemberDotExpressionContext) {
                expr = ((ECMAScriptParser.MemberDotExpressionContext) expr).singleExpression();
            }
            else if (expr instanceof ECMAScriptParser.MemberIndexExpressionContext) {
                expr = ((ECMAScriptParser.MemberIndexExpressionContext) expr).singleExpression();
            }
            else {
                break;
            }
        }
        Collections.reverse(calls);
        calls.forEach(this::enterRootFunctionCall);
    }

    /**
     * Tokens the parser skipped or found missing while recovering.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {
        addSyntaxError(node.getSymbol());
    }

    /**
     * Rules the parser could not match; Builder's parsers mark every reported error this way.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
        if (ctx.exception != null) {
            Token token = ctx.exception.getOffendingToken();
            addSyntaxError(token != null ? token : ctx.getStart());
        }
    }

    private void addSyntaxError(Token token) {
        String text = token.getText();
        String what;
        if (token.getType() == Token.EOF) {
            what = "unexpected end of script";
        }
        else if (text != null && text.startsWith("<missing ")) {
            what = text.substring(1, text.length() - 1);
        }
        else {
            what = "unexpected '" + text + "'";
        }
        syntaxErrors.put(String.format("%09d:%09d:%s", token.getLine(), token.getCharPositionInLine(), what),
                "Error at line " + token.getLine() + ", position " + token.getCharPositionInLine() + ": " + what);
    }

    /**
     * The syntax errors met so far in the walk, each once, in source order.
     */
    public List<String> getSyntaxErrors() {
        return new ArrayList<>(syntaxErrors.values());
    }

    /**
     * The collection name of a db.&lt;collection&gt;.&lt;method&gt;(...) call, or null when the call is
     * not such a call of the given method. The collection may be written db.coll, db.a.b (the
     * collection "a.b"), db['coll'] or db.getCollection('coll').
     */
    protected String getCollectionNameFromDBCall(ECMAScriptParser.ArgumentsExpressionContext argCtx, String method) {
        ECMAScriptParser.SingleExpressionContext callee = argCtx.singleExpression();
        if (callee instanceof ECMAScriptParser.MemberDotExpressionContext) {
            ECMAScriptParser.MemberDotExpressionContext member = (ECMAScriptParser.MemberDotExpressionContext) callee;
            return method.equals(member.identifierName().getText()) ? collectionName(member.singleExpression()) : null;
        }
        if (callee instanceof ECMAScriptParser.MemberIndexExpressionContext) {
            ECMAScriptParser.MemberIndexExpressionContext member = (ECMAScriptParser.MemberIndexExpressionContext) callee;
            return method.equals(stringValue(member.expressionSequence())) ? collectionName(member.singleExpression()) : null;
        }
        return null;
    }

    private String collectionName(ECMAScriptParser.SingleExpressionContext target) {
        String name;
        ECMAScriptParser.SingleExpressionContext owner;
        if (target instanceof ECMAScriptParser.MemberDotExpressionContext) {
            name = ((ECMAScriptParser.MemberDotExpressionContext) target).identifierName().getText();
            owner = ((ECMAScriptParser.MemberDotExpressionContext) target).singleExpression();
        }
        else if (target instanceof ECMAScriptParser.MemberIndexExpressionContext) {
            name = stringValue(((ECMAScriptParser.MemberIndexExpressionContext) target).expressionSequence());
            owner = ((ECMAScriptParser.MemberIndexExpressionContext) target).singleExpression();
        }
        else if (target instanceof ECMAScriptParser.ArgumentsExpressionContext) {
            ECMAScriptParser.ArgumentsExpressionContext call = (ECMAScriptParser.ArgumentsExpressionContext) target;
            List<ECMAScriptParser.SingleExpressionContext> args = ParserHelpers.getArguments(call);
            if (!(call.singleExpression() instanceof ECMAScriptParser.MemberDotExpressionContext) || args.size() != 1) {
                return null;
            }
            ECMAScriptParser.MemberDotExpressionContext callee = (ECMAScriptParser.MemberDotExpressionContext) call.singleExpression();
            boolean isGetCollection = "getCollection".equals(callee.identifierName().getText()) && isDb(callee.singleExpression());
            return isGetCollection ? stringValue(getFromVar(args.get(0))) : null;
        }
        else {
            return null;
        }
        if (name == null) {
            return null;
        }
        if (isDb(owner)) {
            return name;
        }
        String ownerName = collectionName(owner);
        return ownerName == null ? null : ownerName + "." + name;
    }

    private static boolean isDb(ECMAScriptParser.SingleExpressionContext expr) {
        return expr instanceof ECMAScriptParser.IdentifierExpressionContext && "db".equals(expr.getText());
    }

    /**
     * The value of a string literal (also through a variable), or null for any other expression.
     */
    private String stringValue(ParserRuleContext ctx) {
        if (ctx instanceof ECMAScriptParser.ExpressionSequenceContext) {
            List<ECMAScriptParser.SingleExpressionContext> exprs = ((ECMAScriptParser.ExpressionSequenceContext) ctx).singleExpression();
            if (exprs.size() != 1) {
                return null;
            }
            ctx = getFromVar(exprs.get(0));
        }
        if (ctx instanceof ECMAScriptParser.LiteralExpressionContext) {
            ECMAScriptParser.LiteralContext literal = ((ECMAScriptParser.LiteralExpressionContext) ctx).literal();
            return literal.StringLiteral() == null ? null : ParserHelpers.unquote(literal.StringLiteral().getText());
        }
        return null;
    }

    /**
     * For an identifier naming a variable declared earlier in the script, the expression it was
     * initialised with; any other expression as is.
     */
    protected ParserRuleContext getFromVar(ParserRuleContext ctx) {
        ParserRuleContext current = ctx;
        for (int step = 0; step < MAX_VARIABLE_STEPS && current instanceof ECMAScriptParser.IdentifierExpressionContext; step++) {
            ParserRuleContext value = variables.get(current.getText());
            if (value == null) {
                break;
            }
            current = value;
        }
        return current;
    }

    /**
     * The properties of an object literal with their values: nested objects as maps, arrays as
     * lists, strings, numbers (Integer, Long or Double), booleans and null as such, variables as
     * their values, any other expression (ISODate(...), a function) as its source text.
     */
    protected Map<String, Object> parseObjectLiteral(ECMAScriptParser.ObjectLiteralExpressionContext objCtx) {
        Map<String, Object> result = new LinkedHashMap<>();
        ECMAScriptParser.PropertyNameAndValueListContext list = objCtx.objectLiteral().propertyNameAndValueList();
        if (list == null) {
            return result;
        }
        for (ECMAScriptParser.PropertyAssignmentContext assignment : list.propertyAssignment()) {
            if (!(assignment instanceof ECMAScriptParser.PropertyExpressionAssignmentContext)) {
                throw new IllegalArgumentException("getters and setters are not supported: " + assignment.getText());
            }
            ECMAScriptParser.PropertyExpressionAssignmentContext property = (ECMAScriptParser.PropertyExpressionAssignmentContext) assignment;
            result.put(ParserHelpers.propertyName(property.propertyName()), valueOf(property.singleExpression()));
        }
        return result;
    }

    private Object valueOf(ParserRuleContext expr) {
        ParserRuleContext ctx = getFromVar(expr);
        if (isAncestor(ctx, expr)) {
            return ParserHelpers.sourceText(expr, source);
        }
        if (ctx instanceof ECMAScriptParser.ObjectLiteralExpressionContext) {
            return parseObjectLiteral((ECMAScriptParser.ObjectLiteralExpressionContext) ctx);
        }
        if (ctx instanceof ECMAScriptParser.ArrayLiteralExpressionContext) {
            List<Object> values = new ArrayList<>();
            ParserHelpers.getList((ECMAScriptParser.ArrayLiteralExpressionContext) ctx).forEach(element -> values.add(valueOf(element)));
            return values;
        }
        if (ctx instanceof ECMAScriptParser.LiteralExpressionContext) {
            ECMAScriptParser.LiteralContext literal = ((ECMAScriptParser.LiteralExpressionContext) ctx).literal();
            if (literal.NullLiteral() != null) {
                return null;
            }
            if (literal.BooleanLiteral() != null) {
                return Boolean.valueOf(literal.getText());
            }
            if (literal.StringLiteral() != null) {
                return ParserHelpers.unquote(literal.getText());
            }
            if (literal.numericLiteral() != null) {
                return ParserHelpers.parseNumber(literal.getText());
            }
        }
        if (ctx instanceof ECMAScriptParser.UnaryMinusExpressionContext) {
            Object operand = valueOf(((ECMAScriptParser.UnaryMinusExpressionContext) ctx).singleExpression());
            if (operand instanceof Integer) {
                return -(Integer) operand;
            }
            if (operand instanceof Long) {
                return -(Long) operand;
            }
            if (operand instanceof Double) {
                return -(Double) operand;
            }
        }
        return ParserHelpers.sourceText(ctx, source);
    }

    private static boolean isAncestor(ParserRuleContext ancestor, ParserRuleContext node) {
        for (ParserRuleContext parent = node.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unmodifiable copy, nested maps and lists copied the same way; a null map gives an empty
     * one. Key order is kept.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> normalizeMap(Map<String, Object> map) {
        if (map == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, normalizeValue(value)));
        return Collections.unmodifiableMap(result);
    }

    @SuppressWarnings("unchecked")
    private Object normalizeValue(Object value) {
        if (value instanceof Map) {
            return normalizeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<Object>) value).forEach(element -> copy.add(normalizeValue(element)));
            return Collections.unmodifiableList(copy);
        }
        return value;
    }
}
