/*
 * Tests IntelliShellServer running a mongosh process against a StandInMongoServer seeded with five
 * items in shop. The shell starts once in start; its first output, the preamble, completes a
 * shared future, and run waits for that before each execute so no script reaches a shell that has
 * not come up. run rewrites shell helpers with JavaScript.transformShellHelperMethods and collects
 * one IntelliShellOutputPart per command, checked for its kind, title, text and last-command flag.
 * All tests share the one shell and its current database, so a test that switches database
 * switches back.
 */
package t3.utils.mongodb.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.dataman.gui.megashell.ShellOutput;
import t3.stubs.StandInMongoServer;
import t3.utils.JavaScript;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutablePath;

/**
 * The shell's output turned into output parts: mongosh 1.10.6 (installed in target/mongosh) against
 * the stand-in server.
 */
class IntelliShellServerTest {

    private static StandInMongoServer server;
    private static Connection connection;
    private static IntelliShellServer shell;
    /**
     * Completed by the output callback given in start; since a future completes once, later
     * outputs leave it holding the preamble.
     */
    private static final CompletableFuture<ShellOutput> preamble = new CompletableFuture<>();

    @BeforeAll
    static void start() throws Exception {
        server = new StandInMongoServer();
        int port = server.start(0);
        // try-with-resources closes the seeding client; the tests read only through the connection
        // and the shell.
        try (MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port))) {
            for (int i = 1; i <= 5; i++) {
                client.getDatabase("shop").getCollection("items").insertOne(new Document("n", i));
            }
        }
        ConnectionInfo info = new ConnectionInfo();
        info.setHost("127.0.0.1");
        info.setPort(port);
        connection = new ConnectionManager(Files.createTempDirectory("conns").resolve("c.json"), null)
                .openConnection(info, null);
        // The path source is set to BUNDLED only to read the path and then restored, so the shared
        // AppProperties instance is left as it was found.
        ShellExecutablePath.Source before = AppProperties.INSTANCE.getShellExecutablePathSource();
        AppProperties.INSTANCE.setShellExecutablePathSource(ShellExecutablePath.Source.BUNDLED);
        String mongosh = ShellExecutablePath.get(); // the shell installed in target/mongosh
        AppProperties.INSTANCE.setShellExecutablePathSource(before);
        shell = new IntelliShellServer(connection, "shop", out -> {
            preamble.complete(out);
            return null;
        }, () -> { }, mongosh, null);
    }

    @AfterAll
    static void stop() {
        // The shell process is ended before the server it is connected to stops.
        shell.destroy();
        server.stop();
    }

    private static List<IntelliShellOutputPart> run(String script, boolean raw) throws Exception {
        // get throws if the shell has not reported within 30 seconds, failing the test instead of
        // hanging it.
        preamble.get(30, TimeUnit.SECONDS);
        List<IntelliShellOutputPart> parts = new ArrayList<>();
        // The list is returned as soon as execute returns, so the assertions count only the parts
        // delivered by then.
        shell.execute(new IntelliShellExecuteCommand(JavaScript.transformShellHelperMethods(script), raw, part -> {
            parts.add(part);
            return null;
        }));
        return parts;
    }

    @Test
    void preambleTellsTheServerAndDatabase() throws Exception {
        ShellOutput out = preamble.get(30, TimeUnit.SECONDS);
        assertFalse(out.isShellProcessFailedToStart());
        assertTrue(out.getText().contains("Using Mongosh:"), out.getText());
        // The status holds the database given to the constructor and the kind of process the
        // server reports.
        assertEquals("shop", out.getShellStatus().getDb());
        assertEquals("mongod", out.getShellStatus().getProcess());
    }

    @Test
    void eachCommandsValueBecomesItsKindOfPart() throws Exception {
        // Five commands, one per line, each giving one part of its own kind.
        List<IntelliShellOutputPart> parts = run("db.items.find({n: {$gt: 1}}, {_id: 0}).sort({n: 1}).limit(2)\n"
                + "db.items.aggregate([{$match: {n: 1}}])\n"
                + "db.getCollectionNames()\n"
                + "var n = 40; print('printed'); n + 2\n"
                + "db.items.insertOne({n: 6})\n", false);
        assertEquals(5, parts.size());
        // A find with cursor methods comes back as a live cursor read again through the driver: n
        // > 1, sorted ascending, limit 2 gives 2 and 3.
        DBCursor cursor = (DBCursor) ((IntelliShellLiveCursor) parts.get(0)).getCursor();
        assertEquals(List.of(2, 3), cursor.toArray().stream().map(d -> d.get("n")).collect(Collectors.toList()));
        assertEquals("items", parts.get(0).getTitle());
        // The aggregate result arrives as static documents; the $match keeps the item with n 1.
        assertEquals(1, ((IntelliShellStaticDocumentCollection) parts.get(1)).getDocuments().get(0).getField("n").getValue());
        // getCollectionNames gives an array whose first element is items, the only collection in
        // shop.
        assertEquals("items", ((t3.utils.document.ObjectField) ((IntelliShellStaticArrayField) parts.get(2))
                .getArrayField()).getFields().get(0).getValue());
        // What print writes and the line's last value, 40 + 2, are joined into one text part.
        assertEquals("printed\n42", ((IntelliShellProcessText) parts.get(3)).getProcessText());
        // insertOne's result becomes a document holding an acknowledged field.
        assertTrue(((IntelliShellStaticDocumentCollection) parts.get(4)).getDocuments().get(0)
                .getField("acknowledged") != null);
        // Only the part of the script's final command is flagged last.
        assertEquals(List.of(false, false, false, false, true),
                parts.stream().map(p -> p.getCommand().isLastCommand()).collect(Collectors.toList()));
    }

    @Test
    void aScriptStopsAtTheFirstErrorWhichEndsTheRun() throws Exception {
        // use succeeds, throw fails, and the insert after it never runs, so there are two parts.
        List<IntelliShellOutputPart> parts = run("use other\nthrow new Error('boom')\ndb.items.insertOne({})",
                false);
        assertEquals(2, parts.size());
        assertEquals("switched to db other", ((IntelliShellProcessText) parts.get(0)).getProcessText());
        // The part after use carries the switched database in its shell status.
        assertEquals("other", parts.get(0).getShellOutput().getShellStatus().getDb());
        IntelliShellProcessText error = (IntelliShellProcessText) parts.get(1);
        assertEquals("Error", error.getTitle());
        assertTrue(error.getProcessText().contains("boom"));
        // The failing command is flagged last because the run ends there.
        assertTrue(error.getCommand().isLastCommand());
        // Switches back to shop for the tests that share this shell, whatever order they run in.
        run("use shop", false);
    }

    @Test
    void rawModeGivesTheShellsOwnText() throws Exception {
        List<IntelliShellOutputPart> parts = run("db.items.find({n: 3}, {_id: 0})\nthrow new Error('raw boom')\n1",
                true);
        assertEquals(2, parts.size());
        // Raw mode gives the shell's own printed form of the result, here one item with _id left
        // out.
        assertEquals("[ { n: 3 } ]", parts.get(0).getShellOutput().getText().trim());
        // The error part holds the shell's raw error text and is flagged last, so the trailing 1
        // never runs.
        assertTrue(parts.get(1).getShellOutput().getText().contains("Uncaught"));
        assertTrue(parts.get(1).getCommand().isLastCommand());
    }
}
