/*
 * Drives the program's statistics jobs end to end against a StandInMongoServer that is seeded once
 * per class with three shop.orders documents and one shop.staff document. Each test gets a newly
 * opened window that is connected to that server and has the shop database selected. The test
 * picks a menu item as a user would, waits on the event loop for the tab that appears, and reads
 * back what it shows: tree rows flattened into dotted key=value strings by statsRows and addRows,
 * table rows, or JavaFX chart data looked up by title through chart and values. Where a value
 * depends on the server, the expected value is read from the server through the driver client
 * instead of being written into the test.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.collectionNode;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.selectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import t3.dataman.gui.AppWindow;
import t3.dataman.gui.statsview.ServerStatusChartsTab;
import t3.dataman.gui.statsview.StatsTab;
import t3.stubs.StandInMongoServer;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.gui.javafx.javafx.jdk.sources.JavaFxCanvas;
import t3.utils.properties.AppProperties;

/**
 * Database, collection and all-collection statistics, server status, build info and the server
 * status charts, from the program's start against the stand-in server.
 */
class StatisticsJobsTest {

    private static StandInMongoServer server;
    private static MongoClient client;
    private AppWindow window;
    private Shell shell;
    private DatabaseNode shop;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // start(0) returns the port the server listens on. The client connects there and is shared
        // by every test, which later read the port back through client.getAddress().
        client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)));
        // These documents give the numbers checked later: four objects in two collections for the
        // database, and a count of 3 for orders.
        for (int i = 0; i < 3; i++) {
            client.getDatabase("shop").getCollection("orders").insertOne(new Document("n", i));
        }
        client.getDatabase("shop").getCollection("staff").insertOne(new Document("name", "Bob"));
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void open() {
        // Stores a 1000 ms chart update period and an empty list before each window opens, so
        // every test starts from the same chart settings;
        // aStoredUpdatePeriodIsRoundedUpToAnOfferedOne stores other values.
        AppProperties.INSTANCE.setServerStatusProperties(1000, List.of());
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, client.getAddress().getPort());
        Tree connTree = window.getOpenConnectionsTree().getConnTree();
        ConnectionNode connection = (ConnectionNode) connTree.getItem(0).getData();
        // Expanding the connection one level makes the tree read its databases, and the wait below
        // polls until getDatabase finds shop.
        window.getOpenConnectionsTree().getConnTreeViewer().expandToLevel(connection, 1);
        runUntil(() -> connection.getDatabase("shop") != null, 5000);
        shop = connection.getDatabase("shop");
        // The Database menu tests rely on shop being the selected node here.
        selectNode(window, shop);
    }

    @AfterEach
    void close() {
        // Guarded because the shell may already be disposed by the time this runs.
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }


    /** The stats tab the click opened, once its document shows: key and value of each row, expanded. */
    private List<String> statsRows(String document) {
        // There are two waits: one until a StatsTab exists, and one until the first root of its
        // tree carries the expected title, such as "(1) {database stats}". The tab can exist
        // before its rows do.
        runUntil(() -> find(shell, StatsTab.class, null) != null, 5000);
        Tree tree = find(find(shell, StatsTab.class, null), Tree.class, null);
        runUntil(() -> tree.getItemCount() > 0 && tree.getItem(0).getText(0).equals(document), 5000);
        List<String> rows = new ArrayList<>();
        // Only the children of the first root are collected; the root row itself is not added.
        addRows(tree.getItem(0), "", rows);
        return rows;
    }

    private static void addRows(TreeItem item, String path, List<String> rows) {
        for (TreeItem child : item.getItems()) {
            // The walk is depth first, parent before children, and each key is prefixed with its
            // ancestors' keys joined by dots. For example, a child insert under opcounters becomes
            // "opcounters.insert=<value>".
            rows.add(path + child.getText(0) + "=" + child.getText(1));
            addRows(child, path + child.getText(0) + ".", rows);
        }
    }

    @Test
    void databaseStatistics() {
        select(menuItem(shell, "Database", "Database Statistics"));
        List<String> rows = statsRows("(1) {database stats}");
        // containsAll ignores order and extra rows, and the full row list becomes the failure
        // message.
        assertTrue(rows.containsAll(List.of("db=shop", "collections=2", "objects=4")), rows.toString());
    }

    @Test
    void collectionStatisticsShowSizesAsByteCounts() {
        selectNode(window, collectionNode(window, "shop", "orders"));
        select(menuItem(shell, "Collection", "Show Statistics"));
        List<String> rows = statsRows("(1) {collection stats}");
        // The expected size comes from collStats run directly, and getInteger expects the server
        // to report it as a 32-bit int. The row shows the raw number followed by the same number
        // in bytes: a size of 270 gives "size=270 (270 B)". The single index counted is the
        // default _id index.
        long size = client.getDatabase("shop").runCommand(new Document("collStats", "orders")).getInteger("size");
        assertTrue(rows.containsAll(List.of("ns=shop.orders", "count=3", "size=" + size + " (" + size + " B)",
                "nindexes=1")), rows.toString());
    }

    @Test
    void collectionStatisticsOfAllCollectionsShowOneRowEachInNameOrder() {
        select(menuItem(shell, "Database", "Collection Statistics"));
        runUntil(() -> find(shell, StatsTab.class, null) != null, 5000);
        Table table = find(find(shell, StatsTab.class, null), Table.class, null);
        // Waits for exactly two rows, one per collection. The expected list fixes name order,
        // orders before staff, with the document count in the second column.
        runUntil(() -> table.getItemCount() == 2, 5000);
        assertEquals("ns", table.getColumn(0).getText());
        assertEquals(List.of("shop.orders 3", "shop.staff 1"), Arrays.stream(table.getItems())
                .map(row -> row.getText(0) + " " + row.getText(1)).collect(Collectors.toList()));
    }

    @Test
    void serverStatus() {
        select(menuItem(shell, "File", "Server Status"));
        List<String> rows = statsRows("(1) {server status}");
        // The host is compared with the server's own serverStatus reply. For opcounters.insert
        // only its presence is checked, because its value changes with the inserts of other tests
        // on the shared server.
        assertTrue(rows.contains("host=" + client.getDatabase("admin").runCommand(new Document("serverStatus", 1))
                .getString("host")), rows.toString());
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("opcounters.insert=")), rows.toString());
    }

    @Test
    void serverBuildInfo() {
        select(menuItem(shell, "File", "Server Build Info"));
        List<String> rows = statsRows("(1) {build info}");
        // The version is read from buildInfo, so no server version is written into the test.
        String version = client.getDatabase("admin").runCommand(new Document("buildInfo", 1)).getString("version");
        assertTrue(rows.contains("version=" + version), rows.toString());
    }

    /** The chart of that title in the scene of the charts tab. */
    @SuppressWarnings("unchecked")
    private static XYChart<Number, Number> chart(String title) {
        // The charts are JavaFX nodes, so JavaFX windows are scanned; windows without a scene are
        // skipped. The .chart style class matches chart nodes, and the cast expects each of them
        // to be an XYChart.
        for (javafx.stage.Window w : javafx.stage.Window.getWindows()) {
            if (w.getScene() == null) {
                continue;
            }
            for (Node node : w.getScene().getRoot().lookupAll(".chart")) {
                if (title.equals(((XYChart<?, ?>) node).getTitle())) {
                    return (XYChart<Number, Number>) node;
                }
            }
        }
        // Throwing instead of returning null is what lets the last test check for an absent chart
        // with assertThrows.
        throw new AssertionError("no chart " + title);
    }

    private static List<Double> values(String title, String series) {
        // Returns the Y values of every series with that name, in order, as doubles. The list is
        // empty when no such series or point exists, which openCharts polls on.
        return chart(title).getData().stream().filter(s -> series.equals(s.getName()))
                .flatMap(s -> s.getData().stream()).map(d -> d.getYValue().doubleValue()).collect(Collectors.toList());
    }

    /** The key (seconds since the charts started) of the newest sample shown. */
    private static double lastKey() {
        // get(0) is the chart's first series, whatever its name; this throws if that series has no
        // points.
        List<XYChart.Data<Number, Number>> data = chart("Operation Counts").getData().get(0).getData();
        return data.get(data.size() - 1).getXValue().doubleValue();
    }

    private ServerStatusChartsTab openCharts() {
        select(menuItem(shell, "File", "Server Status Charts"));
        // The tab is looked up right after the click with no wait, so the menu action has to
        // create it at once. The wait only covers the first sample reaching the Insert series.
        ServerStatusChartsTab tab = find(shell, ServerStatusChartsTab.class, null);
        runUntil(() -> !values("Operation Counts", "Insert").isEmpty(), 5000);
        return tab;
    }

    private static void insertSeven() {
        List<Document> docs = new ArrayList<>();
        // All seven documents go in one insertMany, so the period charts can show them as a single
        // change of 7. They go to the metrics database so that shop keeps the counts its
        // statistics tests expect.
        for (int i = 0; i < 7; i++) {
            docs.add(new Document("i", i));
        }
        client.getDatabase("metrics").getCollection("samples").insertMany(docs);
    }

    @Test
    void serverStatusChartsDrawAndMoveOnAsTheCountersChange() {
        ServerStatusChartsTab tab = openCharts();
        // A sample taken after the inserts must carry a larger seconds key than the newest one
        // present when the charts first showed.
        double firstKey = lastKey();
        insertSeven();
        runUntil(() -> values("Operation Counts", "Insert").contains(7.0), 5000);
        assertTrue(lastKey() > firstKey);

        JavaFxCanvas canvas = find(tab, JavaFxCanvas.class, null);
        // Copies the canvas into an image through a GC and samples every fourth pixel in each
        // direction. A 400 by 300 canvas gives 100 × 75 = 7500 samples, and more than 1000
        // non-white ones means the charts were painted, not merely present in the scene.
        Image image = new Image(canvas.getDisplay(), canvas.getSize().x, canvas.getSize().y);
        GC gc = new GC(canvas);
        gc.copyArea(image, 0, 0);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        int colours = 0;
        for (int x = 0; x < data.width; x += 4) {
            for (int y = 0; y < data.height; y += 4) {
                int pixel = data.getPixel(x, y);
                // palette.getRGB maps the raw pixel value to a colour for both direct and indexed
                // palettes.
                colours += data.palette.getRGB(pixel).equals(new org.eclipse.swt.graphics.RGB(255, 255, 255)) ? 0 : 1;
            }
        }
        assertTrue(colours > 1000, "drawn pixels: " + colours);
    }

    /**
     * A counter charted per period shows the change between successive samples: the seven inserts
     * appear once, among zeros (the first sample, having nothing before it, counts 0), while a
     * counter charted as a total shows the counter itself, back-filled points included.
     */
    @Test
    void periodChartsShowTheChangeBetweenSamplesAndTotalChartsTheCounter() {
        openCharts();
        List<Double> totals = values("Total Connections Created", "Total created");
        // Every total must be above zero, because the window's own connection has already been
        // created when any sample is taken.
        assertTrue(totals.stream().allMatch(v -> v > 0), totals.toString());
        insertSeven();
        runUntil(() -> values("Operation Counts", "Insert").contains(7.0), 5000);
        // The second wait is for the newest Insert value to fall back to 0, meaning a later sample
        // with no new inserts. Only then is exactly one non-zero value expected.
        runUntil(() -> values("Operation Counts", "Insert").get(values("Operation Counts", "Insert").size() - 1) == 0, 5000);
        List<Double> inserts = values("Operation Counts", "Insert");
        assertEquals(1, inserts.stream().filter(v -> v != 0).count(), inserts.toString());
    }

    @Test
    void pausedChartsKeepTheirDataUntilResumed() {
        openCharts();
        // The same button toggles, and its label reads Resume Charts while the charts are paused.
        Button pause = find(shell, Button.class, "Pause Charts");
        select(pause);
        assertEquals("Resume Charts", pause.getText());
        insertSeven();
        // The series is read after the inserts and read again 2.5 s later, which is more than two
        // of the 1000 ms periods stored in open. A running chart would have gained points in that
        // time.
        List<Double> before = values("Total Network Requests", "Number of requests");
        ProgramFixture.spin(2500);
        assertEquals(before, values("Total Network Requests", "Number of requests"));
        // After resuming, the inserts made during the pause must still reach the Insert series as
        // a 7.
        select(pause);
        runUntil(() -> values("Operation Counts", "Insert").contains(7.0), 5000);
    }

    @Test
    void aStoredUpdatePeriodIsRoundedUpToAnOfferedOne() {
        // 3000 ms is stored, and opening the tab is expected to show "5 sec" and write 5000 back
        // to the properties. With the list 0 and 4 stored, the tab shows Current Network Requests
        // and no Active Clients chart.
        AppProperties.INSTANCE.setServerStatusProperties(3000, List.of(0, 4));
        select(menuItem(shell, "File", "Server Status Charts"));
        Composite tab = find(shell, ServerStatusChartsTab.class, null);
        assertEquals("5 sec", find(tab, Combo.class, null).getText());
        assertEquals(5000, AppProperties.INSTANCE.getServerStatusPeriodMillis());
        runUntil(() -> !values("Operation Counts", "Insert").isEmpty(), 5000);
        assertEquals("Current Network Requests", chart("Current Network Requests").getTitle());
        assertThrows(AssertionError.class, () -> chart("Active Clients"));
    }
}
