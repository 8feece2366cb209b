package t3.utils.mongodb.javascript.parser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Builds ECMAScript parsers over script source.
 */
public class Builder {

    /**
     * Builds a parser (lexer, token stream and parser) over the given source.
     */
    public static class Parser {

        private final String source;

        public Parser(String source) {
            this.source = source;
        }

        /**
         * A parser ready for program(). Syntax errors are not printed: the parser counts them, and
         * each one is left in the parse tree, as error nodes for the tokens recovery skipped or
         * found missing and as the exception of the rule context it occurred in.
         */
        public ECMAScriptParser build() {
            ECMAScriptLexer lexer = new ECMAScriptLexer(CharStreams.fromString(source == null ? "" : source));
            lexer.removeErrorListeners();
            ECMAScriptParser parser = new ECMAScriptParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            parser.addErrorListener(new BaseErrorListener() {
                @Override
                public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                        String msg, RecognitionException e) {
                    // Errors recovered in place (a token skipped or assumed) carry no exception.
                    ParserRuleContext ctx = parser.getContext();
                    if (ctx != null && ctx.exception == null) {
                        ctx.exception = e != null ? e : new InputMismatchException(parser);
                    }
                }
            });
            return parser;
        }
    }
}
