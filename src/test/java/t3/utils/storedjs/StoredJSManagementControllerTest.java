/*
 * Tests StoredJSManagementController's async save, rename, read and remove of stored functions in
 * the system.js collection of lib, checked directly through the driver collection js. seed resets
 * system.js to the two functions add and neg before each test, so no test depends on another's
 * writes. Each controller call goes through await, which hands the same future to its success and
 * failure callbacks and returns whichever completes it; failures are wrapped in Error so a test
 * can tell them from a success value.
 */
package t3.utils.storedjs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bson.types.Code;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.stubs.StandInMongoServer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;

/**
 * The rules of the stored functions (system.js) against the stand-in server: what is refused, when overwriting
 * is asked, and what rename and remove leave behind. Called off the UI thread, the callbacks run on the worker.
 */
class StoredJSManagementControllerTest {

    private static StandInMongoServer server;
    private static MongoClient client;
    private static Connection connection;
    /**
     * Read directly through the driver, apart from the controller, to check what a call left in
     * system.js.
     */
    private static DBCollection js;
    private final StoredJSManagementController controller = new StoredJSManagementController();

    @BeforeAll
    static void start(@TempDir Path dir) {
        server = new StandInMongoServer();
        int port = server.start(0);
        client = new MongoClient(new ServerAddress("127.0.0.1", port));
        js = client.getDB("lib").getCollection("system.js");
        ConnectionInfo info = new ConnectionInfo();
        info.setHost("127.0.0.1");
        info.setPort(port);
        connection = new ConnectionManager(dir.resolve("connections.json"), null).openConnection(info, null);
    }

    @AfterAll
    static void stop() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void seed() {
        // An empty query matches every document, clearing the collection.
        js.remove(new BasicDBObject());
        // Bodies are stored as BSON Code values, which body reads back as text.
        js.insert(new BasicDBObject("_id", "add").append("value", new Code("function (a, b) { return a + b; }")));
        js.insert(new BasicDBObject("_id", "neg").append("value", new Code("function (a) { return -a; }")));
    }

    /**
     * Runs the call and returns what it reported. Where this thread runs a display (left by a window test), the
     * callbacks come through its event loop.
     */
    private static Object await(Consumer<CompletableFuture<Object>> call) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        call.accept(done);
        // Display.getCurrent is null on a thread with no display, and then the loop is skipped and
        // get alone waits for the worker.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        while (display != null && !done.isDone() && System.currentTimeMillis() < end) {
            // readAndDispatch returns false when no event was waiting; the 5 ms sleep then keeps
            // the loop from spinning.
            if (!display.readAndDispatch()) {
                Thread.sleep(5);
            }
        }
        // get still waits up to ten seconds after the loop, so a future never completed fails with
        // a TimeoutException.
        return done.get(10, TimeUnit.SECONDS);
    }

    private static String body(String name) {
        DBObject function = js.findOne(new BasicDBObject("_id", name));
        // null when no function has that name, which the tests use to check that a name is gone.
        return function == null ? null : ((Code) function.get("value")).getCode();
    }

    @Test
    void aBodyThatIsNoFunctionIsRefusedWithAMessage() throws Exception {
        // The body has a syntax error; the failure callback's message is wrapped in Error.
        Object reported = await(done -> controller.asyncSaveFunction(connection, "lib", "add", "function (a) { return a +; }",
                null, done::complete, message -> done.complete(new Error(message))));
        assertTrue(((Error) reported).getMessage().contains("not a JavaScript function"), reported.toString());
        // The stored add is left unchanged.
        assertEquals("function (a, b) { return a + b; }", body("add"));
    }

    @Test
    void savingOverAnExistingFunctionAsksFirstUnlessTheNameIsUnchanged() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The question increments the counter and answers false, since the count is never
        // negative; saving over add is declined and the success callback gets false.
        assertEquals(false, await(done -> controller.asyncSaveFunction(connection, "lib", "add", "function () { return 1; }",
                () -> asked.incrementAndGet() < 0, done::complete, done::complete)));
        // Asked exactly once.
        assertEquals(1, asked.get());
        assertEquals("function (a, b) { return a + b; }", body("add"));

        // A new name is saved without asking: the counter stays 1 and the result is true.
        assertEquals(true, await(done -> controller.asyncSaveFunction(connection, "lib", "twice", "function (x) { return 2 * x; }",
                () -> asked.incrementAndGet() < 0, done::complete, done::complete)));
        assertEquals(1, asked.get());

        // With no question supplier, saving under add replaces its body without asking.
        assertEquals(true, await(done -> controller.asyncSaveFunction(connection, "lib", "add", "function () { return 1; }",
                null, done::complete, done::complete)));
        assertEquals("function () { return 1; }", body("add"));
        assertEquals("function (x) { return 2 * x; }", body("twice"));
    }

    @Test
    void renameMovesTheCodeAndAsksBeforeReplacingAnother() throws Exception {
        // Renaming add onto the existing neg asks, is declined, gives false and leaves neg's code
        // as it was.
        assertEquals(false, await(done -> controller.asyncRenameFunction(connection, "lib", "add", "neg", () -> false,
                done::complete, done::complete)));
        assertEquals("function (a) { return -a; }", body("neg"));

        // Onto a free name the code moves and the old name is removed.
        assertEquals(true, await(done -> controller.asyncRenameFunction(connection, "lib", "add", "sum", () -> false,
                done::complete, done::complete)));
        assertNull(body("add"));
        assertEquals("function (a, b) { return a + b; }", body("sum"));

        // add no longer exists after the rename above, so renaming it fails with a message naming
        // it even though the question would permit, and nothing is written under plus.
        Object missing = await(done -> controller.asyncRenameFunction(connection, "lib", "add", "plus", () -> true,
                done::complete, message -> done.complete(new Error(message))));
        assertTrue(missing instanceof Error && ((Error) missing).getMessage().contains("add"), missing.toString());
        assertNull(body("plus"));
    }

    @Test
    void readsLeaveOutMissingNamesAndListInOrder() throws Exception {
        // Names come back in order, add then neg; the second argument of the name callback is not
        // used here.
        assertEquals(List.of("add", "neg"), await(done -> controller.asyncGetFunctionNameList(connection, "lib",
                (names, read) -> done.complete(names), done::complete)));
        // Reading bodies for a list leaves out names that do not exist, so gone is skipped.
        assertEquals(Map.of("neg", "function (a) { return -a; }"), await(done -> controller.asyncGetFunctionBodyList(
                connection, "lib", List.of("gone", "neg"), done::complete, done::complete)));
        // A single missing name is reported through the failure callback.
        Object missing = await(done -> controller.asyncGetFunctionBody(connection, "lib", "gone", done::complete,
                message -> done.complete(new Error(message))));
        assertTrue(missing instanceof Error, missing.toString());
    }

    @Test
    void removingReportsNamesThatWereNotThere() throws Exception {
        Object reported = await(done -> controller.asyncRemoveFunctionList(connection, "lib", List.of("add", "gone"),
                () -> done.complete("removed"), message -> done.complete(new Error(message))));
        // With one of two names missing the failure callback is called, and its message starts
        // with the count, "1 of the 2".
        assertTrue(reported instanceof Error && ((Error) reported).getMessage().startsWith("1 of the 2"), reported.toString());
        // add is removed even though the call as a whole reports failure.
        assertNull(body("add"));
        assertEquals("removed", await(done -> controller.asyncRemoveFunction(connection, "lib", "neg",
                () -> done.complete("removed"), done::complete)));
        // After neg is removed, system.js holds nothing.
        assertFalse(js.find().hasNext());
    }
}
