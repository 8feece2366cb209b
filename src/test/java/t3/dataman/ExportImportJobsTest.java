package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.labelTexts;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.selectPopupItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.bson.types.ObjectId;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.CollectionTab;
import t3.stubs.StandInMongoServer;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentText;

/**
 * Export and import, from the program's start against the stand-in server: each job a round trip
 * through files.
 */
class ExportImportJobsTest {

    /**
     * Shared by every test in the class: the server is started and the client connected once,
     * before the first test, and both are closed after the last.
     */
    private static StandInMongoServer server;
    private static MongoClient client;
    private AppWindow window;
    private Shell shell;
    /**
     * JUnit gives each test a fresh directory, so export files never carry over between tests.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // The port that start returns is the one the client connects to; 0 is passed as the
        // requested port.
        client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)));
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void open() {
        // Dropping both databases before each test means every test sees exactly the seeded data
        // below.
        client.dropDatabase("shop");
        client.dropDatabase("copy");
        // Each of the 30 orders mixes value types so a round trip must keep them all: a name with
        // a comma and quotes for CSV quoting, a Date, a double, a long past int range (for n = 1,
        // 1 << 40 = 1099511627776), an array and a nested document with a boolean.
        for (int i = 1; i <= 30; i++) {
            BasicDBList tags = new BasicDBList();
            tags.add("t" + i);
            client.getDB("shop").getCollection("orders").insert(new BasicDBObject("_id", new ObjectId())
                    .append("n", i).append("name", "item, \"" + i + "\"").append("at", new Date(i * 1000L))
                    .append("price", i * 1.5).append("big", (long) i << 40).append("tags", tags)
                    .append("sub", new BasicDBObject("k", i % 2 == 0)));
        }
        client.getDB("shop").getCollection("staff").insert(new BasicDBObject("_id", 1).append("name", "Bob"));
        // Inserting and then removing all leaves an empty collection that still exists, so the
        // tree lists three collections for popup to wait for.
        client.getDB("shop").getCollection("empty").insert(new BasicDBObject("_id", 0));
        client.getDB("shop").getCollection("empty").remove(new BasicDBObject());
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ConnectionInfo info = new ConnectionInfo();
        info.setName("stand-in");
        info.setHost("127.0.0.1");
        info.setPort(client.getAddress().getPort());
        window.controller.getConnectionManager().saveConnectionInfo(info);
        window.controller.connectTo(info);
        // The tests read item 0 of this tree as the connection node, so setup waits up to 10
        // seconds until it exists.
        runUntil(() -> window.getOpenConnectionsTree().getConnTree().getItemCount() > 0, 10000);
    }

    @AfterEach
    void close() {
        // The shell may already be disposed by the time this runs; the check keeps dispose from
        // running on it a second time.
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    private static List<DBObject> docs(String db, String collection) {
        // Sorting by _id makes two lists comparable with assertEquals whatever order the server
        // returns; the seeded ObjectIds ascend in insertion order.
        return client.getDB(db).getCollection(collection).find().sort(new BasicDBObject("_id", 1)).toArray();
    }

    /** Runs the action once on the first visible shell with that title, e.g. a dialog a click opens. */
    private void onShell(String title, Consumer<Shell> action) {
        // A one-element array lets the lambda schedule itself again, since a lambda cannot name
        // the variable it is being assigned to. It polls every 20 ms, stops after the first match,
        // and stops once the main shell is disposed.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell s : ProgramFixture.display().getShells()) {
                if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
                    action.accept(s);
                    return;
                }
            }
            if (!shell.isDisposed()) {
                ProgramFixture.display().timerExec(20, poll[0]);
            }
        };
        // Callers arm this before the click that opens the dialog, so the action runs from the
        // display's timer once the dialog is visible.
        ProgramFixture.display().timerExec(20, poll[0]);
    }

    /** Selects the tree nodes (collections of shop, or the database shop itself) and clicks the popup item. */
    private void popup(String item, String... collections) {
        // Item 0 is the single connection made in setup.
        DatabaseNode shop = ((t3.utils.connectiontreemodel.ConnectionNode) window.getOpenConnectionsTree().getConnTree()
                .getItem(0).getData()).getDatabase("shop");
        // Expanding one level loads the database's collections; the wait is for all three seeded
        // ones: orders, staff and empty.
        window.getOpenConnectionsTree().getConnTreeViewer().expandToLevel(shop, 1);
        runUntil(() -> shop.getCollections().size() >= 3, 5000);
        List<Object> nodes = new ArrayList<>();
        for (CollectionNode node : shop.getCollections()) {
            if (Arrays.asList(collections).contains(node.getName())) {
                nodes.add(node);
            }
        }
        // When no name matches, including when none is given, the database node itself is
        // selected; the database-wide items "Export Collections..." and "Import Collections..."
        // are used that way.
        window.getOpenConnectionsTree().getConnTreeViewer().setSelection(new StructuredSelection(nodes.isEmpty()
                ? List.of(shop) : nodes), true);
        selectPopupItem(window.getOpenConnectionsTree().getConnTree(), item);
    }

    private static void choose(Shell dialog, String radio) {
        // Setting a radio button programmatically does not clear its siblings in SWT, so every
        // radio in the dialog is set or cleared by hand before the chosen one's selection event is
        // fired.
        for (Button b : findAll(dialog, Button.class)) {
            if ((b.getStyle() & SWT.RADIO) != 0) {
                b.setSelection(b.getText().equals(radio));
            }
        }
        select(find(dialog, Button.class, radio));
    }

    private static void combo(Shell dialog, int index, int item) {
        // The index counts combos in the order findAll returns them; Combo.select sends no event,
        // so select fires one for the dialog's listeners.
        Combo combo = findAll(dialog, Combo.class).get(index);
        combo.select(item);
        select(combo);
    }

    private static void text(Shell dialog, int index, String value) {
        findAll(dialog, Text.class).get(index).setText(value);
    }

    private void waitForOperations() {
        // Waits up to 15 seconds for every background job to end.
        runUntil(() -> window.backgroundOperationController.getNumberOfRunningBackgroundOperations() == 0, 15000);
    }

    /** Import Documents or CSV into shop.name from a file, in an insertion mode (0 new _id, 1 overwrite). */
    private void importFile(String name, Path file, boolean csv, int mode) {
        onShell("Import Documents", wizard -> {
            // First combo picks the format, item 1 for CSV and 0 otherwise; the third combo takes
            // the insertion mode. The wizard is filled only after popup's click opens it.
            combo(wizard, 0, csv ? 1 : 0);
            text(wizard, 0, file.toString());
            combo(wizard, 2, mode);
            select(find(wizard, Button.class, "Finish"));
        });
        popup("Import Documents or CSV...", name);
        waitForOperations();
    }

    @Test
    void exportACollectionToJsonAndImportItBackOverwritingChanges() throws Exception {
        List<DBObject> original = docs("shop", "orders");
        Path file = dir.resolve("orders.json");
        onShell("Export Documents", wizard -> {
            text(wizard, 0, file.toString());
            select(find(wizard, Button.class, "Finish"));
        });
        popup("Export Collection...", "orders");
        waitForOperations();
        // 30 documents give 30 lines, so the JSON export writes one document per line.
        assertEquals(30, Files.readAllLines(file).size());

        // An update without operators replaces the whole first document with {changed: true}, and
        // the second is removed; importing in mode 1 must restore both to equal the snapshot.
        client.getDB("shop").getCollection("orders").update(original.get(0), new BasicDBObject("changed", true));
        client.getDB("shop").getCollection("orders").remove(original.get(1));
        importFile("orders", file, false, 1);
        assertEquals(original, docs("shop", "orders"));
        // Importing the same file into the empty collection in mode 0 must yield documents equal
        // to the originals, _id values included.
        importFile("empty", file, false, 0);
        assertEquals(original, docs("shop", "empty"));
    }

    @Test
    void exportACollectionToCsvAndImportItIntoAnother() throws Exception {
        Path file = dir.resolve("orders.csv");
        onShell("Export Documents", wizard -> {
            // Item 0 of the first combo is the choice that yields the CSV header checked below;
            // the JSON test leaves this combo at its default.
            combo(wizard, 0, 0);
            text(wizard, 0, file.toString());
            select(find(wizard, Button.class, "Finish"));
        });
        popup("Export Collection...", "orders");
        waitForOperations();
        // The header lists the fields in the order the seeded documents hold them.
        assertTrue(Files.readAllLines(file).get(0).startsWith("_id,n,name,at,price,big,tags,sub"));

        importFile("empty", file, true, 0);
        // The CSV round trip must restore every value type and every _id, since the result is
        // compared with orders in full.
        assertEquals(docs("shop", "orders"), docs("shop", "empty"));
    }

    @Test
    void exportTheDatabaseAndImportItsFilesAsCollections() throws Exception {
        List<DBObject> orders = docs("shop", "orders");
        onShell("Export Collections", dialog -> {
            Table table = find(dialog, Table.class, null);
            // With the database node selected, all three collections are expected to be checked;
            // the wait allows the table to fill first.
            runUntil(() -> Arrays.stream(table.getItems()).filter(i -> i.getChecked()).count() == 3, 5000);
            text(dialog, 0, dir.toString());
            select(find(dialog, Button.class, "OK"));
        });
        popup("Export Collections...");
        waitForOperations();
        // The empty collection still gets a file, named after it, with no content.
        assertEquals("", Files.readString(dir.resolve("empty.json")));

        client.getDB("shop").getCollection("orders").drop();
        client.getDB("shop").getCollection("staff").drop();
        onShell("Import Collections", dialog -> {
            // The text field takes one file path per line; each file is imported into the
            // collection named after the file.
            text(dialog, 0, dir.resolve("orders.json") + "\n" + dir.resolve("staff.json"));
            select(find(dialog, Button.class, "OK"));
        });
        popup("Import Collections...");
        waitForOperations();
        assertEquals(orders, docs("shop", "orders"));
        assertEquals(List.of(new BasicDBObject("_id", 1).append("name", "Bob")), docs("shop", "staff"));
    }

    @Test
    void exportSelectedCollectionsToCsvFiles() throws Exception {
        onShell("Export Collections", dialog -> {
            // Rows come in name order (empty, orders, staff), and only the two collections
            // selected in the tree are checked.
            assertEquals(List.of(false, true, true), Arrays.stream(find(dialog, Table.class, null).getItems())
                    .map(i -> i.getChecked()).collect(java.util.stream.Collectors.toList()));
            text(dialog, 0, dir.toString());
            combo(dialog, 0, 0);
            select(find(dialog, Button.class, "OK"));
        });
        popup("Export Collections...", "orders", "staff");
        waitForOperations();
        // Plain values need no quoting: a header line, then one line per document.
        assertEquals(List.of("_id,name", "1,Bob"), Files.readAllLines(dir.resolve("staff.csv")));
        // Parsing with default CsvOptions must give back the orders exactly, so the names holding
        // commas and quotes were quoted correctly.
        assertEquals(docs("shop", "orders"), DocumentText.parseCsv(Files.readString(dir.resolve("orders.csv")),
                new CsvOptions()));
    }

    @Test
    void exportTheQueryResultOfACollectionView() throws Exception {
        popup("Open Collection View", "orders");
        runUntil(() -> findAll(shell, CollectionTab.class).size() == 1, 5000);
        CollectionTab tab = findAll(shell, CollectionTab.class).get(0);
        // The "Documents " label appears once the tab's first page has loaded.
        runUntil(() -> labelTexts(tab).stream().anyMatch(t -> t.startsWith("Documents ")), 5000);
        // n > 25 matches n = 26 to 30, five documents, which the label then reports.
        find(tab, Text.class, null).setText("{n: {$gt: 25}}");
        select(find(tab, Button.class, "Run"));
        runUntil(() -> labelTexts(tab).contains("Documents 1 to 5 of 5"), 5000);
        Path file = dir.resolve("result.json");
        onShell("Export Documents", wizard -> {
            text(wizard, 0, file.toString());
            select(find(wizard, Button.class, "Finish"));
        });
        // Export started from the result tree's popup must write only the query's five documents,
        // compared with the same query run on the server.
        selectPopupItem(find(tab, Tree.class, null), "Export...");
        waitForOperations();
        assertEquals(client.getDB("shop").getCollection("orders").find(new BasicDBObject("n", new BasicDBObject("$gt", 25)))
                .toArray(), DocumentText.parseJson(Files.readString(file)));
    }

    @Test
    void aCsvWithAMalformedLineGivesAMessageAndImportsNothing() throws Exception {
        Path file = dir.resolve("bad.csv");
        Files.writeString(file, "a,b\n1,2\n3,\"x\"y\n");
        List<String> messages = new ArrayList<>();
        onShell("Import Documents", wizard -> {
            // The message about the bad line is expected in a shell with the wizard's title; this
            // second poll records its label texts and closes it.
            onShell("Import Documents", error -> {
                messages.addAll(labelTexts(error));
                error.close();
            });
            combo(wizard, 0, 1);
            text(wizard, 0, file.toString());
            select(find(wizard, Button.class, "Finish"));
        });
        popup("Import Documents or CSV...", "empty");
        runUntil(() -> !messages.isEmpty(), 5000);
        // On failure, the assertion message shows every text collected.
        assertTrue(messages.stream().anyMatch(m -> m.endsWith("Line 3: a quote in the middle of a value")), messages.toString());
        assertEquals(0, client.getDB("shop").getCollection("empty").count());
    }
}
