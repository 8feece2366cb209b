/*
 * Checks two database tools of the main window against a StandInMongoServer: the
 * current-operations tab, driven by a long mapReduce the test starts itself, and the stored
 * functions manager, driven by documents written straight into shop.system.js. The server and
 * driver client are shared by every test, while each test gets its own window, connected and with
 * the shop database selected. Results are read back through the driver, through widget contents
 * and through the labels of message dialogs, which handlers registered with whenShellOpens answer
 * before the click that opens them.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.labelTexts;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.whenShellOpens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.types.Code;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.storedjs.StoredJSManager;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.stubs.StandInMongoServer;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.properties.AppProperties;

/**
 * Current operations and stored functions, from the program's start against the stand-in server.
 */
class OperationsAndStoredFunctionsJobsTest {

    private static StandInMongoServer server;
    private static MongoClient client;
    private AppWindow window;
    private Shell shell;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // The driver uses whatever port start reports; the one order makes shop and its orders
        // collection exist.
        client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)));
        client.getDB("shop").getCollection("orders").insert(new BasicDBObject("_id", 1));
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    @BeforeEach
    void open() {
        // Every option that reports set is toggled, so each test starts with all task monitor
        // options off, whatever earlier runs left in the shared properties.
        for (AppProperties.TaskMonitorOption option : AppProperties.TaskMonitorOption.values()) {
            if (AppProperties.INSTANCE.taskMonitorOptionIsSet(option)) {
                AppProperties.INSTANCE.taskMonitorToggleOption(option);
            }
        }
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, client.getAddress().getPort());
        Tree connTree = window.getOpenConnectionsTree().getConnTree();
        // The shop DatabaseNode is sought among the children of the first connection in the tree;
        // get fails the test if it is absent.
        Object shop = Arrays.stream(connTree.getItem(0).getItems()).map(TreeItem::getData)
                .filter(d -> d instanceof DatabaseNode && ((DatabaseNode) d).getName().equals("shop")).findFirst().get();
        // The viewer selection is set with reveal on, and the select on the tree then sends the
        // selection event so the Database menu actions below work on shop.
        window.getOpenConnectionsTree().getConnTreeViewer().setSelection(new StructuredSelection(shop), true);
        select(connTree);
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    private static ToolItem toolItem(Control parent, String toolTipStart) {
        // Items without a tooltip are skipped, and the first whose tooltip starts with the given
        // text is returned.
        return findAll(parent, ToolBar.class).stream().flatMap(bar -> Arrays.stream(bar.getItems()))
                .filter(item -> item.getToolTipText() != null && item.getToolTipText().startsWith(toolTipStart))
                .findFirst().get();
    }

    /** Runs a mapReduce on shop.orders that sleeps for a minute; gives the error code it ends with. */
    private static CompletableFuture<Integer> startLongMapReduce() {
        // supplyAsync runs the command on the common pool, leaving this thread free to drive the
        // window; the future yields 0 if the command finishes and the server's error code if it
        // fails.
        CompletableFuture<Integer> end = CompletableFuture.supplyAsync(() -> {
            try {
                // The map sleeps 60000 ms per document, so the command is still running when the
                // test kills it.
                client.getDB("shop").command(new BasicDBObject("mapReduce", "orders")
                        .append("map", new Code("function () { sleep(60000); emit(this._id, 1); }"))
                        .append("reduce", new Code("function (k, v) { return Array.sum(v); }"))
                        .append("out", new BasicDBObject("inline", 1))).throwOnError();
                return 0;
            } catch (MongoException e) {
                return e.getCode();
            }
        });
        // Polls currentOp for shop.orders until at least one operation is in progress, up to 10000
        // ms, so callers never act before the server lists the job.
        runUntil(() -> !((List<?>) client.getDB("admin").command(new BasicDBObject("currentOp", 1)
                .append("ns", "shop.orders")).get("inprog")).isEmpty(), 10000);
        return end;
    }

    @Test
    void showCurrentOperationsListFilterRefreshAndKill() throws Exception {
        select(menuItem(shell, "Database", "Show Current Operations"));
        TaskMonitorTab tab = findAll(shell, TaskMonitorTab.class).get(0);
        Table ops = find(tab, Table.class, null);
        // The tab must first show its empty list, before the long job starts.
        runUntil(() -> labelTexts(tab).contains("No documents"), 10000);

        CompletableFuture<Integer> mapReduce = startLongMapReduce();
        // After a refresh the table must hold exactly the one job.
        select(toolItem(tab, "Refresh"));
        runUntil(() -> ops.getItemCount() == 1, 5000);

        Combo databases = find(tab, Combo.class, null);
        // Combo.select sends no event, so select follows; index 0 widens the list to two rows, and
        // choosing shop narrows it back to the one job.
        databases.select(0);
        select(databases);
        runUntil(() -> ops.getItemCount() == 2, 5000);
        databases.select(databases.indexOf("shop"));
        select(databases);
        runUntil(() -> ops.getItemCount() == 1, 5000);

        ops.setSelection(0);
        // The confirm handler presses OK; the killed command must then end with error code 11601,
        // read from the future within 10 seconds, and the table must empty.
        whenShellOpens(confirm -> select(find(confirm, Button.class, "OK")));
        select(find(tab, Button.class, "Kill Operation"));
        assertEquals(11601, mapReduce.get(10, TimeUnit.SECONDS));
        runUntil(() -> ops.getItemCount() == 0, 5000);
    }

    /** Stores add and greet in shop, then opens Manage Stored Functions on shop. */
    private StoredJSManager openStoredFunctions() {
        DBCollection js = client.getDB("shop").getCollection("system.js");
        // Removing every document first makes each test start from exactly add and greet, whatever
        // earlier tests saved.
        js.remove(new BasicDBObject());
        // The tab and newlines in the body of add are kept so the editor can be checked to show
        // the stored text unchanged.
        js.insert(new BasicDBObject("_id", "add").append("value", new Code("function (a, b) {\n\treturn a + b;\n}")));
        js.insert(new BasicDBObject("_id", "greet").append("value", new Code("function (name) { return 'hi ' + name; }")));
        select(menuItem(shell, "Database", "Manage Stored Functions"));
        StoredJSManager manager = findAll(shell, StoredJSManager.class).get(0);
        org.eclipse.swt.widgets.List names = find(manager, org.eclipse.swt.widgets.List.class, null);
        // The list must show the two names in this order before the manager is handed back.
        runUntil(() -> Arrays.asList(names.getItems()).equals(List.of("add", "greet")), 5000);
        return manager;
    }

    /** Double-clicks the function in the list; returns its tab once open. */
    private static StoredJSManager.FunctionTab openFunction(StoredJSManager manager, String name) {
        org.eclipse.swt.widgets.List names = find(manager, org.eclipse.swt.widgets.List.class, null);
        // The tab count before the double-click locates the new tab, which is taken to come last.
        int tabs = findAll(manager, StoredJSManager.FunctionTab.class).size();
        names.setSelection(names.indexOf(name));
        // notifyListeners delivers the double-click straight to the list's listeners, with the
        // selection already set as a user's click would leave it.
        names.notifyListeners(SWT.MouseDoubleClick, new Event());
        runUntil(() -> findAll(manager, StoredJSManager.FunctionTab.class).size() == tabs + 1, 5000);
        return findAll(manager, StoredJSManager.FunctionTab.class).get(tabs);
    }

    private static String stored(String name) {
        DBObject function = client.getDB("shop").getCollection("system.js").findOne(new BasicDBObject("_id", name));
        // Gives null when no document has that id, which the removal test waits for.
        return function == null ? null : ((Code) function.get("value")).getCode();
    }

    /** Presses the tab's Save button and the OK of the message that follows. */
    private static List<String> save(StoredJSManager.FunctionTab tab) {
        List<String> seen = new ArrayList<>();
        // The handler records the message labels and presses OK; the wait below returns once any
        // label was recorded, or fails after 5000 ms.
        whenShellOpens(message -> {
            seen.addAll(labelTexts(message));
            select(find(message, Button.class, "OK"));
        });
        select(toolItem(tab, "Save to database"));
        runUntil(() -> !seen.isEmpty(), 5000);
        return seen;
    }

    @Test
    void manageStoredFunctionsListAddEditSaveAndRemove() {
        StoredJSManager manager = openStoredFunctions();

        select(toolItem(manager, "Add a new function"));
        // No function tab is open yet, so the new one is at index 0; its Text takes the name and
        // its StyledText the body.
        StoredJSManager.FunctionTab added = findAll(manager, StoredJSManager.FunctionTab.class).get(0);
        find(added, Text.class, null).setText("triple");
        find(added, StyledText.class, null).setText("function (x) { return 3 * x; }");
        save(added);
        assertEquals("function (x) { return 3 * x; }", stored("triple"));

        StoredJSManager.FunctionTab edited = openFunction(manager, "add");
        assertEquals("function (a, b) {\n\treturn a + b;\n}", find(edited, StyledText.class, null).getText());
        find(edited, StyledText.class, null).setText("function (a, b, c) { return a + b + c; }");
        save(edited);
        assertEquals("function (a, b, c) { return a + b + c; }", stored("add"));

        org.eclipse.swt.widgets.List names = find(manager, org.eclipse.swt.widgets.List.class, null);
        // After the save the list must also hold triple, after add and greet.
        runUntil(() -> Arrays.asList(names.getItems()).equals(List.of("add", "greet", "triple")), 5000);
        names.setSelection(names.indexOf("greet"));
        // The handler for the closing notice is registered inside the confirm handler before
        // Remove is pressed, so both dialogs of the removal are answered.
        whenShellOpens(confirm -> {
            whenShellOpens(done -> select(find(done, Button.class, "OK")));
            select(find(confirm, Button.class, "Remove"));
        });
        select(toolItem(manager, "Remove selected functions"));
        // Removal is checked in the database first and then in the list.
        runUntil(() -> stored("greet") == null, 5000);
        runUntil(() -> Arrays.asList(names.getItems()).equals(List.of("add", "triple")), 5000);
    }

    @Test
    void aFunctionThatDoesNotParseIsRefusedWithAMessage() {
        StoredJSManager.FunctionTab tab = openFunction(openStoredFunctions(), "greet");
        // The body lacks an operand after the plus, so it cannot parse.
        find(tab, StyledText.class, null).setText("function (name) { return 'hi ' + ; }");
        List<String> message = save(tab);
        assertTrue(message.stream().anyMatch(text -> text.contains("not a JavaScript function")), message.toString());
        // The refused save must leave the stored body as it was.
        assertEquals("function (name) { return 'hi ' + name; }", stored("greet"));
    }

    /** Clicks the close button of the tab's item, as a user does. */
    private static void clickClose(StoredJSManager.FunctionTab tab) throws ReflectiveOperationException {
        // The CTabItem whose control is this tab is found among the items of its folder.
        CTabItem item = Arrays.stream(((org.eclipse.swt.custom.CTabFolder) tab.getParent()).getItems())
                .filter(i -> i.getControl() == tab).findFirst().get();
        // CTabItem keeps the bounds of its close button in the private field closeRect, read by
        // reflection to get the point to click.
        java.lang.reflect.Field closeRect = CTabItem.class.getDeclaredField("closeRect");
        closeRect.setAccessible(true);
        Rectangle button = (Rectangle) closeRect.get(item);
        // A left-button down and up at the center of that rectangle are sent to the folder, as a
        // user's click on the close button would produce.
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event event = new Event();
            event.button = 1;
            event.x = button.x + button.width / 2;
            event.y = button.y + button.height / 2;
            item.getParent().notifyListeners(type, event);
        }
    }

    @Test
    void closingAnEditedFunctionTabAsksFirst() throws Exception {
        StoredJSManager manager = openStoredFunctions();
        StoredJSManager.FunctionTab tab = openFunction(manager, "add");
        find(tab, StyledText.class, null).setText("function () {}");

        // Cancel must keep the edited tab; after 200 ms of event processing exactly one tab is
        // still open.
        whenShellOpens(question -> select(find(question, Button.class, "Cancel")));
        clickClose(tab);
        ProgramFixture.spin(200);
        assertEquals(1, findAll(manager, StoredJSManager.FunctionTab.class).size());

        // Close discards the edit, so the tab goes away and the stored body of add stays as it
        // was.
        whenShellOpens(question -> select(find(question, Button.class, "Close")));
        clickClose(tab);
        runUntil(() -> findAll(manager, StoredJSManager.FunctionTab.class).isEmpty(), 5000);
        assertEquals("function (a, b) {\n\treturn a + b;\n}", stored("add"));
    }
}
