/*
 * Runs the map-reduce tab end to end: a StandInMongoServer is seeded once for the class, each test
 * opens a fresh window connected to it with shop.orders selected, and the helpers fill the
 * parameter tabs, press execute and read either the result tab or the output collection back
 * through the driver. The tab field is set by each test and is what param and run search, so
 * openTab must come first. Six orders alternate between Bergen for odd ids and Oslo for even ids,
 * with totals of ten times the id, giving Bergen 10+30+50=90 and Oslo 20+40+60=120 when all are
 * summed.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.mapreduce.MapReduceTab;
import t3.stubs.StandInMongoServer;
import t3.utils.document.Document;

/**
 * The map-reduce jobs, from the program's start against the stand-in server: open the tab, edit
 * and run a job with inline output and into a collection, and the messages for bad input.
 */
class MapReduceJobsTest {

    private static StandInMongoServer server;
    private static MongoClient client;
    private static int port;
    private AppWindow window;
    private MapReduceTab tab;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // The port the server reports is used both by the driver client and by each window's
        // connection.
        port = server.start(0);
        client = new MongoClient(new ServerAddress("127.0.0.1", port));
        DBCollection orders = client.getDB("shop").getCollection("orders");
        for (int i = 1; i <= 6; i++) {
            orders.insert(new BasicDBObject("_id", i).append("city", i % 2 == 0 ? "Oslo" : "Bergen").append("total", i * 10));
        }
        // MongoDB creates a database only once it holds data, so this one document makes archive
        // exist and available as an output database.
        client.getDB("archive").getCollection("old").insert(new BasicDBObject("_id", 1));
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void open() {
        window = ProgramFixture.openWindow();
        ProgramFixture.connect(window, port);
        // Every test starts with shop.orders selected, which the new map-reduce tab takes as its
        // database and collection.
        selectNode(window, collectionNode(window, "shop", "orders"));
    }

    @AfterEach
    void close() {
        window.getShell().dispose();
    }

    private MapReduceTab openTab() {
        select(menuItem(window.getShell(), "Collection", "Open Map-Reduce"));
        return findAll(window.getShell(), MapReduceTab.class).get(0);
    }

