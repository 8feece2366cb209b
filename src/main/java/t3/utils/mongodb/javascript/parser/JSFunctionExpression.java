package t3.utils.mongodb.javascript.parser;

import java.util.List;

/**
 * A JavaScript function expression parsed from source: whether it is one, and its parameter names.
 */
public class JSFunctionExpression {

    private boolean valid;
    private List<String> argumentList;

    public JSFunctionExpression(String source) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isValid() {
        return valid;
    }

    public List<String> getArgumentList() {
        return argumentList;
    }
}
