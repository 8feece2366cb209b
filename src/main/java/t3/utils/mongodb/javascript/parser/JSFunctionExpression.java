package t3.utils.mongodb.javascript.parser;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * A JavaScript function expression parsed from source: whether it is one, and its parameter names.
 * Valid is a source that is exactly one function expression, named or not, such as
 * "function (a, b) { return a + b; }"; anything else, the empty text included, is not valid and
 * has no parameters.
 */
public class JSFunctionExpression {

    private boolean valid;
    private List<String> argumentList;

    public JSFunctionExpression(String source) {
        this.argumentList = Collections.emptyList();
        // In parentheses the function is an expression, not a declaration (which needs a name);
        // the line break keeps a trailing line comment from swallowing the closing parenthesis.
        // Trailing semicolons are dropped ("function () {};").
        String text = source == null ? "" : source.replaceAll("[\\s;]+$", "");
        ECMAScriptParser parser = new Builder.Parser("(" + text + "\n)").build();
        ECMAScriptParser.ProgramContext program = parser.program();
        boolean[] errorNodes = { false };
        ParseTreeWalker.DEFAULT.walk(new ECMAScriptBaseListener() {
            @Override
            public void visitErrorNode(ErrorNode node) {
                errorNodes[0] = true;
            }
        }, program);
        if (parser.getNumberOfSyntaxErrors() > 0 || errorNodes[0] || program.sourceElements() == null
                || program.sourceElements().sourceElement().size() != 1) {
            return;
        }
        ECMAScriptParser.StatementContext statement = program.sourceElements().sourceElement(0).statement();
        if (statement == null || statement.expressionStatement() == null) {
            return;
        }
        List<ECMAScriptParser.SingleExpressionContext> expressions = statement.expressionStatement().expressionSequence().singleExpression();
        if (expressions.size() != 1 || !(expressions.get(0) instanceof ECMAScriptParser.ParenthesizedExpressionContext)) {
            return;
        }
        List<ECMAScriptParser.SingleExpressionContext> inner = ((ECMAScriptParser.ParenthesizedExpressionContext) expressions.get(0))
                .expressionSequence().singleExpression();
        if (inner.size() != 1 || !(inner.get(0) instanceof ECMAScriptParser.FunctionExpressionContext)) {
            return;
        }
        ECMAScriptParser.FormalParameterListContext parameters = ((ECMAScriptParser.FunctionExpressionContext) inner.get(0)).formalParameterList();
        this.argumentList = parameters == null ? Collections.emptyList()
                : parameters.Identifier().stream().map(TerminalNode::getText).collect(Collectors.toList());
        this.valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    public List<String> getArgumentList() {
        return argumentList;
    }
}
