/*
 * Tests MapReduceController: generateShellCommand and loadFromShellCommand turn an option map into
 * shell text and back, the validators return null or a message with a line and column,
 * makeShellMethodCallList builds the input's find chain, and the async jobs report to a
 * MapReduceUIResultController. The server, driver client and connection are static, made once in
 * start against a StandInMongoServer seeded with four orders and closed in stop. Recorder turns a
 * job's reports into a future, so each async test reads its results only after refresh,
 * closeResultTab or notifyError has completed it.
 */
package t3.utils.mapreduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.stubs.StandInMongoServer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParseException;
import t3.utils.mapreduce.MapReduceOptions.OutAction;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * The rules under the map-reduce jobs: the shell command text both ways, validation, the find
 * chain of the input, and, against the stand-in server, the map preview, the question before a
 * replace and a failing job.
 */
class MapReduceControllerTest {

    private static StandInMongoServer server;
    private static MongoClient client;
    private static Connection connection;
    private final MapReduceController controller = new MapReduceController();

    @BeforeAll
    static void start(@TempDir Path dir) {
        server = new StandInMongoServer();
        // The port returned by start(0) is used by both the seeding client and the connection
        // under test.
        int port = server.start(0);
        client = new MongoClient(new ServerAddress("127.0.0.1", port));
        // Odd ids are Bergen and even ids Oslo, and total is ten times the id, so id 3 is Bergen
        // with 30; the preview assertions depend on these values.
        for (int i = 1; i <= 4; i++) {
            client.getDB("shop").getCollection("orders").insert(new BasicDBObject("_id", i)
                    .append("city", i % 2 == 0 ? "Oslo" : "Bergen").append("total", i * 10));
        }
        ConnectionInfo info = new ConnectionInfo();
        info.setHost("127.0.0.1");
        info.setPort(port);
        // The connection list lives in the JUnit temp directory, so each run starts with its own
        // file.
        connection = new ConnectionManager(dir.resolve("connections.json"), null).openConnection(info, null);
    }

    @AfterAll
    static void stop() {
        client.close();
        server.stop();
    }

    /** Records what a job reports; done ends with "ok", "closed" or the fatal error. */
    private static class Recorder implements MapReduceUIResultController {
        /**
         * A CompletableFuture completes only once, so the first of notifyError, refresh or
         * closeResultTab decides what await returns and later reports are ignored.
         */
        final CompletableFuture<String> done = new CompletableFuture<>();
        /**
         * Left false, userPermits declines every question a job asks.
         */
        boolean permit;
        String question;
        long input;
        List<Document> results;

        public void setRunning(boolean running) { }
        /**
         * Fatal and non-fatal errors both end the wait with the message itself.
         */
        public void notifyError(String errMsg, boolean isFatal) { done.complete(errMsg); }
        public void setInputCount(long count) { input = count; }
        public void setOutputCount(long count) { }
        public void setEmitCount(long count) { }
        public void setDuration(long millis) { }
        public void setOutputCollection(String name) { }
        public void setOutputDatabase(String name) { }
        public void setStartDate(Date date) { }
        public void setFinishDate(Date date) { }
        public void setSuccess(boolean wasSuccessful) { }
        public void setAction(OutAction action) { }
        public void setSharded(boolean sharded) { }
        public void setNonAtomic(boolean nonAtomic) { }
        public void setInlineResults(List<Document> list) { results = list; }
        public void refresh() { done.complete("ok"); }
        public void closeResultTab() { done.complete("closed"); }
        /**
         * The question text is kept so a test can check which namespace it names.
         */
        public boolean userPermits(String q) { question = q; return permit; }

        String await() throws Exception {
            // After ten seconds get throws TimeoutException, so a job that never reports fails the
            // test instead of hanging it.
            return done.get(10, TimeUnit.SECONDS);
        }

        /** "_id=value" of each result. */
        List<String> rows() {
            // The expected strings below show the server's numbers as doubles, so id 1 prints as
            // "1.0".
            return results.stream().map(d -> d.getIdField().getValue() + "=" + text(d.getField("value")))
                    .collect(Collectors.toList());
        }

