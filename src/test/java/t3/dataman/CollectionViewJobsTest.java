/*
 * Opens collection tabs on shop.orders through the program's window and checks what they show:
 * startServer writes 120 orders once, open sets two program properties and connects a new window,
 * and close disposes it. Helpers wait for a tab's page label, such as "Documents 1 to 50 of 120"
 * or "No documents", and read the tree keys. Actions go through menus, buttons and SWT events sent
 * by hand, and runUntil waits for each load before the assertions.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.collectionNode;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.labelTexts;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.selectNode;
import static t3.dataman.ProgramFixture.whenShellOpens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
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
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.CollectionTab;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.stubs.StandInMongoServer;
import t3.utils.properties.AppProperties;

/**
 * The collection view jobs, from the program's start against the stand-in server: open, the three
 * views, queries, paging, history and explain.
 */
class CollectionViewJobsTest {

    private static StandInMongoServer server;
    private static int port;
    private AppWindow window;
    private Shell shell;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // The server is started with port 0, and the port it returns is the one every client and
        // connection here uses.
        port = server.start(0);
        MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port));
        DBCollection orders = client.getDB("shop").getCollection("orders");
        for (int i = 1; i <= 120; i++) {
            BasicDBList items = new BasicDBList();
            items.add(new BasicDBObject("sku", "A" + i).append("qty", i % 4));
            items.add(new BasicDBObject("sku", "B" + i));
            // Order i has a customer named "C" + i living in Oslo for even i and in Bergen for odd
            // i, an items array of two documents, and total i * 1.5, so order 1 has total 1.5.
            orders.insert(new BasicDBObject("_id", i).append("customer", new BasicDBObject("name", "C" + i)
                    .append("city", i % 2 == 0 ? "Oslo" : "Bergen")).append("items", items).append("total", i * 1.5));
        }
        client.close();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void open() {
        // These settings give the tests their pages of 50 documents, so 120 orders make pages 1 to
        // 50, 51 to 100 and 101 to 120, with the projection and sort fields hidden at first.
        AppProperties.INSTANCE.setShowProjectionSort(false);
        AppProperties.INSTANCE.setInitNumDocsInDocsView(50);
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, port);
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    /** Selects the collection in the connection tree as a click would. */
    private void selectCollection(String name) {
        selectNode(window, collectionNode(window, "shop", name));
    }

    private CollectionTab openedTab(int expectedTabs) {
        // Waits for the expected number of tabs, takes the last one, then waits until its page
        // label shows, so the assertions see a loaded page.
        runUntil(() -> findAll(shell, CollectionTab.class).size() == expectedTabs, 5000);
        CollectionTab tab = findAll(shell, CollectionTab.class).get(expectedTabs - 1);
        runUntil(() -> labelTexts(tab).stream().anyMatch(t -> t.startsWith("Documents ") || t.equals("No documents")), 5000);
        return tab;
    }

    private static String pageInfo(CollectionTab tab) {
        return labelTexts(tab).stream().filter(t -> t.startsWith("Documents ") || t.equals("No documents")).findFirst().get();
    }

    private static List<String> keys(Tree tree) {
        // Top-level items read "(position) _id", such as "(1) 1".
        return Arrays.stream(tree.getItems()).map(i -> i.getText(0)).collect(Collectors.toList());
    }

    private void run(CollectionTab tab, String query) {
        // The first text field of a tab is its query filter.
        find(tab, Text.class, null).setText(query);
        select(find(tab, Button.class, "Run"));
    }

    @Test
    void openCollectionViewByDoubleClickMenuAndCustomPageSize() {
        selectCollection("orders");
        Tree connTree = window.getOpenConnectionsTree().getConnTree();
        Event doubleClick = new Event();
        // The double click is sent to the tree as an event and acts on the collection selected
        // just before.
        connTree.notifyListeners(SWT.MouseDoubleClick, doubleClick);
        CollectionTab tab = openedTab(1);
        // The Welcome tab is closed for good, and the menus follow the new tab without a click on it.
        assertTrue(findAll(shell, WelcomeTab.class).isEmpty());
        assertTrue(menuItem(shell, "Collection", "Add Document...").isEnabled());
        assertEquals("Documents 1 to 50 of 120", pageInfo(tab));
        assertEquals(50, find(tab, Tree.class, null).getItemCount());
        assertEquals("(1) 1", find(tab, Tree.class, null).getItem(0).getText(0));

        // Opening the same collection again from the menu adds no second tab.
        select(menuItem(shell, "Collection", "Open Collection View"));
        assertEquals(1, findAll(shell, CollectionTab.class).size());

        whenShellOpens(dialog -> {
            find(dialog, Text.class, null).setText("7");
            select(find(dialog, Button.class, "OK"));
        });
        // The popup's Show event is sent first so its items are in their current state before one
        // is looked up; "&" is dropped from the texts because it marks mnemonics.
        connTree.getMenu().notifyListeners(SWT.Show, new Event());
        MenuItem custom = Arrays.stream(connTree.getMenu().getItems())
                .filter(i -> i.getText().replace("&", "").startsWith("Collection View With Custom Page Size...")).findFirst().get();
        select(custom);
        CollectionTab second = openedTab(2);
        // The new tab pages by the 7 entered in the dialog.
        assertEquals("Documents 1 to 7 of 120", pageInfo(second));
    }

    @Test
    void treeTableAndJsonViewsShowNestedDocumentsAndArrays() {
        selectCollection("orders");
        select(menuItem(shell, "Collection", "Open Collection View"));
        CollectionTab tab = openedTab(1);
        Tree tree = find(tab, Tree.class, null);
        TreeItem first = expand(tree.getItem(0));
        List<String> rows = new ArrayList<>();
        for (TreeItem item : first.getItems()) {
            rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2));
        }
        // Order 1's children: customer with two fields, items with two elements, and total 1.5 as
        // a Double.
        assertTrue(rows.contains("customer|{ 2 fields }|Object"), rows.toString());
        assertTrue(rows.contains("items|[ 2 elements ]|Array"), rows.toString());
        assertTrue(rows.contains("total|1.5|Double"), rows.toString());

        select(menuItem(shell, "View", "Table View"));
        assertTrue(tab.isTableViewActive());
        Table table = find(tab, Table.class, null);
        // The columns follow the document's top-level keys, so column 2 holds the items array.
        assertEquals("_id customer items total", Arrays.stream(table.getColumns()).map(c -> c.getText()).collect(Collectors.joining(" ")));
        assertEquals("[ 2 elements ]", table.getItem(0).getText(2));

        select(menuItem(shell, "View", "JSON View"));
        assertTrue(tab.isJsonViewActive());
        String json = findAll(tab, StyledText.class).stream().map(StyledText::getText).filter(t -> t.startsWith("/* 1 */"))
                .findFirst().get();
        assertTrue(json.contains("\"customer\" : {\n        \"name\" : \"C1\""), json);
        assertTrue(json.contains("\"sku\" : \"A1\""), json);

        select(menuItem(shell, "View", "Tree View"));
        assertTrue(tab.isTreeViewActive());
    }

    /** Expands a tree item as a click on its arrow would, so that its children are created. */
    private static TreeItem expand(TreeItem item) {
        Event event = new Event();
        event.item = item;
        // SWT setExpanded sends no Expand event, so the event is sent by hand first and the item
        // is then marked expanded.
        item.getParent().notifyListeners(SWT.Expand, event);
        item.setExpanded(true);
        return item;
    }

    @Test
    void queryWithProjectionSortSkipAndLimitAndAnInvalidFilter() {
        selectCollection("orders");
        select(menuItem(shell, "Collection", "Open Collection View"));
        CollectionTab tab = openedTab(1);

        Button options = find(tab, Button.class, "Projection / Sort");
        options.setSelection(true);
        select(options);
        List<Text> texts = findAll(tab, Text.class);
        // The fields after the filter take projection, sort, skip and limit, in that order.
        texts.get(1).setText("{total: 1}");
        texts.get(2).setText("{total: -1}");
        texts.get(3).setText("2");
        texts.get(4).setText("5");
        run(tab, "{'customer.city': 'Oslo'}");
        runUntil(() -> pageInfo(tab).equals("Documents 1 to 5 of 5"), 5000);
        Tree tree = find(tab, Tree.class, null);
        // The Oslo orders are the 60 even ids; sorted by total descending they start 120, 118,
        // 116, skip 2 drops the first two, and limit 5 keeps 116 down to 108.
        assertEquals(List.of("(1) 116", "(2) 114", "(3) 112", "(4) 110", "(5) 108"), keys(tree));
        // The projection keeps total and _id, so each document has two children.
        assertEquals(2, expand(tree.getItem(0)).getItemCount());

        List<String> messages = new ArrayList<>();
        whenShellOpens(dialog -> {
            messages.addAll(labelTexts(dialog));
            dialog.close();
        });
        // Unquoted keys and values are refused, and the tree keeps the results of the last good
        // query.
        run(tab, "{customer.city: Oslo}");
        assertTrue(messages.stream().anyMatch(m -> m.contains("not valid JSON")), messages.toString());
        assertEquals(List.of("(1) 116", "(2) 114", "(3) 112", "(4) 110", "(5) 108"), keys(tree));
    }

    @Test
    void queryBuilderBuildsAndRunsAQuery() {
        selectCollection("orders");
        select(menuItem(shell, "Collection", "Open Collection View"));
        CollectionTab tab = openedTab(1);
        select(menuItem(shell, "Collection", "Query Builder..."));
        t3.dataman.gui.SearchPane pane = find(tab, t3.dataman.gui.SearchPane.class, null);
        assertTrue(pane.isVisible());
        select(find(pane, Button.class, "Add"));
        List<Text> row = findAll(pane, Text.class);
        row.get(0).setText("_id");
        row.get(1).setText("[3, 4]");
        org.eclipse.swt.widgets.Combo operator = find(pane, org.eclipse.swt.widgets.Combo.class, null);
        operator.select(6); // in
        select(find(pane, Button.class, "Run"));
        runUntil(() -> pageInfo(tab).equals("Documents 1 to 2 of 2"), 5000);
        // The builder writes its query into the filter field as JSON and runs it, matching ids 3
        // and 4.
        assertEquals("{ \"_id\" : { \"$in\" : [ 3, 4 ] } }", find(tab, Text.class, null).getText());
    }

    @Test
    void pagingThroughMoreDocumentsThanOnePageAndRefresh() {
        selectCollection("orders");
        select(menuItem(shell, "Collection", "Open Collection View"));
        CollectionTab tab = openedTab(1);
        Tree tree = find(tab, Tree.class, null);

        select(find(tab, Button.class, ">"));
        runUntil(() -> pageInfo(tab).equals("Documents 51 to 100 of 120"), 5000);
        // Positions go on across pages, so page 2 starts at "(51) 51".
        assertEquals("(51) 51", tree.getItem(0).getText(0));
        select(find(tab, Button.class, ">|"));
        runUntil(() -> pageInfo(tab).equals("Documents 101 to 120 of 120"), 5000);
        assertEquals(20, tree.getItemCount());
        // The last page holds 120 - 100 = 20 documents, and its next-page button is off.
        assertFalse(find(tab, Button.class, ">").isEnabled());

        MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port));
        client.getDB("shop").getCollection("orders").insert(new BasicDBObject("_id", 121));
        select(menuItem(shell, "View", "Refresh View"));
        // Refresh reads the count again while staying on the current page: the inserted order 121
        // joins the last page; it is removed straight after, and the later page moves show the
        // count back at 120.
        runUntil(() -> pageInfo(tab).equals("Documents 101 to 121 of 121"), 5000);
        client.getDB("shop").getCollection("orders").remove(new BasicDBObject("_id", 121));
        client.close();

        select(find(tab, Button.class, "<"));
        runUntil(() -> pageInfo(tab).equals("Documents 51 to 100 of 120"), 5000);
        select(find(tab, Button.class, "|<"));
        runUntil(() -> pageInfo(tab).equals("Documents 1 to 50 of 120"), 5000);
    }

    @Test
    void queryHistoryGoesBackAndIsSearched() {
        selectCollection("orders");
        select(menuItem(shell, "Collection", "Open Collection View"));
        CollectionTab tab = openedTab(1);
        run(tab, "{_id: {$lte: 3}}");
        runUntil(() -> pageInfo(tab).equals("Documents 1 to 3 of 3"), 5000);
        run(tab, "{_id: 7}");
        runUntil(() -> pageInfo(tab).equals("Documents 1 to 1 of 1"), 5000);

        // "<<" steps back in the query history, runs the earlier query again and puts its text
        // back in the filter field.
        select(find(tab, Button.class, "<<"));
        runUntil(() -> pageInfo(tab).equals("Documents 1 to 3 of 3"), 5000);
        assertEquals("{_id: {$lte: 3}}", find(tab, Text.class, null).getText());

        whenShellOpens(dialog -> {
            // Typing "_id: 7" narrows the history list to one entry, which the handler checks and
            // then runs; the handler is set up before the menu item that opens the dialog.
            find(dialog, Text.class, null).setText("_id: 7");
            Table list = find(dialog, Table.class, null);
            assertEquals(1, list.getItemCount());
            select(find(dialog, Button.class, "Run Query"));
        });
        select(menuItem(shell, "View", "Search Query History..."));
        runUntil(() -> pageInfo(tab).equals("Documents 1 to 1 of 1"), 5000);
        assertEquals("{_id: 7}", find(tab, Text.class, null).getText());
    }

    @Test
    void explainShowsThePlanInItsOwnTab() {
        selectCollection("orders");
        select(menuItem(shell, "Collection", "Open Collection View"));
        CollectionTab tab = openedTab(1);
        find(tab, Text.class, null).setText("{'customer.city': 'Oslo'}");
        select(find(tab, Button.class, "Explain"));
        runUntil(() -> findAll(shell, t3.dataman.gui.statsview.ExplainTab.class).size() == 1, 5000);
        t3.dataman.gui.statsview.ExplainTab explain = findAll(shell, t3.dataman.gui.statsview.ExplainTab.class).get(0);
        // The explain tab shows the query as a find call on the collection, with the filter as
        // typed.
        assertEquals("db.orders.find({'customer.city': 'Oslo'})", find(explain, Text.class, null).getText());
        TreeItem plan = find(explain, Tree.class, null).getItem(0);
        List<String> planKeys = Arrays.stream(plan.getItems()).map(i -> i.getText(0)).collect(Collectors.toList());
        // The first plan item's children include queryPlanner.
        assertTrue(planKeys.contains("queryPlanner"), planKeys.toString());
    }
}
