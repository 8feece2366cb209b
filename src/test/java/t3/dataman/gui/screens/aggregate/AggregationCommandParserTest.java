/*
 * Tests AggregationCommandParser through an anonymous subclass that records, in script order, each
 * accepted aggregate call as "collection stages options" and each refused one as "ERR message".
 * The cases cover a query laid out as the aggregate screen writes it, the call shapes that are
 * accepted or refused, and restoreIndentation.
 */
package t3.dataman.gui.screens.aggregate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.junit.jupiter.api.Test;

/**
 * Reading aggregate commands from script text: the accepted call shapes, the options, the stage
 * sources, and the errors of each refused shape.
 */
class AggregationCommandParserTest {

    /** Parses the script; each command gives "coll stages options", each refused one "ERR message". */
    private static List<String> parse(String script) {
        List<String> found = new ArrayList<>();
        new AggregationCommandParser(script) {
            @Override
            protected void newAggregateCommand(String collectionName, List<Pair<String, String>> stageSource, Map<String, Object> options) {
                List<String> stages = new ArrayList<>();
                // Each Pair is a stage's operator and its source text, printed as operator=source.
                stageSource.forEach(stage -> stages.add(stage.getFirst() + "=" + stage.getSecond()));
                found.add(collectionName + " " + stages + " " + options);
            }

            @Override
            protected void exceptionOnAggregateCommand(AggregationCommandParsingException ex) {
                found.add("ERR " + ex.getMessage());
            }
        }.parse();
        return found;
    }

    @Test
    void queryCodeReadsBackIntoStagesAndOptions() {
        // Comments surround the pipeline and the options, and the collection name is bracketed and
        // holds a space. The expected stage source has its smallest indent stripped, and the
        // options object becomes a nested map.
        String code = "db['my orders'].aggregate(\n\n  // Pipeline\n  [\n    // Stage 1\n    {\n      $match: {\n        \"city\" : \"Oslo\"\n      }\n"
                + "    },\n\n    // Stage 2\n    {\n      $limit: 2\n    }\n  ],\n\n  // Options\n  {\n    cursor: {\n      batchSize: 50\n    },\n\n"
                + "    allowDiskUse: true\n  }\n\n  // Created with the screen\n\n);\n";
        assertEquals(List.of("my orders [$match={\n  \"city\" : \"Oslo\"\n}, $limit=2] {cursor={batchSize=50}, allowDiskUse=true}"), parse(code));
    }

    @Test
    void callShapesAndTheirErrors() {
        // Eight results match the eight .aggregate calls in order, so db.runCommand and
        // db.h.find() give none. Stages may come as separate object arguments (b), and the
        // variable p resolves to its array (h). Refused: an empty array (c), a non-object stage
        // (d), a stage with two keys (e), a number as options after an array (f), and a number
        // after a single object stage (g).
        String script = "db.a.aggregate()\n db.b.aggregate({$match: {}}, {$skip: 1})\n db.runCommand({aggregate: 'c'})\n"
                + "db.c.aggregate([])\n db.d.aggregate([1])\n db.e.aggregate([{$match: {}, $limit: 1}])\n"
                + "db.f.aggregate([{$limit: 1}], 5)\n db.g.aggregate({$limit: 1}, 2)\n var p = [{$count: 'n'}]; db.h.find(); db.h.aggregate(p)";
        assertEquals(List.of("a [] {}", "b [$match={}, $skip=1] {}",
                "ERR Aggregation query (collection=c): query has no stages",
                "ERR Aggregation query (collection=d): all stages must be object literals",
                "ERR Aggregation query (collection=e): all stages should have exactly one element",
                "ERR Aggregation query (collection=f): 2nd argument (options) should be an object literal",
                "ERR Aggregation query (collection=g): invalid aggregate call signature, wrong arguments",
                "h [$count='n'] {}"), parse(script));
    }

    @Test
    void restoreIndentationStripsTheSmallestIndent() {
        // The first line is left out of the minimum. Here the later lines are indented 6 and 4, so
        // 4 is stripped, giving 2 and 0. A tab counts as 4 columns: the two tabs end at 4 spaces.
        // The first line's leading spaces and a trailing newline are dropped, and CRLF comes back
        // as LF.
        assertEquals("{$match:\n  {a:1}\n}", AggregationCommandParser.restoreIndentation("{$match:\n      {a:1}\n    }"));
        assertEquals("{\n    a: 1\n}", AggregationCommandParser.restoreIndentation("  {\n\t\ta: 1\n    }\n"));
        assertEquals("{a: 1}", AggregationCommandParser.restoreIndentation("{a: 1}"));
        assertEquals("{$match:\n  {a:1}\n}", AggregationCommandParser.restoreIndentation("{$match:\r\n      {a:1}\r\n    }"));
    }
}
