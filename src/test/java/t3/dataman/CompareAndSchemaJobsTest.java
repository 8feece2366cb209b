/*
 * Drives the Compare/Sync and Schema Analysis tabs end to end against a StandInMongoServer that is
 * started once for the class on a free port. A shared MongoClient seeds the shop database and
 * checks what it holds afterwards. Before each test the database is dropped, the saved-connections
 * file in the user's home is deleted, and a new AppWindow is opened and connected. The node that
 * connect puts first in the connection tree supplies the Connection the tabs are built on. Tests
 * find widgets by type and position through ProgramFixture, click them, then poll with runUntil
 * until background work has updated the UI.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.labelTexts;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.whenShellOpens;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.datacomp.ui.ComparisonTab;
import t3.datacomp.ui.ResultsTab;
import t3.dataman.gui.AppWindow;
import t3.dataman.gui.CollectionTab;
import t3.schemaexplorer.gui.AnalysisTab;
import t3.stubs.StandInMongoServer;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.SyncType;

/**
 * Compare/Sync and Schema Analysis against the stand-in server. The edition is neither Pro nor
 * Enterprise, so the jobs start behind the edition check, at the window's tab factories.
 */
class CompareAndSchemaJobsTest {

    /**
     * One server for the whole class; startServer starts it before any test and stopServer stops
     * it after the last one.
     */
    private static StandInMongoServer server;
    /**
     * Starting with 0 lets the server choose a free port, which every client and ConnectionInfo
     * here then uses.
     */
    private static int port;
    private static MongoClient client;
    /**
     * Handle used to seed and verify data; open() drops it before each test so no documents carry
     * over.
     */
    private static DB shop;
    /**
     * Per-test state, replaced in open() before every test.
     */
    private AppWindow window;
    private Shell shell;
    private Connection connection;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        port = server.start(0);
        client = new MongoClient(new ServerAddress("127.0.0.1", port));
        shop = client.getDB("shop");
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void open() throws Exception {
        shop.dropDatabase();
        // Without this, connections saved by an earlier test (such as "saved") would be on disk
        // when the next window starts.
        Files.deleteIfExists(Paths.get(System.getProperty("user.home"), ".dataman", "connections.json"));
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        window.controller.connectTo(info("stand-in"));
        // The connection node appears asynchronously, so item 0 is read only after up to 10000 ms
        // of waiting for the tree to gain one.
        runUntil(() -> window.getOpenConnectionsTree().getConnTree().getItemCount() > 0, 10000);
        connection = ((ConnectionNode) window.getOpenConnectionsTree().getConnTree().getItem(0).getData()).getConnection();
    }

