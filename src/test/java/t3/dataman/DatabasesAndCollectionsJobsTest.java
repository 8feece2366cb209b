/*
 * Drives the application window through its connection-tree popup menus and checks each database
 * and collection job twice: in the tree, and on the server through a separate MongoClient. The
 * StandInMongoServer and that client are shared by every test. Before each test every database is
 * dropped, shop.orders and hr.orders are seeded, and a fresh window is opened and connected. A
 * dialog's handler is registered with onShell before the click that opens it, because the click
 * may not return until the dialog closes. Outcomes are awaited with runUntil rather than checked
 * at once, since the window may finish its writes and tree updates later.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.labelTexts;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.selectPopupItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.MongoWriteException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import t3.dataman.gui.AppWindow;
import t3.stubs.StandInMongoServer;
import t3.utils.TreeScanner;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.editors.json.JsonEditor;
import t3.utils.properties.AppProperties;

/**
 * Databases and collections, from the program's start against the stand-in server: add and drop
 * databases; add collections with options and validator; edit validators; rename, clear, drop,
 * copy and paste collections; add GridFS buckets; the server version prompt; then the rules and
 * error paths they rest on.
 */
class DatabasesAndCollectionsJobsTest {

    /**
     * Started once for the whole class on a port the server picks; every test's window connects to
     * it.
     */
    private static StandInMongoServer server;
    /**
     * Seeds and inspects the server independently of the window, so the assertions do not depend
     * on what the window reports.
     */
    private static MongoClient client;
    private AppWindow window;
    private Shell shell;
    /**
     * The connection's node in the tree; open sets it from the first root item after connecting.
     */
    private ConnectionNode connection;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // The client connects to the port that start returns, not to the 0 passed in.
        client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)));
    }

    @AfterAll
    static void stopServer() {
        // The client is closed while the server is still running, and only then is the server
        // stopped.
        client.close();
        server.stop();
    }

    /** shop.orders holds pen, ink and pad (_id 1 to 3) with an index on item; hr.orders holds old (_id 1). */
    @BeforeEach
    void open() {
        // Drops whatever databases earlier tests left behind, so each test starts from the same
        // seed.
        client.listDatabaseNames().into(new ArrayList<>()).forEach(client::dropDatabase);
        coll("shop", "orders").insertMany(List.of(new Document("_id", 1).append("item", "pen"),
                new Document("_id", 2).append("item", "ink"), new Document("_id", 3).append("item", "pad")));
        // The item_1 index lets the clear and paste tests check whether indexes survive or are
        // copied.
        coll("shop", "orders").createIndex(new Document("item", 1));
        // This collection has the same name as shop.orders and the same _id 1, so pasting
        // shop.orders into hr always clashes.
        coll("hr", "orders").insertOne(new Document("_id", 1).append("item", "old"));
        // Fixes the copy_collections setting for the test, so a stored answer cannot change
        // whether the copy dialog appears; close removes it again.
        AppProperties.INSTANCE.getDontAskAgainSettings().set("copy_collections", 0);
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, client.getAddress().getPort());
        // The cast fails if the first root item's data is not a ConnectionNode.
        connection = (ConnectionNode) tree().getItem(0).getData();
        // Waits until shop is listed, so every test starts with the database list loaded.
        childNames(connection, "shop");
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
        // AppProperties.INSTANCE is global, so the setting is removed to keep it from reaching
        // other tests.
        AppProperties.INSTANCE.getDontAskAgainSettings().remove("copy_collections");
    }

    private static MongoCollection<Document> coll(String db, String name) {
        return client.getDatabase(db).getCollection(name);
    }

    /**
     * The _id sort makes lists from two collections comparable element by element.
     */
    private static List<Document> docs(String db, String name) {
        return coll(db, name).find().sort(new Document("_id", 1)).into(new ArrayList<>());
    }

    private static List<String> collections(String db) {
        return client.getDatabase(db).listCollectionNames().into(new ArrayList<>());
    }

    private static List<String> indexes(String db, String name) {
        return coll(db, name).listIndexes().map(i -> i.getString("name")).into(new ArrayList<>());
    }

    private static Document options(String db, String name) {
        // listCollections filtered by name gives null for a missing collection, and then null is
        // returned. Tests therefore use a non-null result to mean the collection exists.
        Document entry = client.getDatabase(db).listCollections().filter(new Document("name", name)).first();
        return entry == null ? null : (Document) entry.get("options");
    }

    private Tree tree() {
        return window.getOpenConnectionsTree().getConnTree();
    }

    private DatabaseNode db(String name) {
        return connection.getDatabase(name);
    }

    private CollectionNode orders(String db) {
        // Expands the database first so its collection nodes are loaded. get throws if there is no
        // orders collection.
        childNames(db(db), "orders");
        return db(db).getCollections().stream().filter(c -> c.getName().equals("orders")).findFirst().get();
    }

    /** Expands the node and waits until its items hold the expected name. */
    private List<String> childNames(DNode node, String expected) {
        // Level 1 expands only the node's direct children.
        window.getOpenConnectionsTree().getConnTreeViewer().expandToLevel(node, 1);
        // Waits until the expected name appears, because the children may be filled in after the
        // expand call returns.
        runUntil(() -> itemTexts(node).contains(expected), 5000);
        return itemTexts(node);
    }

    private List<String> itemTexts(DNode node) {
        TreeItem item = TreeScanner.find(tree().getItems(), node);
        return Arrays.stream(item.getItems()).map(TreeItem::getText).collect(Collectors.toList());
    }

    /** Opens the tree's popup menu on the node and clicks the item. */
    private void popupMenu(DNode node, String text) {
        tree().setSelection(TreeScanner.find(tree().getItems(), node));
        selectPopupItem(tree(), text);
    }

    /** Runs the action once on the first visible shell with that title, e.g. a dialog a click opens. */
    private void onShell(String title, Consumer<Shell> action) {
        // A one-element array lets the lambda schedule itself again, since a lambda cannot refer
        // to the variable it is being assigned to.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            // Stops polling once the test's main shell is gone; otherwise the timer would keep
            // firing after the test ends.
            if (shell.isDisposed()) {
                return;
            }
            for (Shell s : ProgramFixture.display().getShells()) {
                // Only the first visible shell whose title matches exactly gets the action, and
                // then polling stops, so the action runs at most once.
                if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
                    action.accept(s);
                    return;
                }
            }
            // Checks again every 20 ms with no limit; polling ends only when a matching shell
            // appears or the main shell is disposed.
            ProgramFixture.display().timerExec(20, poll[0]);
        };
        // The first check is deferred to a timer, so it runs from the event loop after the
        // caller's click has opened the dialog.
        ProgramFixture.display().timerExec(20, poll[0]);
    }

    private static void press(Shell dialog, String button) {
        select(find(dialog, Button.class, button));
    }

    /** Selects the radio button alone among its siblings, as a click does. */
    private static void choose(Shell dialog, String radio) {
        Button chosen = find(dialog, Button.class, radio);
        for (Control c : chosen.getParent().getChildren()) {
            // Radio selection is set by hand on every radio sibling, because setSelection on one
            // radio does not clear the others.
            if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0) {
                ((Button) c).setSelection(c == chosen);
            }
        }
        // The selection event is sent separately because setSelection fires no listener.
        select(chosen);
    }

    /** Types each name into the input dialog's field and records the error shown, or "OK" if the name is taken. */
    private static List<String> errorsFor(Shell dialog, String... names) {
        List<String> errors = new ArrayList<>();
        for (String name : names) {
            // The first Text is the name field and the second shows the error.
            findAll(dialog, Text.class).get(0).setText(name);
            // An enabled OK button counts as acceptance. For example, "SHOP" in the first test
            // leaves OK disabled and records the error about shop existing, so names clash
            // regardless of case.
            errors.add(find(dialog, Button.class, "OK").isEnabled() ? "OK" : findAll(dialog, Text.class).get(1).getText());
        }
        return errors;
    }

    private List<String> messagesOf(String title) {
        List<String> messages = new ArrayList<>();
        // The list stays empty until the titled shell appears, and it gets at most one entry.
        // Callers wait on !isEmpty before reading element 0, or read it only after the job has
        // finished.
        onShell(title, s -> {
            // Joins all the shell's label texts with newlines, so a check with contains finds text
            // from any of them.
            messages.add(String.join("\n", labelTexts(s)));
            s.close();
        });
        return messages;
    }

    @Test
    void addDatabaseChecksTheNameAndCreatesItWithItsFirstCollection() {
        List<String> errors = new ArrayList<>();
        // Typing the names and pressing OK happen inside the handler, once the Add Database dialog
        // is showing.
        onShell("Add Database", d -> {
            errors.addAll(errorsFor(d, "a b", "SHOP", "x.y", "inventory"));
            // Registered before OK is pressed, because OK opens the Add New Collection dialog for
            // the database's first collection.
            onShell("Add New Collection", c -> {
                findAll(c, Text.class).get(0).setText("items");
                press(c, "Create");
            });
            press(d, "OK");
        });
        popupMenu(connection, "Add Database...");
        // Waits on the server for the items collection; a MongoDB database only exists once
        // something is stored in it.
        runUntil(() -> collections("inventory").contains("items"), 5000);
        // "a b" and "x.y" break the character rule, "SHOP" clashes with shop, and inventory is
        // accepted.
        assertEquals(List.of("A database name must not contain spaces or any of / \\ . \" $ * < > : | ?",
                "The database shop exists already.", "A database name must not contain spaces or any of / \\ . \" $ * < > : | ?",
                "OK"), errors);
        assertTrue(childNames(connection, "inventory").containsAll(List.of("hr", "shop")));
        assertEquals(List.of("items"), childNames(db("inventory"), "items"));
    }

    @Test
    void dropDatabaseAfterConfirming() {
        onShell("Drop Database", d -> press(d, "Drop"));
        popupMenu(db("hr"), "Drop Database");
        // Waits for hr to leave the tree before checking that the server dropped it too.
        runUntil(() -> !itemTexts(connection).contains("hr"), 5000);
        assertFalse(client.listDatabaseNames().into(new ArrayList<>()).contains("hr"));
    }

    @Test
    void addCollectionWithCappedOptionsAndAValidator() {
        onShell("Add New Collection", d -> {
            List<Text> texts = findAll(d, Text.class);
            texts.get(0).setText("log");
            Button capped = find(d, Button.class, "Create capped collection");
            capped.setSelection(true);
            // setSelection fires no event, so select follows to run the dialog's listener for the
            // capped checkbox.
            select(capped);
            // The second and third Text fields are capped size and max, as the expected options
            // show size 8192 and max 2.
            texts.get(1).setText("8192");
            texts.get(2).setText("2");
            // The second JsonEditor holds the validator. With these choices the expected options
            // hold validationLevel strict and validationAction error.
            findAll(d, JsonEditor.class).get(1).getDocument().set("{level: {$gte: 1}}");
            findAll(d, Combo.class).get(1).select(0);
            press(d, "Create");
        });
        popupMenu(db("shop"), "Add Collection...");
        runUntil(() -> options("shop", "log") != null, 5000);
        assertEquals(Document.parse("{capped: true, size: 8192, max: 2, validator: {level: {$gte: 1}},"
                + " validationLevel: 'strict', validationAction: 'error'}"), options("shop", "log"));
        // MongoDB uses code 121 when a document fails validation; level 0 fails {$gte: 1}.
        assertEquals(121, assertThrows(MongoWriteException.class,
                () -> coll("shop", "log").insertOne(new Document("level", 0))).getCode());
        assertTrue(childNames(db("shop"), "log").contains("orders"));
    }

    @Test
    void beforeMongoDB32TheValidatorTabOnlyExplains() {
        // Set before the dialog opens, so the dialog is built for 3.0: one JsonEditor plus an
        // explanatory label, and the created collection has empty options.
        connection.getConnection().setServerVersion("3.0");
        onShell("Add New Collection", d -> {
            assertEquals(1, findAll(d, JsonEditor.class).size());
            assertTrue(labelTexts(d).contains("Validation support is available as of MongoDB 3.2"));
            findAll(d, Text.class).get(0).setText("plain");
            press(d, "Create");
        });
        popupMenu(db("shop"), "Add Collection...");
        runUntil(() -> options("shop", "plain") != null, 5000);
        assertEquals(new Document(), options("shop", "plain"));
    }

    @Test
    void editValidatorRefusesInvalidJsonThenSavesLevelAndAction() {
        // Registered first, so it collects the JSON Validation message that the first Save raises
        // for "{qty: }".
        List<String> messages = messagesOf("JSON Validation");
        onShell("Edit Validator", d -> {
            JsonEditor editor = find(d, JsonEditor.class, null);
            editor.getDocument().set("{qty: }");
            press(d, "Save");
            // After the refused Save the dialog stays open, so the valid validator can be entered
            // in the same dialog.
            assertFalse(d.isDisposed());
            editor.getDocument().set("{qty: {$gt: 0}}");
            // Index 2 of the first Combo and index 1 of the second give moderate and warn in the
            // expected options.
            findAll(d, Combo.class).get(0).select(2);
            findAll(d, Combo.class).get(1).select(1);
            press(d, "Save");
        });
        popupMenu(orders("shop"), "Add/Edit Validator...");
        runUntil(() -> options("shop", "orders").containsKey("validator"), 5000);
        assertTrue(messages.get(0).contains("Validator contains invalid JSON:"), messages.toString());
        assertEquals(Document.parse("{validator: {qty: {$gt: 0}}, validationLevel: 'moderate', validationAction: 'warn'}"),
                options("shop", "orders"));

        String[] shown = new String[3];
        onShell("Edit Validator", d -> {
            // Whitespace is stripped so the comparison does not depend on how the editor formats
            // the JSON.
            shown[0] = find(d, JsonEditor.class, null).getDocument().get().replaceAll("\\s", "");
            shown[1] = findAll(d, Combo.class).get(0).getText();
            shown[2] = findAll(d, Combo.class).get(1).getText();
            d.close();
        });
        popupMenu(orders("shop"), "Add/Edit Validator...");
        // shown[2] is the last value the handler sets, so once it is non-null all three are
        // filled.
        runUntil(() -> shown[2] != null, 5000);
        assertEquals(List.of("{\"qty\":{\"$gt\":0}}", "moderate", "warn"), Arrays.asList(shown));
    }

    @Test
    void renameCollectionChecksTheNameAndRenamesOnTheServer() {
        // Creates sales, so "sales" clashes with an existing collection.
        coll("shop", "sales").insertOne(new Document("x", 1));
        List<String> errors = new ArrayList<>();
        onShell("Rename Collection", d -> {
            // "orders" is the current name; it leaves OK disabled with an empty error text, the
            // first expected entry.
            errors.addAll(errorsFor(d, "orders", "a$b", "system.x", "sales", "bought"));
            press(d, "OK");
        });
        popupMenu(orders("shop"), "Rename Collection...");
        runUntil(() -> collections("shop").contains("bought"), 5000);
        assertEquals(List.of("", "A collection name must not contain $ or the null character.",
                "'system.' is reserved for internal use in MongoDB.", "The collection sales exists already.", "OK"), errors);
        assertFalse(collections("shop").contains("orders"));
        // All three seeded documents moved with the rename.
        assertEquals(3, docs("shop", "bought").size());
        runUntil(() -> itemTexts(db("shop")).contains("bought"), 5000);
    }

    @Test
    void clearCollectionKeepsItsIndexes() {
        onShell("Clear Collection", d -> press(d, "Clear"));
        popupMenu(orders("shop"), "Clear Collection");
        runUntil(() -> docs("shop", "orders").isEmpty(), 5000);
        // Only the documents are removed; _id_ and item_1 remain, in that order.
        assertEquals(List.of("_id_", "item_1"), indexes("shop", "orders"));
    }

    @Test
    void dropCollectionAfterConfirming() {
        onShell("Drop Collection", d -> press(d, "Drop"));
        popupMenu(orders("shop"), "Drop Collection");
        runUntil(() -> !itemTexts(db("shop")).contains("orders"), 5000);
        assertFalse(collections("shop").contains("orders"));
    }

    @Test
    void pasteIntoAnotherDatabaseTruncatesTheClashingTargetAsABackgroundOperation() {
        // Copy opens no dialog; the Copy Collection dialog appears on paste, so its handler is
        // registered between the two clicks.
        popupMenu(orders("shop"), "Copy Collection");
        onShell("Copy Collection", d -> {
            // Picks truncation, so hr.orders loses its old document before the copy.
            choose(d, "Remove all documents of the existing collection, then copy");
            press(d, "OK");
        });
        popupMenu(db("hr"), "Paste Collection");
        // Equal lists mean old is gone and the three documents arrived with their _id values.
        runUntil(() -> docs("hr", "orders").equals(docs("shop", "orders")), 5000);
        runUntil(() -> indexes("hr", "orders").contains("item_1"), 5000);
        // The paste runs as a background operation; waiting for none to be running ensures the
        // operation has ended before the next test.
        runUntil(() -> window.backgroundOperationController.getNumberOfRunningBackgroundOperations() == 0, 5000);
    }

    @Test
    void appendGivesClashingDocumentsNewIdsOrOverwritesThem() {
        popupMenu(orders("shop"), "Copy Collection");
        // OK with the default choice appends. Source _id 1 clashes with old and gets an ObjectId,
        // while _id 2 and 3 keep theirs: four documents in all.
        onShell("Copy Collection", d -> press(d, "OK"));
        popupMenu(db("hr"), "Paste Collection");
        runUntil(() -> docs("hr", "orders").size() == 4, 5000);
        List<Document> appended = docs("hr", "orders");
        assertEquals("old", appended.get(0).get("item"));
        // Numbers sort before ObjectIds, so the re-keyed pen is last.
        assertTrue(appended.get(3).get("_id") instanceof ObjectId && appended.get(3).get("item").equals("pen"));

        onShell("Copy Collection", d -> {
            // Overwrite replaces _id 1 with pen and rewrites _id 2 and 3, while the ObjectId copy
            // stays: still four documents.
            choose(d, "Overwrite the document with the same _id");
            press(d, "OK");
        });
        popupMenu(db("hr"), "Paste Collection");
        runUntil(() -> "pen".equals(docs("hr", "orders").get(0).get("item")), 5000);
        assertEquals(4, docs("hr", "orders").size());
    }

    @Test
    void pasteIntoTheSameDatabaseOnlyOffersANewCollection() {
        popupMenu(orders("shop"), "Copy Collection");
        // Holds the result in an array so the handler's lambda can write it.
        boolean[] appendEnabled = { true };
        List<String> refused = messagesOf("Target Collection");
        onShell("Copy Collection", d -> {
            appendEnabled[0] = find(d, Button.class, "Append to the existing collection").isEnabled();
            Text name = findAll(d, Text.class).get(0);
            // Copy_of_orders is the default target name.
            assertEquals("Copy_of_orders", name.getText());
            // The source's own name is refused with a Target Collection message and the dialog
            // stays open. The default name is then accepted.
            name.setText("orders");
            press(d, "OK");
            name.setText("Copy_of_orders");
            press(d, "OK");
        });
        popupMenu(db("shop"), "Paste Collection");
        runUntil(() -> docs("shop", "Copy_of_orders").size() == 3, 5000);
        assertFalse(appendEnabled[0]);
        assertTrue(refused.get(0).contains("Enter a name other than the source's."), refused.toString());
        assertEquals(docs("shop", "orders"), docs("shop", "Copy_of_orders"));
    }

    @Test
    void addGridFSBucketCreatesItsCollectionsAndIndexes() {
        onShell("Add GridFS Bucket", d -> {
            // The bucket name field starts as fs.
            assertEquals("fs", findAll(d, Text.class).get(0).getText());
            findAll(d, Text.class).get(0).setText("images");
            press(d, "OK");
        });
        popupMenu(db("shop"), "Add GridFS Bucket...");
        runUntil(() -> collections("shop").contains("images.chunks"), 5000);
        assertTrue(indexes("shop", "images.files").contains("filename_1_uploadDate_1"));
        assertTrue(coll("shop", "images.chunks").listIndexes().into(new ArrayList<>()).stream()
                .anyMatch(i -> i.get("name").equals("files_id_1_n_1") && Boolean.TRUE.equals(i.get("unique"))));
        // The tree shows the bucket as a single labelled entry.
        childNames(db("shop"), "images (GridFS bucket)");
    }

    @Test
    void anUnknownServerVersionIsAskedForWhereNeeded() {
        // With no version set, isVersionKnown is false, so Manage Users asks for the version in a
        // User Management dialog.
        connection.getConnection().setServerVersion(null);
        onShell("User Management", d -> d.close());
        popupMenu(db("shop"), "Manage Users");
        // Closing that dialog without OK leaves the version unknown.
        assertFalse(connection.getConnection().isVersionKnown());

        onShell("User Management", d -> {
            // The test expects the sixth entry of the version list to be 3.6.
            findAll(d, Combo.class).get(0).select(5);
            press(d, "OK");
        });
        popupMenu(db("shop"), "Manage Users");
        assertEquals("3.6", connection.getConnection().getServerVersion());
    }

    @Test
    void serverRefusalsAreShown() {
        // Capped without a size is refused by the server. The shown message holds the namespace
        // and the server's reason, and no collection is created.
        List<String> refused = messagesOf("Collection operation failed");
        onShell("Add New Collection", d -> {
            findAll(d, Text.class).get(0).setText("log");
            Button capped = find(d, Button.class, "Create capped collection");
            capped.setSelection(true);
            select(capped);
            press(d, "Create");
        });
        popupMenu(db("shop"), "Add Collection...");
        runUntil(() -> !refused.isEmpty(), 5000);
        assertTrue(refused.get(0).contains("shop.log: the 'size' field is required"), refused.toString());
        assertNull(options("shop", "log"));

        // The node is fetched while orders still exists, then the collection is dropped on the
        // server, so reading its validation information fails.
        CollectionNode orders = orders("shop");
        coll("shop", "orders").drop();
        List<String> unread = messagesOf("Validator");
        popupMenu(orders, "Add/Edit Validator...");
        runUntil(() -> !unread.isEmpty(), 5000);
        assertTrue(unread.get(0).contains("Could not read validation information"), unread.toString());
    }

    @Test
    void aCopyTheTargetRefusesIsShownAndEndsItsOperation() {
        // The validator on hr.orders accepts only documents with item old, so each pasted document
        // fails.
        client.getDatabase("hr").runCommand(new Document("collMod", "orders").append("validator", new Document("item", "old")));
        popupMenu(orders("shop"), "Copy Collection");
        List<String> messages = messagesOf("Copy Collection Failed");
        onShell("Copy Collection", d -> press(d, "OK"));
        popupMenu(db("hr"), "Paste Collection");
        runUntil(() -> !messages.isEmpty(), 5000);
        // "(3 of" reports the count of failing documents in the message.
        assertTrue(messages.get(0).contains("Failed to copy shop.orders to hr.orders:\n\nDocument failed validation (3 of"),
                messages.toString());
        runUntil(() -> window.backgroundOperationController.getNumberOfRunningBackgroundOperations() == 0, 5000);
        // hr.orders still holds only its own document after the failed copy.
        assertEquals(1, docs("hr", "orders").size());
    }
}
