/*
 * Drives the program's index jobs through its SWT window against a MongoDB server started once for
 * the class, and checks each outcome both in the widgets and by reading listIndexes through a
 * separate driver client. Each test starts from the collection state that open builds, then
 * reaches the index tabs through the connection tree's popup menu. Helpers find tree items by
 * their model nodes, poll the display with runUntil until the window settles, and answer dialogs
 * that a click opens by arming onShell before that click. The server and client are shared by all
 * tests, while the window is rebuilt before each test and disposed after it.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.labelTexts;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.selectPopupItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.statsview.IndexPropertiesTab;
import t3.stubs.StandInMongoServer;
import t3.utils.TreeScanner;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DNode;

/**
 * Indexes, from the program's start against the stand-in server: add (fields, types, weights and
 * options), modify, drop and show properties; a failed build shows the server's message.
 */
class IndexJobsTest {

    /**
     * Shared by all tests: started before the first test and stopped after the last.
     */
    private static StandInMongoServer server;
    /**
     * Driver client used to seed the data and to check the server's indexes apart from the window.
     */
    private static MongoClient client;
    private AppWindow window;
    private Shell shell;
    /**
     * The tree model's node for shop.orders, looked up again in open for each new window; popup
     * menus and child lookups start from it.
     */
    private CollectionNode orders;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // The port that start returns is used here and again by connect in open, so the client and
        // the window reach the same server.
        client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)));
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    /**
     * shop.orders holds two pens, one with an address; an index on qty and a text index as MongoDB
     * lists one (key _fts and _ftsx); the tree shows them.
     */
    @BeforeEach
    void open() {
        // Dropping first means every test starts from the same documents and indexes, whatever the
        // test before built or dropped.
        orders().drop();
        // Only document 1 has made and address, so the field chooser can offer made and
        // address.city. Both documents share item "pen", so a unique index on item alone cannot be
        // built.
        orders().insertMany(List.of(new Document("_id", 1).append("item", "pen").append("qty", 5).append("made", new Date())
                .append("address", new Document("city", "Rome")), new Document("_id", 2).append("item", "pen")));
        orders().createIndex(new Document("qty", 1));
        // The text index is named words and weights item 3; the modify test expects that weight to
        // survive the rebuild.
        orders().createIndex(new Document("_fts", "text").append("_ftsx", 1),
                new com.mongodb.client.model.IndexOptions().name("words").weights(new Document("item", 3)));
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, client.getAddress().getPort());
        ConnectionNode connection = (ConnectionNode) tree().getItem(0).getData();
        // Each childNames call expands one level and waits for the expected child, so the
        // database, collection and index levels are shown in this order.
        childNames(connection, "shop");
        childNames(connection.getDatabase("shop"), "orders");
        // The node is taken from the connection's model rather than made anew, because the helpers
        // look tree items up by this object.
        orders = connection.getDatabase("shop").getCollections().stream().filter(c -> c.getName().equals("orders"))
                .findFirst().get();
        // Waiting for words also means the index level is shown before any test looks up an index
        // node.
        childNames(orders, "words");
    }

    @AfterEach
    void close() {
        // A test may already have closed the window, so it is disposed only if still open.
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    private static MongoCollection<Document> orders() {
        return client.getDatabase("shop").getCollection("orders");
    }

    /** The index's entry of listIndexes without "v", or null. */
    private static Document index(String name) {
        // listIndexes is read afresh on each call, so the result reflects the server after the
        // window's action.
        Document index = orders().listIndexes().into(new ArrayList<>()).stream()
                .filter(i -> i.getString("name").equals(name)).findFirst().orElse(null);
        if (index != null) {
            // Dropping v lets tests compare with a literal document whatever index version the
            // server records.
            index.remove("v");
        }
        return index;
    }

    private Tree tree() {
        return window.getOpenConnectionsTree().getConnTree();
    }

    private List<String> childNames(DNode node, String expected) {
        // Level 1 shows only the node's direct children; these may appear later, hence the wait
        // that follows.
        window.getOpenConnectionsTree().getConnTreeViewer().expandToLevel(node, 1);
        runUntil(() -> itemTexts(node).contains(expected), 5000);
        // Returns all children, not only the expected one, so callers can check others too, such
        // as qty_1 after byItem appears.
        return itemTexts(node);
    }

    private List<String> itemTexts(DNode node) {
        TreeItem item = TreeScanner.find(tree().getItems(), node);
        return Arrays.stream(item.getItems()).map(TreeItem::getText).collect(Collectors.toList());
    }

    /** Opens the tree's popup menu on the nodes and clicks the item. */
    private void popupMenu(String text, DNode... nodes) {
        // All the nodes are selected together, so one popup action applies to each of them, as
        // Drop Indices does for two indexes.
        tree().setSelection(Arrays.stream(nodes).map(n -> TreeScanner.find(tree().getItems(), n)).toArray(TreeItem[]::new));
        selectPopupItem(tree(), text);
    }

    private DNode indexNode(String name) {
        // get() throws if no child of orders has that text, so the index must already be shown in
        // the tree.
        return (DNode) Arrays.stream(TreeScanner.find(tree().getItems(), orders).getItems())
                .filter(i -> i.getText().equals(name)).findFirst().get().getData();
    }

    /** Runs the action once on the first visible shell with that title, e.g. a dialog a click opens. */
    private void onShell(String title, Consumer<Shell> action) {
        // A one-element array lets the lambda schedule itself again, since a lambda cannot name
        // its own variable.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            // Stops polling once the main window is disposed, so a poll left over from a finished
            // test ends there.
            if (shell.isDisposed()) {
                return;
            }
            for (Shell s : ProgramFixture.display().getShells()) {
                // Hidden or disposed shells are skipped, so a dialog already closed is not
                // answered again under the same title.
                if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
                    action.accept(s);
                    return;
                }
            }
            // Not found yet: the poll schedules itself again in 20 ms; timerExec runs each attempt
            // on the UI thread.
            ProgramFixture.display().timerExec(20, poll[0]);
        };
        // Callers arm this before the click that opens the dialog, because that click may not
        // return until the dialog is closed.
        ProgramFixture.display().timerExec(20, poll[0]);
    }

    private <T extends Control> T openTab(Class<T> type, String popupItem, DNode node) {
        popupMenu(popupItem, node);
        // A null text makes find match the first control of the type; the tab may appear only
        // after the menu click, hence the wait.
        runUntil(() -> find(shell, type, null) != null, 5000);
        return find(shell, type, null);
    }

    /** Ticks the fields in the Add Field(s) chooser, once the schema scan has listed them. */
    private void addFields(IndexTab tab, String... paths) {
        // Fields can only be ticked once the tab's schema scan has found some; schemaSize reads
        // how many it holds.
        runUntil(() -> schemaSize(tab) > 0, 5000);
        // Armed before the button click below, which opens the chooser.
        onShell("Choose Field(s)", chooser -> {
            Tree fields = find(chooser, Tree.class, null);
            for (String path : paths) {
                TreeItem item = null;
                // A dotted path is walked one level per part: address.city finds address at the
                // top, then city beneath it.
                for (String name : path.split("\\.")) {
                    // The top level comes from the tree itself; deeper levels come from expanding
                    // the item found one step up.
                    TreeItem[] items = item == null ? fields.getItems() : expanded(item);
                    // Item texts start with the field name and then a space, so "item " matches
                    // item but not a longer name such as items.
                    item = Arrays.stream(items).filter(i -> i.getText().startsWith(name + " ")).findFirst().get();
                }
                item.setChecked(true);
            }
            select(find(chooser, Button.class, "OK"));
        });
        select(find(tab, Button.class, "Add Field(s)..."));
    }

    private static TreeItem[] expanded(TreeItem item) {
        Event event = new Event();
        event.item = item;
        // Sends SWT.Expand as a user's expansion would, so listeners can create the child items
        // that getItems then returns.
        item.getParent().notifyListeners(SWT.Expand, event);
        return item.getItems();
    }

    private static int schemaSize(IndexTab tab) {
        try {
            // schemaDoc is private to IndexTab and read by reflection; if IndexTab has no field of
            // that name, the test fails with an AssertionError.
            java.lang.reflect.Field schema = IndexTab.class.getDeclaredField("schemaDoc");
            schema.setAccessible(true);
            return ((t3.utils.document.Document) schema.get(tab)).getFields().size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the table cell as a user does, once the table has placed its rows; that opens the cell's editor. */
    private static void clickCell(Table table, int row, int column) {
        // Waits until the point at the cell's centre maps back to that row, which shows that the
        // table has laid out its rows.
        runUntil(() -> table.getItem(centre(table.getItem(row).getBounds(column))) == table.getItem(row), 2000);
        // For a cell at x 100, width 80, y 20 and height 18, the click lands at (140, 29).
        Point centre = centre(table.getItem(row).getBounds(column));
        // Both events are sent, in the order a real click produces them.
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event event = new Event();
            // Button 1 is the left mouse button.
            event.button = 1;
            event.x = centre.x;
            event.y = centre.y;
            table.notifyListeners(type, event);
        }
    }

    private static Point centre(Rectangle cell) {
        // Integer division rounds down: a cell at x 0 with width 81 gives x 40.
        return new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
    }

    /** Picks the index type of the row in the fields table. */
    private static void setType(IndexTab tab, int row, String type) {
        // The first table on the tab holds the fields, and its column 1 holds each field's type.
        Table fields = findAll(tab, Table.class).get(0);
        clickCell(fields, row, 1);
        // The combo that the click opened is looked up inside the table.
        CCombo combo = find(fields, CCombo.class, null);
        combo.select(Arrays.asList(combo.getItems()).indexOf(type));
        // Selection and then DefaultSelection are sent, as a user's pick and Enter would, so
        // listeners on either event apply the choice.
        combo.notifyListeners(SWT.Selection, new Event());
        combo.notifyListeners(SWT.DefaultSelection, new Event());
    }

    private static void check(IndexTab tab, String option) {
        Button box = find(tab, Button.class, option);
        // setSelection changes the box without notifying listeners, so select follows to run them.
        box.setSelection(true);
        select(box);
    }

    /** Clicks Create Index (or Re-create Index) and waits for the status bar's verdict. */
    private static String create(IndexTab tab) {
        // After one build the button reads Re-create Index instead, so the second lookup covers a
        // tab that has already built once.
        Button create = find(tab, Button.class, "Create Index");
        select(create != null ? create : find(tab, Button.class, "Re-create Index"));
        // The prefix "Index buil" matches both "Index built successfully" and "Index build
        // failed".
        runUntil(() -> labelTexts(tab).stream().anyMatch(t -> t.startsWith("Index buil")), 5000);
        return labelTexts(tab).stream().filter(t -> t.startsWith("Index buil")).findFirst().get();
    }

    @Test
    void addACompoundIndexWithItsNameAndOptions() {
        IndexTab tab = openTab(IndexTab.class, "Add Index...", orders);
        // address.city exists only because document 1 has a nested address.
        addFields(tab, "item", "address.city");
        // Row 1 is address.city; making it descending gives the -1 in the expected key.
        setType(tab, 1, "descending");
        // The first Text on the tab holds the index name.
        findAll(tab, Text.class).get(0).setText("byItem");
        check(tab, "Unique");
        check(tab, "Sparse");
        check(tab, "Create In Background");

        assertEquals("Index built successfully", create(tab));
        // Unique holds because the two key pairs differ: (pen, Rome) for document 1 and pen with
        // no city for document 2.
        assertEquals(new Document("key", new Document("item", 1).append("address.city", -1)).append("name", "byItem")
                .append("unique", true).append("sparse", true).append("background", true), index("byItem"));
        // childNames waits for byItem to be shown; qty_1 still being listed shows that the tree
        // was read again with the older indexes kept.
        assertTrue(childNames(orders, "byItem").contains("qty_1"));
        assertTrue(find(tab, Button.class, "Re-create Index") != null);
    }

    @Test
    void addATtlIndexUnderItsDefaultName() {
        IndexTab tab = openTab(IndexTab.class, "Add Index...", orders);
        addFields(tab, "made");
        // The seconds field is the second child of the checkbox's parent, so the test depends on
        // that layout.
        Button expire = find(tab, Button.class, "Expire After");
        ((Text) expire.getParent().getChildren()[1]).setText("3600");
        // Ticked after the seconds are typed; the next test shows that the seconds count only
        // while this box is ticked.
        check(tab, "Expire After");

        assertEquals("Index built successfully", create(tab));
        // With no name typed, the index gets the server's default name, field then direction, here
        // made_1.
        assertEquals(new Document("key", new Document("made", 1)).append("name", "made_1").append("expireAfterSeconds", 3600),
                index("made_1"));
    }

    /** Seconds typed while Expire After is unticked give no TTL. */
    @Test
    void secondsTypedWithExpireAfterUntickedGiveNoTtl() {
        IndexTab tab = openTab(IndexTab.class, "Add Index...", orders);
        addFields(tab, "made");
        Button expire = find(tab, Button.class, "Expire After");
        ((Text) expire.getParent().getChildren()[1]).setText("3600");

        assertEquals("Index built successfully", create(tab));
        // No expireAfterSeconds key: the typed 3600 was ignored.
        assertEquals(new Document("key", new Document("made", 1)).append("name", "made_1"), index("made_1"));
    }

    /** Leaving the JSON tab with JSON that does not parse keeps that tab; leaving it once mended takes the JSON. */
    @Test
    void jsonThatDoesNotParseIsTakenOnceMended() {
        IndexTab tab = openTab(IndexTab.class, "Add Index...", orders);
        addFields(tab, "item");
        TabFolder folder = find(tab, TabFolder.class, null);
        // The JSON tab is the last tab of the folder.
        int json = folder.getItemCount() - 1;
        showTab(folder, json);
        StyledText keys = find(folder.getItem(json).getControl(), StyledText.class, null);
        // The value after qty is missing, so this text does not parse.
        keys.setText("{qty: }");
        // Armed before the switch below, which raises the validation dialog.
        onShell("JSON Validation", Shell::close);
        showTab(folder, 0);
        // The folder is still on the JSON tab, so the switch to tab 0 was refused.
        assertEquals(json, folder.getSelectionIndex());

        keys.setText("{qty: -1}");
        // Leaving the tab now takes the mended keys, which replace the item field added above.
        showTab(folder, 0);
        assertEquals("Index built successfully", create(tab));
        // The default name qty_-1 joins field qty and direction -1.
        assertEquals(new Document("key", new Document("qty", -1)).append("name", "qty_-1"), index("qty_-1"));
    }

    private static void showTab(TabFolder folder, int index) {
        // setSelection sends no event, so Selection is then sent by hand for the folder's
        // listeners.
        folder.setSelection(index);
        folder.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void addATextIndexWithWeights() {
        IndexTab tab = openTab(IndexTab.class, "Add Index...", orders);
        addFields(tab, "item", "address.city");
        // Both rows are made text, and only then are they listed in the weights table on the
        // second tab.
        setType(tab, 0, "text");
        setType(tab, 1, "text");
        TabFolder folder = find(tab, TabFolder.class, null);
        showTab(folder, 1);
        Table weights = findAll(tab, Table.class).get(1);
        // The weights table lists the text fields in the fields table's order, so address.city is
        // row 1.
        assertEquals("address.city", weights.getItem(1).getText(0));
        // Column 1 holds the weight.
        clickCell(weights, 1, 1);
        Text weight = find(weights, Text.class, null);
        weight.setText("5");
        // DefaultSelection, as Enter would send, commits the typed weight.
        weight.notifyListeners(SWT.DefaultSelection, new Event());

        assertEquals("Index built successfully", create(tab));
        // item keeps weight 1 because none was typed for it, and address.city gets 5. The default
        // name joins each field and its type with underscores.
        assertEquals(new Document("key", new Document("item", "text").append("address.city", "text"))
                .append("name", "item_text_address.city_text").append("weights", new Document("item", 1).append("address.city", 5)),
                index("item_text_address.city_text"));
    }

    /** The text index opens as its weighted fields. */
    @Test
    void modifyIndexDropsAndRebuildsIt() {
        IndexTab tab = openTab(IndexTab.class, "Modify Index...", indexNode("words"));
        Table fields = findAll(tab, Table.class).get(0);
        // The text index's _fts and _ftsx key is shown as a single row: its weighted field item
        // with type text.
        runUntil(() -> fields.getItemCount() == 1, 5000);
        assertEquals(List.of("item", "text"), List.of(fields.getItem(0).getText(0), fields.getItem(0).getText(1)));
        findAll(tab, Text.class).get(0).setText("words2");
        // Armed before create, whose click asks whether to drop the old index first.
        onShell("Modify Index", confirm -> select(find(confirm, Button.class, "Drop and Re-create Index")));

        assertEquals("Index built successfully", create(tab));
        // The old name is gone: the index was dropped and built again, not renamed.
        assertEquals(null, index("words"));
        // The weight 3 that open set on item is carried into the rebuilt index.
        assertEquals(new Document("key", new Document("item", "text")).append("name", "words2")
                .append("weights", new Document("item", 3)), index("words2"));
        // The tree is read again, so words leaves the list once the drop is shown.
        runUntil(() -> !itemTexts(orders).contains("words"), 5000);
    }

    @Test
    void dropIndicesAfterConfirming() {
        // Armed first, because the popup click below opens the confirmation.
        onShell("Drop Indices", confirm -> select(find(confirm, Button.class, "Drop Indices")));
        popupMenu("Drop Indices", indexNode("qty_1"), indexNode("words"));
        // Only _id_ is left, the index on _id that the server keeps.
        runUntil(() -> itemTexts(orders).equals(List.of("_id_")), 5000);
        assertEquals(List.of("_id_"), orders().listIndexes().map(i -> i.getString("name")).into(new ArrayList<>()));
    }

    @Test
    void indexesThatCouldNotBeDroppedAreNamedAndTheTreeReadAgain() {
        // words is dropped through the client only, so its tree node remains but dropping it from
        // the window fails on the server.
        orders().dropIndex("words");
        List<String> message = new ArrayList<>();
        // The confirmation and the error share the title Drop Indices; the error's poll is armed
        // only after the confirmation is answered, so it cannot catch the confirmation again.
        onShell("Drop Indices", confirm -> {
            select(find(confirm, Button.class, "Drop Indices"));
            onShell("Drop Indices", error -> {
                message.addAll(labelTexts(error));
                error.close();
            });
        });
        popupMenu("Drop Indices", indexNode("qty_1"), indexNode("words"));
        // Both the re-read tree and the error message must appear; qty_1 was still dropped even
        // though words failed.
        runUntil(() -> itemTexts(orders).equals(List.of("_id_")) && !message.isEmpty(), 5000);
        // The message names each index that failed, followed by the server's text.
        assertTrue(message.stream().anyMatch(m -> m.contains("words: index not found with name [words]")), message.toString());
    }

    @Test
    void showPropertiesListsTheDefinition() {
        IndexPropertiesTab tab = openTab(IndexPropertiesTab.class, "Show Properties", indexNode("qty_1"));
        Tree shown = find(tab, Tree.class, null);
        // The tree has one root item, the index document, with its fields as children.
        runUntil(() -> shown.getItemCount() == 1 && shown.getItem(0).getItemCount() > 0, 5000);
        List<String> keys = Arrays.stream(shown.getItem(0).getItems()).map(i -> i.getText(0)).collect(Collectors.toList());
        // The qty index has no options, so only key, name and v are listed.
        assertEquals(List.of("key", "name", "v"), keys);
        // The loading label is gone once the properties have been read.
        assertFalse(labelTexts(tab).contains("Reading index properties"));
    }

    @Test
    void aFailedBuildShowsTheServersMessage() {
        IndexTab tab = openTab(IndexTab.class, "Add Index...", orders);
        addFields(tab, "item");
        // Both documents have item pen, so the server refuses a unique index on item with an
        // E11000 duplicate key error.
        check(tab, "Unique");
        List<String> message = new ArrayList<>();
        // Armed before create, whose failure opens the error dialog.
        onShell("Index Creation Error", error -> {
            message.addAll(labelTexts(error));
            error.close();
        });

        assertEquals("Index build failed", create(tab));
        assertTrue(message.stream().anyMatch(m -> m.contains("E11000 duplicate key")), message.toString());
        // Nothing was built under the default name item_1.
        assertEquals(null, index("item_1"));
        // The button still reads Create Index and is enabled again, so the build can be tried once
        // more.
        assertTrue(find(tab, Button.class, "Create Index").isEnabled());
    }
}