    @AfterEach
    void close() {
        // The guard keeps a second dispose from running when the shell is already gone.
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    /**
     * Only the name differs between calls; host and port always point at this class's server.
     */
    private static ConnectionInfo info(String name) {
        ConnectionInfo info = new ConnectionInfo();
        info.setName(name);
        info.setHost("127.0.0.1");
        info.setPort(port);
        return info;
    }

    /**
     * Titles of the results' first TabFolder in page order; the tests index them as 0 Only in
     * Source, 1 Only in Target, 2 Different, 3 Equal.
     */
    private static List<String> pageTitles(ResultsTab results) {
        return Arrays.stream(find(results, TabFolder.class, null).getItems()).map(i -> i.getText()).toList();
    }

    @Test
    void compareAgainstASavedConnectionAndSyncADifferenceToTheTarget() {
        for (int i = 1; i <= 3; i++) {
            shop.getCollection("left").insert(new BasicDBObject("_id", i).append("qty", i));
        }
        shop.getCollection("left").insert(new BasicDBObject("_id", 4).append("qty", 4));
        shop.getCollection("right").insert(new BasicDBObject("_id", 3).append("qty", 30).append("note", "x"));
        shop.getCollection("right").insert(new BasicDBObject("_id", 2).append("qty", 2));
        shop.getCollection("right").insert(new BasicDBObject("_id", 5).append("qty", 5));
        // Saving a second connection makes "saved" an entry the target connection combo can offer.
        window.controller.getConnectionManager().saveConnectionInfo(info("saved"));

        ComparisonTab tab = window.createCompareSyncTab("Compare/Sync", connection, "shop", "left");
        // Combos are taken in widget order; the test treats 2 as the source collection, 3 as the
        // target connection, 4 as the target database and 5 as the target collection.
        List<Combo> combos = findAll(tab, Combo.class);
        assertEquals("left", combos.get(2).getText());
        combos.get(3).select(Arrays.asList(combos.get(3).getItems()).indexOf("saved"));
        // A programmatic select or setText sends no SWT event, so select() fires one to make the
        // next combo load its items.
        select(combos.get(3));
        combos.get(4).setText("shop");
        select(combos.get(4));
        assertTrue(Arrays.asList(combos.get(5).getItems()).contains("right"));
        combos.get(5).setText("right");
        select(find(tab, Button.class, "Compare"));
        runUntil(() -> findAll(shell, ResultsTab.class).size() == 1, 5000);
        ResultsTab results = findAll(shell, ResultsTab.class).get(0);
        // Titles gain their "(n)" counts only once the comparison finishes, so the test waits for
        // the first one before checking all four.
        runUntil(() -> pageTitles(results).get(0).contains("("), 5000);
        assertEquals(List.of("Only in Source (2)", "Only in Target (1)", "Different (1)", "Equal (1)"), pageTitles(results));

        TabFolder pages = find(results, TabFolder.class, null);
        pages.setSelection(2);
        Tree different = (Tree) pages.getItem(2).getControl();
        TreeItem doc = different.getItem(0);
        // Child 1 is the qty row showing field, source value and target value; child 2 is note,
        // present only in the target, so it takes the TARGET_ONLY colour.
        assertEquals("_id: 3", doc.getText());
        assertEquals(SyncType.DIFFERENT.getColour(), doc.getBackground());
        assertEquals("qty|3|30", String.join("|", doc.getItem(1).getText(0), doc.getItem(1).getText(1), doc.getItem(1).getText(2)));
        assertEquals(SyncType.TARGET_ONLY.getColour(), doc.getItem(2).getBackground());
        doc.setExpanded(true);
        // Syncing the selected qty row to the target turns right's _id 3 into exactly {_id: 3,
        // qty: 3}, with note gone; Different falls to 0 and Equal rises from 1 to 2.
        different.setSelection(doc.getItem(1));
        select(find(results, Button.class, "Sync to Target"));
        runUntil(() -> pageTitles(results).get(2).equals("Different (0)"), 5000);
        assertEquals(new BasicDBObject("_id", 3).append("qty", 3), shop.getCollection("right").findOne(3));
        assertEquals("Equal (2)", pageTitles(results).get(3));
    }

    @Test
    void syncToTheSourceCopiesOrRemovesAndNeedsBothCollections() {
        shop.getCollection("left").insert(new BasicDBObject("_id", 1));
        shop.getCollection("right").insert(new BasicDBObject("_id", 2));
        window.createCompareSyncTab("Compare/Sync", connection, "shop", "left");
        ComparisonTab tab = findAll(shell, ComparisonTab.class).get(0);
        select(find(tab, Button.class, "Compare"));
        assertTrue(labelTexts(tab).contains("Choose a source and a target collection."));
        // Only the target collection is filled in; every other combo keeps what the tab set up
        // from "shop" and "left".
        findAll(tab, Combo.class).get(5).setText("right");
        select(find(tab, Button.class, "Compare"));
        ResultsTab results = findAll(shell, ResultsTab.class).get(0);
        runUntil(() -> pageTitles(results).get(0).equals("Only in Source (1)"), 5000);

        TabFolder pages = find(results, TabFolder.class, null);
        // Page 1 lists target-only documents; syncing _id 2 to the source copies it into left,
        // making it Equal (1) and left's count 2.
        pages.setSelection(1);
        Tree targetOnly = (Tree) pages.getItem(1).getControl();
        targetOnly.setSelection(targetOnly.getItem(0));
        select(find(results, Button.class, "Sync to Source"));
        runUntil(() -> pageTitles(results).get(3).equals("Equal (1)"), 5000);
        assertEquals(2, shop.getCollection("left").count());

        // Syncing the source-only _id 1 to the source removes it from left, so only {_id: 2}
        // remains.
        pages.setSelection(0);
        Tree sourceOnly = (Tree) pages.getItem(0).getControl();
        sourceOnly.setSelection(sourceOnly.getItem(0));
        select(find(results, Button.class, "Sync to Source"));
        runUntil(() -> pageTitles(results).get(0).equals("Only in Source (0)"), 5000);
        assertEquals(List.of(new BasicDBObject("_id", 2)), shop.getCollection("left").find().toArray());
    }

    @Test
    void analyseACollectionAndShowTheDocumentsHoldingAField() {
        BasicDBList items = new BasicDBList();
        items.add(new BasicDBObject("sku", "A"));
        items.add(new BasicDBObject("sku", 7));
        shop.getCollection("orders").insert(new BasicDBObject("_id", 1).append("items", items));
        shop.getCollection("orders").insert(new BasicDBObject("_id", 2).append("items", new BasicDBList()));
        shop.getCollection("orders").insert(new BasicDBObject("_id", "three"));

        AnalysisTab tab = window.createAnalysisResultTab("Schema: orders", connection, "shop", "orders");
        Tree tree = find(tab, Tree.class, null);
        runUntil(() -> tree.getItemCount() > 0, 5000);
        assertTrue(labelTexts(tab).contains("shop.orders: 3 documents"));
        List<String> rows = new ArrayList<>();
        for (TreeItem item : tree.getItems()) {
            rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2));
        }
        // Percentages are of all 3 documents: items appears in 2, so 67 %; _id has two Int32
        // values and one String.
        assertEquals(List.of("_id|Int32 (2), String (1)|3 of 3 (100 %)", "items|Array (2)|2 of 3 (67 %)"), rows);
        TreeItem sku = tree.getItem(1).getItem(0);
        // sku is counted per document, not per array element: two values of two types, yet only
        // document 1 holds it, so 1 of 3 (33 %).
        assertEquals("sku|Int32 (1), String (1)|1 of 3 (33 %)", sku.getText(0) + "|" + sku.getText(1) + "|" + sku.getText(2));

