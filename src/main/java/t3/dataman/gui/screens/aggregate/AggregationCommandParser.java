/*
 * Finds aggregate calls in JavaScript source and hands each one, split into stages, to a subclass.
 * parse walks the program tree with one listener, created in the constructor and shared with
 * getSyntaxErrors. For each root call that getCollectionNameFromDBCall ties to a collection, the
 * listener checks the argument layout, turns every stage into an operator name and re-indented
 * source text, and calls newAggregateCommand. A failure on one call is wrapped with its collection
 * name and passed to exceptionOnAggregateCommand.
 */
package t3.dataman.gui.screens.aggregate;

import static java.lang.Math.min;
import static t3.utils.StringHelpers.nullOrToString;
import static t3.utils.StringHelpers.nullToEmpty;
import static t3.utils.mongodb.javascript.parser.ParserHelpers.getArguments;
import static t3.utils.mongodb.javascript.parser.ParserHelpers.getExtendedPropertyEntries;
import static t3.utils.mongodb.javascript.parser.ParserHelpers.getList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.javascript.parser.ParserHelpers.ObjectPropertyEntry;
import t3.utils.mongodb.javascript.parser.T3ECMAParserListener;

public abstract class AggregationCommandParser {

    protected String source;
    protected ParserListener parserListener;


    public AggregationCommandParser(String source) {
        this.source = source;

        this.parserListener = new ParserListener();
    }

    /**
     * Each call builds a fresh parser over source but walks it with the same listener made in the
     * constructor.
     */
    public void parse() {
        // construct a parser for the source
        ECMAScriptParser parser = new Builder.Parser(source).build();

        // launch parsing
        ParseTreeWalker.DEFAULT.walk(parserListener, parser.program());

    }

    public List<String> getSyntaxErrors() {
        return parserListener.getSyntaxErrors();
    }

    /**
     * Receives the collection name, the stages in source order as (operator, stage source) pairs,
     * and the options after normalizeMap; the stage list is empty when the call had no arguments.
     */
    abstract protected void newAggregateCommand(String collectionName, List<Pair<String, String>> stageSource, Map<String, Object> options);


    protected class ParserListener extends T3ECMAParserListener {

        ParserListener() {
            super(AggregationCommandParser.this.source);
        }

        @Override
        protected void enterRootFunctionCall(ECMAScriptParser.ArgumentsExpressionContext argCtx) {
            String callRoot = argCtx.singleExpression().getText();
            // Only this exact call text is skipped with a warning, and the check comes before the
            // collection lookup.
            if (callRoot.equals("db.runCommand")) {
                Logger.warn("found a db.runCommand call(.) ignoring...");
                return;
            }
            String collectionName = nullToEmpty(getCollectionNameFromDBCall(argCtx, "aggregate"));
            // A null or empty name skips the call silently, without reaching the error handler.
            if (collectionName.isEmpty()) {
                return;
            }
            try {
                // Each argument goes through getFromVar before its kind is checked, so the checks
                // below apply to what that returns.
                List<ParserRuleContext> args = getArguments(argCtx)
                        .stream()
                        .map(this::getFromVar)
                        .collect(Collectors.toList());

                List<ECMAScriptParser.ObjectLiteralExpressionContext> stages = null;
                Map<String, Object> options = Collections.emptyMap();

                // Three layouts are accepted: no arguments (no stages), an array of stages with an
                // optional options object, or any number of stage objects given directly.
                if (args.isEmpty()) {
                    Logger.debug("empty aggregate command");
                    stages = Collections.emptyList();
                }
                else if (args.get(0) instanceof ECMAScriptParser.ArrayLiteralExpressionContext) {
                    Logger.debug("db.{0}.aggregate( [array], {possible options}", collectionName);
                    boolean hasOptions = args.size() > 1;
                    if (hasOptions) {
                        try {
                            // A second argument that is not an object literal fails this cast and
                            // is reported as a bad options argument.
                            options = parseObjectLiteral((ECMAScriptParser.ObjectLiteralExpressionContext)args.get(1));
                            Logger.debug("aggregate options found");
                        } catch (ClassCastException ex) {
                            throw new IllegalArgumentException("2nd argument (options) should be an object literal", ex);
                        }
                    }
                    List<ParserRuleContext> arrayElements = getList(
                            (ECMAScriptParser.ArrayLiteralExpressionContext)args.get(0))
                            .stream()
                            .map(this::getFromVar)
                            .collect(Collectors.toList());
                    // An empty array is an error, unlike a call with no arguments at all, which
                    // yields an empty stage list.
                    if (arrayElements.isEmpty()) {
                        throw new IllegalArgumentException("query has no stages");
                    }
                    try {
                        stages = arrayElements
                                .stream()
                                .map(ECMAScriptParser.ObjectLiteralExpressionContext.class::cast)
                                .collect(Collectors.toList());
                    }
                    catch (ClassCastException ex) {
                        throw new IllegalArgumentException("all stages must be object literals", ex);
                    }
                    if (args.size() > 2) {
                        Logger.warn("db.{0}.aggregate([stages], {options}, more args): extra args ignored", collectionName);
                    }
                }
                else if (args.stream().allMatch(ECMAScriptParser.ObjectLiteralExpressionContext.class::isInstance)) {
                    Logger.debug("db.{0}.aggregate({stage 1 obj}, {stage 2 obj}...", collectionName);
                    stages = args
                            .stream()
                            .map(ECMAScriptParser.ObjectLiteralExpressionContext.class::cast)
                            .collect(Collectors.toList());
                }
                else {
                    throw new IllegalArgumentException("invalid aggregate call signature, wrong arguments");
                }

                if (stages == null) {
                    throw new NullPointerException("no stages found");
                }

                // we have the stages as are, now we'll parse each one to verify that it's like
                //   { "$operator" : { stage spec } }

                List<List<ObjectPropertyEntry>> stagePropertyLists = stages.stream()
                        .map(objCtx -> getExtendedPropertyEntries(objCtx, source))
                        .collect(Collectors.toList());


                // A stage like {$match: {...}, $limit: 5} has two properties and fails here, so
                // the single entry taken below is always present.
                if (stagePropertyLists.stream().anyMatch(propertyList -> propertyList.size() != 1)) {
                    throw new IllegalStateException("all stages should have exactly one element");
                }

                // The property name becomes the operator, and the entry's source text is passed
                // through restoreIndentation.
                List<Pair<String, String>> stageSource = stagePropertyLists.stream()
                        .map(proList -> proList.get(0))        // now we have all one-element lists
                        .map(objectPropertyEntry -> new Pair<>(objectPropertyEntry.propertyName, restoreIndentation(objectPropertyEntry.source)))
                        .collect(Collectors.toList());

                newAggregateCommand(collectionName, stageSource, normalizeMap(options));
            }
            catch (Exception ex) {
                // Every exception from this call, including the IllegalArgument, IllegalState and
                // NullPointer ones above, is wrapped with the collection name and handed on rather
                // than rethrown here.
                exceptionOnAggregateCommand(new AggregationCommandParser.AggregationCommandParsingException(collectionName, ex));
            }
        }

    }

