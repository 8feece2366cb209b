package t3.utils.mongodb.javascript.parser;

import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Walks a parsed script and reports each call at the root of a statement through
 * enterRootFunctionCall. Also offers helpers that resolve variables and read object literals.
 */
public abstract class T3ECMAParserListener extends ECMAScriptBaseListener {

    protected final String source;

    public T3ECMAParserListener(String source) {
        this.source = source;
    }

    /**
     * Called for each function call at the root of a statement, e.g. db.coll.aggregate(...).
     */
    protected abstract void enterRootFunctionCall(ECMAScriptParser.ArgumentsExpressionContext argCtx);

    public List<String> getSyntaxErrors() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The collection name of a db.&lt;collection&gt;.&lt;method&gt;(...) call, or null when the call is
     * not such a call of the given method.
     */
    protected String getCollectionNameFromDBCall(ECMAScriptParser.ArgumentsExpressionContext argCtx, String method) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * For an identifier naming a variable declared earlier in the script, the expression it was
     * initialised with; any other expression as is.
     */
    protected ParserRuleContext getFromVar(ParserRuleContext ctx) {
        throw new UnsupportedOperationException("gap");
    }

    protected Map<String, Object> parseObjectLiteral(ECMAScriptParser.ObjectLiteralExpressionContext objCtx) {
        throw new UnsupportedOperationException("gap");
    }

    protected Map<String, Object> normalizeMap(Map<String, Object> map) {
        throw new UnsupportedOperationException("gap");
    }
}
