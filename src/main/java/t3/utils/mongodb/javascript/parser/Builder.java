package t3.utils.mongodb.javascript.parser;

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

        public ECMAScriptParser build() {
            throw new UnsupportedOperationException("gap");
        }
    }
}