    /**
     * The default only logs at debug level; subclasses can override it to surface the error.
     */
    protected void exceptionOnAggregateCommand(AggregationCommandParsingException ex) {
        Logger.debug(ex);
    }

    /**
     * A non-static inner class, so each instance belongs to the parser that made it; its message
     * prefixes the cause's message, e.g. "Aggregation query (collection=orders): query has no
     * stages".
     */
    public class AggregationCommandParsingException extends Exception {

        public final String collectionName;

        AggregationCommandParsingException(String collectionName, Throwable cause) {
            super("Aggregation query (collection=" + collectionName + "): " + cause.getMessage(), cause);
            this.collectionName = collectionName;
        }

        public String getCollectionName() { return collectionName; }
    }


    //
    // returned stage sources have their indentation correctly normalized, so that the context where
    // they were found does not affect the resulting indentation.   Imagine a 4-level stage,
    //
    // {$facet:
    //    {"field1" : {$match: { op : "root"  } },
    //     "field2" : {$match: { op : "root"  } }
    //    }
    // }
    //
    // The first and second field should have the same indentation in their sources, and they
    // should both be indented less than the target, even if the real source has no artificial
    // indentation of any kind.
    //

    private static Pattern countingSpacePattern = Pattern.compile("(\\s+)[^\\s].*");

    /**
     * Trims the whole text, turns each tab into four spaces, finds the smallest leading-whitespace
     * run among lines that are indented and not blank, and removes up to that many leading
     * whitespace characters from every line. For "{a:1,\n      b:2,\n    }" the runs are 6 and 4,
     * so 4 are removed, giving "{a:1,\n  b:2,\n}".
     */
    static String restoreIndentation(String stageSource) {
        List<String> lines = Arrays.asList(stageSource.trim().split("\\r?\\n"))
                .stream()
                .map(line -> line.replace("\t","    "))
                .collect(Collectors.toList());

        AtomicBoolean foundAny = new AtomicBoolean(false);
        AtomicInteger numOfSpaces = new AtomicInteger(Integer.MAX_VALUE);

        lines.forEach(line -> {
            Matcher matcher = countingSpacePattern.matcher(line);
            // The first line never matches after the trim, and unindented or whitespace-only lines
            // don't match either, so they don't pull the minimum down to zero.
            if (matcher.matches()) {
                foundAny.set(true);
                numOfSpaces.set(min(numOfSpaces.get(), nullOrToString(matcher.group(1)).length()));
            }
        });

        // With no indented line, numOfSpaces stays at Integer.MAX_VALUE, so this guard also keeps
        // that value out of the regex quantifier.
        if (foundAny.get()) {
            lines = lines
                    .stream()
                    .map(line -> line.replaceFirst("^\\s{0," + numOfSpaces.get() + "}", ""))
                    .collect(Collectors.toList());
        }

        // Lines are rejoined with a plain newline, so carriage returns from the input are dropped.
        return String.join("\n", lines);
    }

}