    private static ToolItem toolItem(Composite parent, String tip) {
        // Matches either the tooltip or the item text; get fails the test when nothing matches.
        return findAll(parent, ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems()))
                .filter(i -> tip.equals(i.getToolTipText()) || tip.equals(i.getText())).findFirst().get();
    }

    /** The control of the parameter tab whose title starts with the name. */
    private Composite param(String name) {
        CTabFolder folder = findAll(tab, CTabFolder.class).get(0);
        // Matching by prefix lets finalize() find the tab titled finalize() [disabled]. The first
        // CTabFolder inside the tab holds the parameters, while run uses the second for results.
        return (Composite) Arrays.stream(folder.getItems()).filter(i -> i.getText().startsWith(name)).findFirst().get().getControl();
    }

    private void edit(String name, String text) {
        find(param(name), StyledText.class, null).setText(text);
    }

    private void use(String name, String checkbox) {
        Button button = find(param(name), Button.class, checkbox);
        // In SWT, setSelection sends no selection event, so select follows to make the tab react
        // to the checkbox.
        button.setSelection(true);
        select(button);
    }

    private void input(String query, String sort, String limit) {
        // The three Text fields are taken in order as query, sort and limit.
        List<Text> fields = findAll(param("Input data"), Text.class);
        fields.get(0).setText(query);
        fields.get(1).setText(sort);
        fields.get(2).setText(limit);
    }

    private void output(int action, String collection, String database) {
        List<Combo> combos = findAll(param("Options"), Combo.class);
        // The action is chosen by index and the event sent as in use; the collection name goes
        // into the first Text of Options and the database is picked by name in the second Combo.
        combos.get(0).select(action);
        select(combos.get(0));
        find(param("Options"), Text.class, null).setText(collection);
        combos.get(1).select(combos.get(1).indexOf(database));
    }

    /** Runs the job and waits for its result tab to finish. */
    private CTabItem run() {
        CTabFolder results = findAll(tab, CTabFolder.class).get(1);
        // New result tabs are taken to be appended, so the item at the old count is this run's;
        // the wait ends once it exists and is no longer titled Running..., or fails after 10000
        // ms.
        int before = results.getItemCount();
        select(toolItem(tab, "Validate and execute the map-reduce job"));
        runUntil(() -> results.getItemCount() > before && !results.getItem(before).getText().equals("Running..."), 10000);
        return results.getItem(before);
    }

    private static Map<Object, Object> values(String db, String collection) {
        // A TreeMap sorts the ids, and Map equality compares entries only, so the order of
        // documents does not affect the assertions.
        Map<Object, Object> values = new TreeMap<>();
        for (DBObject doc : client.getDB(db).getCollection(collection).find()) {
            values.put(doc.get("_id"), doc.get("value"));
        }
        return values;
    }

    /** Opens a dialog by the click, returns its label texts and closes it. */
    private static List<String> message(Runnable click) {
        List<String> texts = new ArrayList<>();
        // The handler is registered before the click, takes the dialog's labels and closes it; the
        // list stays empty if no dialog opens.
        whenShellOpens(dialog -> {
            texts.addAll(labelTexts(dialog));
            dialog.close();
        });
        click.run();
        return texts;
    }

    @Test
    void openFromMenuAndToolbar() {
        tab = openTab();
        assertEquals("shop.orders", tab.getDatabase() + "." + tab.getCollection());
        assertEquals(List.of("Options", "Input data", "map()", "reduce()", "finalize() [disabled]", "Global scope [disabled]"),
                Arrays.stream(findAll(tab, CTabFolder.class).get(0).getItems()).map(CTabItem::getText).collect(Collectors.toList()));
        // A toolbar click opens another tab beside the first instead of reusing it, so two are
        // counted.
        select(toolItem(window.getShell(), "Map-Reduce"));
        assertEquals(2, findAll(window.getShell(), MapReduceTab.class).size());
    }

    @Test
    void editRunInlineAndSeeResults() {
        tab = openTab();
        edit("map()", "function () { emit(this.city, this.total); }");
        edit("reduce()", "function (key, values) { return Array.sum(values); }");
        // Only totals above 10 pass, sorted descending and limited to 4, which leaves ids 6, 5, 4
        // and 3; Oslo gets 60+40=100 and Bergen 50+30=80.
        input("{total: {$gt: 10}}", "{total: -1}", "4");
        use("finalize()", "Use finalize");
        edit("finalize()", "function (key, value) { return value * factor; }");
        use("Global scope", "Use scope");
        // The scope sets factor to 2, so finalize doubles each sum to Bergen 160 and Oslo 200, as
        // asserted below.
        edit("Global scope", "{factor: 2}");
        CTabItem result = run();
        assertEquals("Finished job", result.getText());
        Tree docs = find(result.getControl(), Tree.class, null);
        assertEquals(List.of("Bergen=160.0", "Oslo=200.0"), Arrays.stream(docs.getItems()).map(i -> (Document) i.getData())
                .map(d -> d.getIdField().getValue() + "=" + d.getField("value").getValue()).collect(Collectors.toList()));
        // Selecting the folder of the result tab must enable Export in the main toolbar.
        select(result.getParent());
        assertTrue(toolItem(window.getShell(), "Export").getEnabled());
    }

    @Test
    void runIntoCollectionWithEachOutAction() {
        tab = openTab();
        edit("map()", "function () { emit(this.city, this.total); }");
        edit("reduce()", "function (key, values) { return Array.sum(values); }");
        // Action index 1 writes the plain sums, Bergen 90 and Oslo 120, into archive.totals.
        output(1, "totals", "archive");
        assertEquals("Finished job", run().getText());
        assertEquals(Map.of("Bergen", 90.0, "Oslo", 120.0), values("archive", "totals"));
        // Index 3 reduces the new results with those already stored, so each value doubles to 180
        // and 240.
        output(3, "totals", "archive");
        run();
        assertEquals(Map.of("Bergen", 180.0, "Oslo", 240.0), values("archive", "totals"));
        // Index 2 with only Oslo orders as input replaces the Oslo entry with 120 and keeps Bergen
        // at 180.
        output(2, "totals", "archive");
        input("{city: 'Oslo'}", "", "");
        run();
        assertEquals(Map.of("Bergen", 180.0, "Oslo", 120.0), values("archive", "totals"));
        output(1, "totals", "archive");
        // This run opens a question, answered Yes; index 1 then replaces the whole collection with
        // the Oslo-only result, so Bergen disappears.
        whenShellOpens(dialog -> select(find(dialog, Button.class, "Yes")));
        run();
        assertEquals(Map.of("Oslo", 120.0), values("archive", "totals"));
    }

    @Test
    void badLimitOrMapGivesMessage() {
        tab = openTab();
        input("{ }", "{ }", "abc");
        ToolItem execute = toolItem(tab, "Validate and execute the map-reduce job");
        // A limit that is not a number is reported before any run, with the name of its tab in
        // brackets.
        assertTrue(message(() -> select(execute)).contains("Options missing or invalid:\n\n[Input data] Limit: Cannot parse number out of 'abc'"));
        input("{ }", "{ }", "");
        // The missing comma is on the second line of the function, which the message must name.
        edit("map()", "function () {\n  emit(this.city 1);\n}");
        List<String> texts = message(() -> select(execute));
        assertTrue(texts.stream().anyMatch(t -> t.contains("[map()] Not a valid JavaScript function") && t.contains("line 2")), texts.toString());
        // Neither bad input may add a result tab.
        assertEquals(0, findAll(tab, CTabFolder.class).get(1).getItemCount());
    }
}