        tree.setSelection(sku);
        select(find(tab, Button.class, "Show Documents"));
        runUntil(() -> findAll(shell, CollectionTab.class).size() == 1, 5000);
        CollectionTab docs = findAll(shell, CollectionTab.class).get(0);
        // Show Documents opens a CollectionTab filtered on the dotted path with $exists; only
        // document 1 matches, hence 1 of 1.
        assertEquals("{\"items.sku\": {\"$exists\": true}}", find(docs, Text.class, null).getText());
        runUntil(() -> labelTexts(docs).contains("Documents 1 to 1 of 1"), 5000);
        assertTrue(menuItem(shell, "Collection", "Add Document...").isEnabled());

        // Once the tab is told its connection closed, it must disable the button that would query
        // through it.
        tab.connectionClosed();
        assertFalse(find(tab, Button.class, "Show Documents").isEnabled());
    }

    @Test
    void fromTheMenusTheNoticeShowsAndNothingOpens() throws Exception {
        assertTrue(Arrays.stream(menuItem(shell, "Collection").getMenu().getItems()).map(ProgramFixture::label)
                .noneMatch(t -> t.startsWith("Compare") || t.startsWith("Analyze")));
        for (String name : new String[] { "initCompareSync", "initSchemaAnalysis" }) {
            Method init = AppWindow.class.getDeclaredMethod(name);
            init.setAccessible(true);
            List<String> notice = new ArrayList<>();
            // The handler is armed before invoke because the notice opens during that call; it
            // records the labels and closes the dialog so invoke can return.
            whenShellOpens(dialog -> {
                notice.addAll(labelTexts(dialog));
                select(find(dialog, Button.class, "Close"));
            });
            init.invoke(window);
            assertTrue(notice.stream().anyMatch(t -> t.contains("Pro and")), notice.toString());
        }
        // After both notices no ComparisonTab or AnalysisTab may exist.
        assertTrue(findAll(shell, ComparisonTab.class).isEmpty());
        assertTrue(findAll(shell, AnalysisTab.class).isEmpty());
    }
}
