/*
 * Exercises connecting through the Connection Manager dialog, browsing the connection tree,
 * Refresh All, Disconnect and replica-set members against a StandInMongoServer seeded once with
 * the shop and hr databases. Dialogs that a click opens are handled by onShell, which polls the
 * display every 20 ms and runs a callback once on the first visible shell with a given title. A
 * callback must therefore be registered before the click that opens its dialog, and a dialog
 * opened from another dialog is handled by nesting onShell inside the outer callback. Each test
 * starts a new AppWindow after the saved-connections file is deleted, and helpers wait with
 * runUntil because connections and tree children load in the background.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.selectPopupItem;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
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

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.dataman.gui.AppWindow;
import t3.stubs.StandInMongoServer;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;

/**
 * Connect, the connection tree, refresh and disconnect, from the program's start against the
 * stand-in server.
 */
class ConnectionJobsTest {

    /**
     * Shared by all tests; extra servers for one test are started and stopped inside that test.
     */
    private static StandInMongoServer server;
    private static int port;
    private AppWindow window;
    private Shell shell;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        port = server.start(0);
        // Seed data the tree assertions rely on: shop.orders with an index on item (so _id_ and
        // item_1), the fs.files and fs.chunks pair, and hr.staff; try-with-resources closes the
        // seeding client.
        try (MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port))) {
            client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
            client.getDatabase("shop").getCollection("orders").createIndex(new Document("item", 1));
            client.getDatabase("shop").getCollection("fs.files").insertOne(new Document("filename", "a.txt"));
            client.getDatabase("shop").getCollection("fs.chunks").insertOne(new Document("n", 0));
            client.getDatabase("hr").getCollection("staff").insertOne(new Document("name", "Bob"));
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void open() throws Exception {
        // Removes connections saved by an earlier test, so each dialog starts from only what this
        // test saves.
        Files.deleteIfExists(Paths.get(System.getProperty("user.home"), ".dataman", "connections.json"));
        window = ProgramFixture.openWindow();
        shell = window.getShell();
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    /**
     * Runs the action once on the first visible shell with that title, e.g. a dialog a click opens;
     * stops looking when the test's window closes.
     */
    private void onShell(String title, Consumer<Shell> action) {
        // Capturing this test's shell makes a poll still pending after the test stop once that
        // shell is disposed, instead of firing in the next test's window.
        Shell owner = shell;
        // A one-element array lets the lambda reschedule itself, since a lambda cannot refer to
        // itself while it is being initialised.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            if (owner.isDisposed()) {
                return;
            }
            for (Shell s : ProgramFixture.display().getShells()) {
                if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
                    // Returning after the action without rescheduling makes it run at most once
                    // per onShell call.
                    action.accept(s);
                    return;
                }
            }
            // No match yet: poll again in 20 ms, with no limit other than the owner shell being
            // disposed.
            ProgramFixture.display().timerExec(20, poll[0]);
        };
        ProgramFixture.display().timerExec(20, poll[0]);
    }

    /**
     * Setting a selection sends no SWT event, so a Selection event is fired to let the dialog
     * react; if several rows share the name, the last one ends up selected.
     */
    private static void selectRow(Table table, String name) {
        for (int i = 0; i < table.getItemCount(); i++) {
            if (table.getItem(i).getText(0).equals(name)) {
                table.setSelection(i);
                table.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    /**
     * Saved through the window's own ConnectionManager so the Connection Manager dialog lists it.
     */
    private ConnectionInfo saved(String name, int serverPort) {
        ConnectionInfo info = new ConnectionInfo();
        info.setName(name);
        info.setHost("127.0.0.1");
        info.setPort(serverPort);
        window.controller.getConnectionManager().saveConnectionInfo(info);
        return info;
    }

    /** File > Connect, pick the saved connection, Connect; waits for its tree node. */
    private ConnectionNode connectThroughDialog(String name) {
        // New nodes are appended, so the node count before the click is the index the new node
        // will take.
        int before = connTree().getItemCount();
        onShell("Connection Manager", dialog -> {
            selectRow(find(dialog, Table.class, null), name);
            select(find(dialog, Button.class, "Connect"));
        });
        select(menuItem(shell, "File", "Connect..."));
        runUntil(() -> connTree().getItemCount() > before, 10000);
        return (ConnectionNode) connTree().getItem(before).getData();
    }

    private Tree connTree() {
        return window.getOpenConnectionsTree().getConnTree();
    }

    /** Expands the node and waits until its items hold the expected name (children load in the background). */
    private List<String> childNames(DNode node, String expected) {
        // Expanding one level triggers the background load; until it finishes the item may hold no
        // children or only a placeholder, hence the wait for a known name.
        window.getOpenConnectionsTree().getConnTreeViewer().expandToLevel(node, 1);
        TreeItem item = t3.utils.TreeScanner.find(connTree().getItems(), node);
        runUntil(() -> itemTexts(item).contains(expected), 5000);
        return itemTexts(item);
    }

    private static List<String> itemTexts(TreeItem item) {
        return Arrays.stream(item.getItems()).map(TreeItem::getText).collect(Collectors.toList());
    }

    /** Opens the tree's popup menu on the node and clicks the item. */
    private void popupMenu(DNode node, String text) {
        // The popup acts on the tree's selection, so the node's item is selected first.
        connTree().setSelection(t3.utils.TreeScanner.find(connTree().getItems(), node));
        selectPopupItem(connTree(), text);
    }

    @Test
    void newConnectionFromTheDialogConnectsShowsTheTreeAndComesBackAtTheNextStart() {
        onShell("Connection Manager", dialog -> {
            onShell("New Connection", settings -> {
                List<Text> texts = findAll(settings, Text.class);
                texts.get(0).setText("Stand-in");
                texts.get(1).setText("");
                texts.get(2).setText(String.valueOf(port));
                select(find(settings, Button.class, "OK"));
                assertTrue(labelTextsOf(settings).contains("Enter the server's host name or address."));
                texts.get(1).setText("127.0.0.1");
                select(find(settings, Button.class, "OK"));
            });
            select(find(dialog, Button.class, "New..."));
            // A newly created connection comes back selected in the table, so Connect uses it
            // without a row click.
            assertEquals("Stand-in", find(dialog, Table.class, null).getSelection()[0].getText(0));
            select(find(dialog, Button.class, "Connect"));
        });
        select(menuItem(shell, "File", "Connect..."));
        runUntil(() -> connTree().getItemCount() == 1, 10000);

        ConnectionNode connection = (ConnectionNode) connTree().getItem(0).getData();
        assertEquals("Stand-in", connTree().getItem(0).getText());
        assertEquals(List.of("hr", "shop"), childNames(connection, "shop"));
        DatabaseNode shop = connection.getDatabase("shop");
        // fs.files and fs.chunks are shown as one "fs (GridFS bucket)" entry; fs.chunks is
        // filtered out so the check holds whether it is listed too or not.
        assertEquals(List.of("orders", "fs (GridFS bucket)"),
                childNames(shop, "orders").stream().filter(n -> !n.equals("fs.chunks")).collect(Collectors.toList()));
        assertEquals(List.of("_id_", "item_1"), childNames(shop.getCollections().stream()
                .filter(c -> c.getName().equals("orders")).findFirst().get(), "item_1"));

        // A second controller reads the saved connections and recent connections afresh, showing
        // that the new entry and the connect were both stored.
        MongoDatabaseController nextStart = new MongoDatabaseController(window);
        assertEquals("Stand-in", nextStart.getConnectionManager().getConnectionInfos().get(0).getName());
        assertEquals(1, nextStart.getRecentConnections().size());
    }

    private static List<String> labelTextsOf(Shell shell) {
        return findAll(shell, Label.class).stream().map(Label::getText).collect(Collectors.toList());
    }

    @Test
    void editAndDeleteInTheDialog() {
        saved("Old name", port);
        onShell("Connection Manager", dialog -> {
            Table table = find(dialog, Table.class, null);
            selectRow(table, "Old name");
            onShell("Edit Connection", settings -> {
                findAll(settings, Text.class).get(0).setText("New name");
                select(find(settings, Button.class, "OK"));
            });
            select(find(dialog, Button.class, "Edit..."));
            assertEquals("New name", table.getItem(0).getText(0));
            onShell("Delete Connection", confirm -> select(find(confirm, Button.class, "Yes")));
            select(find(dialog, Button.class, "Delete"));
            assertEquals(0, table.getItemCount());
            select(find(dialog, Button.class, "Cancel"));
        });
        select(menuItem(shell, "File", "Connect..."));
        // A fresh ConnectionManager reads the file from disk, proving the delete reached storage
        // and not only the table.
        assertEquals(0, new ConnectionManager(Paths.get(System.getProperty("user.home"), ".dataman",
                "connections.json"), null).getConnectionInfos().size());
    }

    @Test
    void nothingListeningGivesAnErrorMessage() throws Exception {
        // Binding port 0 and closing the socket yields a port on which nothing is listening.
        int deadPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        saved("Dead", deadPort);
        List<String> messages = new ArrayList<>();
        onShell("Connection Failed", error -> {
            messages.addAll(labelTextsOf(error));
            error.close();
        });
        onShell("Connection Manager", dialog -> {
            selectRow(find(dialog, Table.class, null), "Dead");
            select(find(dialog, Button.class, "Connect"));
        });
        select(menuItem(shell, "File", "Connect..."));
        // Failure can take a while to surface, hence a wait of up to 15000 ms for the error
        // dialog's labels.
        runUntil(() -> !messages.isEmpty(), 15000);
        assertTrue(messages.stream().anyMatch(m -> m.contains("No MongoDB server answered at 127.0.0.1:" + deadPort)),
                messages.toString());
        assertEquals(0, connTree().getItemCount());
    }

    @Test
    void cancellingTheProgressDropsTheAttempt() throws Exception {
        int deadPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        saved("Dead", deadPort);
        boolean[] cancelled = new boolean[1];
        onShell("Connecting", progress -> {
            select(find(progress, Button.class, "Cancel"));
            cancelled[0] = progress.isDisposed();
        });
        onShell("Connection Manager", dialog -> {
            selectRow(find(dialog, Table.class, null), "Dead");
            select(find(dialog, Button.class, "Connect"));
        });
        select(menuItem(shell, "File", "Connect..."));
        List<String> errors = new ArrayList<>();
        // Registered after the menu click returns; the 4000 ms spin then gives any late failure
        // from the dropped attempt time to show before errors is checked.
        onShell("Connection Failed", error -> {
            errors.add(error.getText());
            error.close();
        });
        runUntil(() -> cancelled[0], 5000);
        ProgramFixture.spin(4000);
        assertEquals(List.of(), errors);
        assertEquals(0, connTree().getItemCount());
    }

    @Test
    void refreshAllShowsNewDatabasesAndDisconnectRemovesTheConnection() {
        saved("Stand-in", port);
        ConnectionNode connection = connectThroughDialog("Stand-in");
        DatabaseNode shop = connection.getDatabase("shop");
        childNames(shop, "orders");

        try (MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port))) {
            client.getDatabase("fresh").getCollection("c").insertOne(new Document("x", 1));
            client.getDatabase("shop").getCollection("added").insertOne(new Document("x", 1));
        }
        popupMenu(connection, "Refresh All");
        childNames(connection, "fresh");
        assertTrue(childNames(shop, "added").contains("orders"));

        popupMenu(connection, "Disconnect");
        assertEquals(0, connTree().getItemCount());
        // After Disconnect the node is gone and the test expects the connection's client to throw
        // IllegalStateException when used.
        assertThrows(IllegalStateException.class, () -> connection.getConnection().getClient().getAddress());
    }

    @Test
    void replicaSetShowsItsMembersAndOpensADirectConnection() {
        StandInMongoServer member = new StandInMongoServer("rs0", List.of("127.0.0.1:" + port));
        int memberPort = member.start(0);
        try {
            saved("Set", memberPort);
            ConnectionNode connection = connectThroughDialog("Set");
            TreeItem setItem = connTree().getItem(0).getItem(0);
            assertEquals("Replica Set: rs0", setItem.getText());
            DNode setNode = (DNode) setItem.getData();
            assertEquals(List.of("127.0.0.1:" + memberPort + " (PRIMARY)", "127.0.0.1:" + port + " (SECONDARY)"),
                    childNames(setNode, "127.0.0.1:" + port + " (SECONDARY)"));

            DNode secondary = (DNode) connTree().getItem(0).getItem(0).getItem(1).getData();
            // Open Direct Connection on the secondary adds a second node named host:port - Set,
            // whose primary is that address and whose Connection is a separate object.
            popupMenu(secondary, "Open Direct Connection");
            runUntil(() -> connTree().getItemCount() == 2, 10000);
            ConnectionNode direct = (ConnectionNode) connTree().getItem(1).getData();
            assertEquals("127.0.0.1:" + port + " - Set", direct.getName());
            assertEquals(List.of("hr", "shop"), childNames(direct, "shop"));
            assertEquals("127.0.0.1:" + port, direct.getConnection().getPrimaryServer().getHostPortString());
            assertTrue(connection.getConnection() != direct.getConnection());
        } finally {
            // Stopped in finally so a failed assertion does not leave the extra server running.
            member.stop();
        }
    }
}