        private static String text(Field field) {
            if (!(field instanceof ObjectField)) {
                return String.valueOf(field.getValue());
            }
            // Arrays print as [a,b] without names and documents as {name=value,...}; the recursion
            // gives {emits=[{key=Oslo,value=20.0}]} for a document holding an array of documents.
            boolean array = field.getType() == FieldType.ARRAY;
            return (array ? "[" : "{") + ((ObjectField) field).getFields().stream()
                    .map(f -> (array ? "" : f.getName() + "=") + text(f)).collect(Collectors.joining(",")) + (array ? "]" : "}");
        }
    }

    @Test
    void shellCommandKeepsValidOptionsAndRawTextsBothWays() {
        // The texts hold commas, parentheses, quotes, a regex with ')' and line comments, none of
        // which may be taken for the end of an option; the out name "it's" holds a quote.
        Map<String, Object> good = new HashMap<>(Map.of("mapReduce", "orders", "inputDB", "shop", "map",
                "function () { emit(this.city, 'a,b)'); } // map", "reduce", "function (k, v) {\n  return v[0];\n}",
                "outAction", OutAction.MERGE, "out", "it's", "db", "archive", "sharded", true, "query", "{city: /[)]/}"));
        good.put("finalize", "function (k, v) { return v; } // done");
        // These values do not validate (a text limit, a sort cut off after the colon), yet the
        // expected map shows they still come back as text.
        Map<String, Object> bad = Map.of("limit", "ten", "sort", "{total: }");
        Map<String, Object> expected = new HashMap<>(good);
        expected.putAll(bad);
        // Generating from both maps and loading the result must give back their union, with
        // nothing dropped or reordered into another key.
        assertEquals(expected, controller.loadFromShellCommand(controller.generateShellCommand(good, bad)));

        // The leading var statement is passed over, the '}' in a string and ')' in a comment do
        // not end the map function, and the trailing comma after the options is accepted.
        Map<String, Object> state = controller.loadFromShellCommand("var x = 1;\ndb.orders.mapReduce(function () {"
                + " emit(this.a, \"}\"); /* ) */ }, function (k, v) { return 1; }, {out: \"res\", scope: {n: [1, 2]},});");
        // With no out action in the text, out: "res" loads as REPLACE.
        assertEquals(Map.of("mapReduce", "orders", "map", "function () { emit(this.a, \"}\"); /* ) */ }", "reduce",
                "function (k, v) { return 1; }", "outAction", OutAction.REPLACE, "out", "res", "scope", "{n: [1, 2]}"), state);
        // {inline: 1} loads as INLINE even when the collection is given by a bracket index.
        assertEquals(OutAction.INLINE, controller.loadFromShellCommand("db['a b'].mapReduce(m, r, {out: {inline: 1}})").get("outAction"));
        // Text with no mapReduce call, or with one left unclosed, loads as an empty map rather
        // than throwing.
        assertTrue(controller.loadFromShellCommand("db.orders.find({})").isEmpty());
        assertTrue(controller.loadFromShellCommand("db.orders.mapReduce(function () {").isEmpty());
    }

    @Test
    void validationNamesWhereTextFailsToParse() {
        // Valid text gives null; the trailing semicolon after the reduce function is accepted.
        assertNull(controller.validateMapFunction("function () { emit(this.a, 1) }"));
        assertNull(controller.validateReduceFunction("function (key, values) { return values.length; };"));
        // The extra '}' is the second character of row 2, and the message ends with that row and
        // column.
        assertEquals("Not a valid JavaScript function such as function (...) { ... } (line 2, column 2)",
                controller.validateMapFunction("function () {\n}}"));
        // A call is an expression but not a function, so it is refused.
        assertTrue(controller.validateFinalizeFunction("emit(1, 2)").startsWith("Not a valid JavaScript function"));
        // Blank text gets its own message instead of a parse position.
        assertEquals("The function is missing", controller.validateReduceFunction(" "));
        // Shell constructors such as ObjectId(...) are accepted inside the JSON text.
        assertNull(controller.validateJsonString("{a: ObjectId('5f1d7c1e2a8b9c0d1e2f3a4b')}"));
        // In "{a: }" the '}' is the fifth character, where a value was expected.
        assertTrue(controller.validateJsonString("{a: }").endsWith("(line 1, column 5)"));
    }

