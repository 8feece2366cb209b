package t3.utils.mongodb.intellishell;

import java.util.List;

import org.eclipse.swt.graphics.Point;

import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

/**
 * One command of a script: the source elements that run together as a unit.
 */
public class CommandSpan {

    private final List<ECMAScriptParser.SourceElementContext> sourceElementContexts;

    public CommandSpan(List<ECMAScriptParser.SourceElementContext> sourceElementContexts) {
        this.sourceElementContexts = sourceElementContexts;
    }

    public List<ECMAScriptParser.SourceElementContext> getSourceElementContexts() {
        return sourceElementContexts;
    }

    /**
     * True if the selection (x = start, y = end; equal for a caret) overlaps or touches this span.
     */
    public boolean isTouchedBySelection(Point selectionIdxs) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * True if the selection is a caret on the line directly below this span.
     */
    public boolean isCaretImmediatelyBelowCommand(Point selectionIdxs) {
        throw new UnsupportedOperationException("gap");
    }
}
