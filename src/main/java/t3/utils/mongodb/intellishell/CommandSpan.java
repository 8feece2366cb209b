package t3.utils.mongodb.intellishell;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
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
     * A caret touches it from its first character up to just after its last one.
     */
    public boolean isTouchedBySelection(Point selectionIdxs) {
        int start = getStartIndex();
        int stop = getStopIndex();
        if (selectionIdxs.x == selectionIdxs.y) {
            return selectionIdxs.x >= start && selectionIdxs.x <= stop + 1;
        }
        return selectionIdxs.x <= stop && selectionIdxs.y > start;
    }

    /**
     * True if the selection is a caret on the line directly below this span.
     */
    public boolean isCaretImmediatelyBelowCommand(Point selectionIdxs) {
        Token last = lastToken(sourceElementContexts.get(sourceElementContexts.size() - 1));
        if (selectionIdxs.x != selectionIdxs.y || last == null || selectionIdxs.x <= last.getStopIndex() + 1) {
            return false;
        }
        CharStream input = last.getInputStream();
        if (input == null || selectionIdxs.x > input.size()) {
            return false;
        }
        String between = input.getText(Interval.of(last.getStopIndex() + 1, selectionIdxs.x - 1));
        return between.chars().filter(c -> c == '\n').count() == 1;
    }

    /** The index of the span's first character. */
    int getStartIndex() {
        Token first = sourceElementContexts.get(0).getStart();
        return first == null || first.getType() == Token.EOF ? 0 : first.getStartIndex();
    }

    /** The index of the span's last character (its last token's, not the end of the input). */
    int getStopIndex() {
        Token last = lastToken(sourceElementContexts.get(sourceElementContexts.size() - 1));
        return last == null ? getStartIndex() - 1 : last.getStopIndex();
    }

    /** The line the span ends on (1 for the first line). */
    int getStopLine() {
        Token last = lastToken(sourceElementContexts.get(sourceElementContexts.size() - 1));
        return last == null ? 0 : last.getLine() + (int) last.getText().chars().filter(c -> c == '\n').count();
    }

    /** The last token of the tree that was read from the input (the end of input is none). */
    static Token lastToken(ParseTree tree) {
        if (tree instanceof TerminalNode) {
            Token token = ((TerminalNode) tree).getSymbol();
            return token.getType() == Token.EOF || token.getStartIndex() < 0 ? null : token;
        }
        for (int i = tree.getChildCount() - 1; i >= 0; i--) {
            Token token = lastToken(tree.getChild(i));
            if (token != null) {
                return token;
            }
        }
        return null;
    }

    /** The text of the tree in the input, from its first to its last token. */
    static String textOf(ParserRuleContext context, String input) {
        Token last = lastToken(context);
        if (context.getStart() == null || last == null || context.getStart().getType() == Token.EOF) {
            return "";
        }
        return input.substring(context.getStart().getStartIndex(), last.getStopIndex() + 1);
    }
}