    @Test
    void inputFindChainLeavesOutEmptySortAndNoLimit() throws Exception {
        // The query is trimmed, the sort is kept as given, and a limit of 5 adds a limit call
        // after the sort.
        assertEquals(List.of("find[{a: 1}]", "sort[{b: -1}]", "limit[5]"),
                calls(controller.makeShellMethodCallList(" {a: 1} ", "{b: -1}", 5)));
        // An empty query becomes {}, a sort of only braces and spaces is left out, and a limit of
        // 0 adds no limit call.
        assertEquals(List.of("find[{}]"), calls(controller.makeShellMethodCallList("", "{ }", 0)));
        // A query that fails to parse throws JsonParseException instead of being dropped.
        assertThrows(JsonParseException.class, () -> controller.makeShellMethodCallList("{a: ", "", 0));
    }

    private static List<String> calls(List<ShellMethodCall> calls) {
        // Each call prints as its name followed by its argument list, such as find[{a: 1}].
        return calls.stream().map(c -> c.getMethodName() + c.getArguments()).collect(Collectors.toList());
    }

    @Test
    void mapPreviewShowsEmitsPerDocumentOrValuesPerKey() throws Exception {
        // Only totals over 10 emit: ids 2, 3 and 4 with 20, 30 and 40; id 1 with total 10 emits
        // nothing.
        String map = "function () { if (this.total > 10) emit(this.city, this.total); } // sample";
        Map<String, Object> options = Map.of("finalize", "function (k, v) { return 0; }", "outAction", OutAction.MERGE);
        Recorder perDocument = new Recorder();
        // true asks for one row per input document; the input count of 4 covers every seeded
        // order, emitting or not.
        controller.asyncMapPreviewJob(connection, "shop", "orders", map, options, perDocument, true);
        assertEquals("ok", perDocument.await());
        assertEquals(4, perDocument.input);
        // Order 1 has an empty emits list and order 2 emits Oslo with 20.
        assertEquals(List.of("1.0={emits=[]}", "2.0={emits=[{key=Oslo,value=20.0}]}"), perDocument.rows().subList(0, 2));

        Recorder perKey = new Recorder();
        // false groups the emits by key; the query keeps ids 1 to 3, so Oslo gets only 20 (id 4 is
        // left out) and Bergen only 30 (id 1 emits nothing).
        controller.asyncMapPreviewJob(connection, "shop", "orders", map, Map.of("query", "{_id: {$lt: 4}}"), perKey, false);
        assertEquals("ok", perKey.await());
        assertEquals(List.of("Bergen={values=[30.0]}", "Oslo={values=[20.0]}"), perKey.rows());
    }

    @Test
    void replaceAsksFirstAndFailuresEndTheJob() throws Exception {
        // kept holds one document so a declined replace can be shown to leave it in place.
        client.getDB("shop").getCollection("kept").insert(new BasicDBObject("_id", "old"));
        Recorder declined = new Recorder();
        // Replacing an existing collection asks through userPermits; the Recorder declines, so the
        // job ends by closing its result tab.
        controller.asyncMapReduceJob(connection, "shop", "orders", "function () { emit(1, 1); }", "function (k, v) { return 1; }",
                Map.of("outAction", OutAction.REPLACE, "out", "kept"), declined);
        assertEquals("closed", declined.await());
        // The question names the target as 'database.collection'.
        assertTrue(declined.question.contains("'shop.kept'"), declined.question);
        // The count stays 1: the old document survives and nothing was written.
        assertEquals(1, client.getDB("shop").getCollection("kept").count());

        Recorder failed = new Recorder();
        // nowhere is not defined, so the map function throws on the server and the job reports
        // that error.
        controller.asyncMapReduceJob(connection, "shop", "orders", "function () { nowhere(); }", "function (k, v) { return 1; }",
                Map.of(), failed);
        // (?s) lets .* cross line breaks, since the server's message may span several lines.
        assertTrue(failed.await().matches("(?s)Map-reduce job failed:.*nowhere.*"), failed.done.get());
    }
}
