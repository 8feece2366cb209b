/*
 * Runs the IntelliShell jobs through the program's window: opening shells from the menu, the
 * toolbar and the tree, running scripts, exporting results, content assist, opening and saving
 * script files, and a shell path that points at nothing. The application-wide AppProperties are
 * saved in startServer, set for each test in open and restored in stopServer, so later test
 * classes see the settings they had before. Each test opens an IntelliShell, waits in
 * connectedShell until its output reports the connection, then drives the editor and tool items
 * and waits in run for the result tabs. Native file dialogs are answered by xdotool from a
 * separate thread, because the click that opens them blocks.
 */
package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.dataman.ProgramFixture.collectionNode;
import static t3.dataman.ProgramFixture.find;
import static t3.dataman.ProgramFixture.findAll;
import static t3.dataman.ProgramFixture.menuItem;
import static t3.dataman.ProgramFixture.runUntil;
import static t3.dataman.ProgramFixture.select;
import static t3.dataman.ProgramFixture.selectNode;
import static t3.dataman.ProgramFixture.selectPopupItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.stubs.StandInMongoServer;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.StaticArrayView;
import t3.utils.docsview.StaticDocumentsView;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.export.DocumentText;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutablePath.Source;

/**
 * The IntelliShell jobs, from the program's start against the stand-in server, with the mongo shell
 * installed in target/mongosh (the shell "bundled with the program"). The native file dialogs are
 * answered with xdotool, as a user would answer them.
 */
class IntelliShellJobsTest {

    /**
     * Shared by all tests: started before the first test and stopped after the last.
     */
    private static StandInMongoServer server;
    /**
     * The port that start returned, used by the window's connection and by the expected connection
     * label.
     */
    private static int port;
    private static MongoClient client;
    private AppWindow window;
    private Shell shell;

    /**
     * The shell settings from before this class ran; stopServer puts them back.
     */
    private static Source sourceBefore;
    private static String pathBefore;

    @BeforeAll
    static void startServer() {
        sourceBefore = AppProperties.INSTANCE.getShellExecutablePathSource();
        pathBefore = AppProperties.INSTANCE.getMegaShellExecutablePath();
        server = new StandInMongoServer();
        port = server.start(0);
        client = new MongoClient(new ServerAddress("127.0.0.1", port));
        // One document, so the shop database and the orders collection exist and show in the
        // connection tree.
        client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
    }

    @AfterAll
    static void stopServer() {
        AppProperties.INSTANCE.setShellExecutablePathSource(sourceBefore);
        AppProperties.INSTANCE.setMegaShellExecutablePath(pathBefore);
        client.close();
        server.stop();
    }

    @BeforeEach
    void open() {
        // Each test starts from the bundled shell; this also resets the source after the test that
        // points it at a missing path.
        AppProperties.INSTANCE.setShellExecutablePathSource(Source.BUNDLED);
        // Raw output is off, so results come as document, array and text tabs; one test turns raw
        // mode on with its tool item.
        AppProperties.INSTANCE.getIntelliShellProperties().setShowRawShellOutput(false);
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, port);
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            connTree().setFocus(); // JsonEditor.setFocus fails while the window is being disposed
            shell.dispose();
        }
    }

    private Tree connTree() {
        return window.getOpenConnectionsTree().getConnTree();
    }

    private ConnectionNode connectionNode() {
        // The first root item is the connection made in open.
        return (ConnectionNode) connTree().getItem(0).getData();
    }

    private DatabaseNode shop() {
        return connectionNode().getDatabase("shop");
    }

    private DNode ordersNode() {
        return collectionNode(window, "shop", "orders");
    }

    /** Waits for the IntelliShell tab number n (from 1) to be connected and returns it. */
    private IntelliShellComposite connectedShell(int n) {
        // Waits for n composites first; n - 1 then picks the n-th, which the tests take as the
        // newest, since they open shells one at a time.
        runUntil(() -> findAll(shell, IntelliShellComposite.class).size() == n, 10000);
        IntelliShellComposite composite = findAll(shell, IntelliShellComposite.class).get(n - 1);
        // The shell counts as ready only once its text output says it is connected, which may take
        // up to the 30 s allowed here.
        runUntil(() -> tabTexts(composite).stream().anyMatch(t -> t.contains("Connected: you can now execute")), 30000);
        return composite;
    }

    private static StyledText editor(IntelliShellComposite composite) {
        return find(composite, StyledText.class, null);
    }

    private static CTabFolder results(IntelliShellComposite composite) {
        return find(composite, CTabFolder.class, null);
    }

    /** The texts of the result tabs that show text (not documents). */
    private static List<String> tabTexts(IntelliShellComposite composite) {
        // Result tabs holding a DocsViewContainer show documents and are skipped; every other tab
        // gives the text of each StyledText inside it.
        return Arrays.stream(results(composite).getItems()).filter(i -> !(i.getControl() instanceof DocsViewContainer))
                .flatMap(i -> findAll(i.getControl(), StyledText.class).stream()).map(StyledText::getText)
                .collect(Collectors.toList());
    }

    private static void waitForLabel(IntelliShellComposite composite, java.util.function.Predicate<String> label) {
        runUntil(() -> ProgramFixture.labelTexts(composite).stream().anyMatch(label), 5000);
    }

    /**
     * Matches on the start of the tooltip, so any text after that start is allowed; the first
     * match over all tool bars is returned.
     */
    private static ToolItem toolItem(IntelliShellComposite composite, String tooltipStart) {
        for (ToolBar bar : findAll(composite, ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                if (item.getToolTipText() != null && item.getToolTipText().startsWith(tooltipStart)) {
                    return item;
                }
            }
        }
        throw new AssertionError("no tool item " + tooltipStart);
    }

    /** Clicks the tool item and waits until the run has ended with n result tabs. */
    private static List<CTabItem> run(IntelliShellComposite composite, String tooltipStart, int n) {
        select(toolItem(composite, tooltipStart));
        CTabFolder folder = results(composite);
        // A run counts as ended once there are n tabs and none still reads Executing..., the text
        // a tab shows while its statement runs.
        runUntil(() -> folder.getItemCount() == n
                && Arrays.stream(folder.getItems()).noneMatch(i -> i.getText().equals("Executing...")), 30000);
        return Arrays.asList(folder.getItems());
    }

    @Test
    void openIntelliShellFromTheMenuTheToolbarAndTheTree() {
        selectNode(window, ordersNode());
        select(menuItem(shell, "File", "Open IntelliShell"));
        IntelliShellComposite onCollection = connectedShell(1);
        assertEquals("\ndb.orders.find({})\n", editor(onCollection).getText());
        // The label names the database that the shell works in.
        waitForLabel(onCollection, "shop"::equals);

        selectNode(window, shop());
        // The toolbar button is found by its text among the items of all the window's tool bars.
        ToolItem toolbarButton = findAll(shell, ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems()))
                .filter(i -> "IntelliShell".equals(i.getText())).findFirst().get();
        select(toolbarButton);
        waitForLabel(connectedShell(2), "shop"::equals);

        selectNode(window, connectionNode());
        selectPopupItem(connTree(), "Open IntelliShell");
        IntelliShellComposite onConnection = connectedShell(3);
        // Opened on the connection itself, the editor starts empty and the label names the server,
        // host:port followed by "(mongod-".
        assertEquals("", editor(onConnection).getText());
        waitForLabel(onConnection, t -> t.startsWith("127.0.0.1:" + port + " (mongod-"));
    }

    @Test
    void runTheScriptTheStatementAtTheCursorAndRawOutput() {
        selectNode(window, ordersNode());
        select(menuItem(shell, "File", "Open IntelliShell"));
        IntelliShellComposite composite = connectedShell(1);
        // Four statements: an insert, a find, a call returning an array and a print.
        editor(composite).setText("db.orders.insertOne({item: 'ink'})\n"
                + "db.orders.find({item: 'ink'}, {_id: 0})\n"
                + "db.getCollectionNames()\n"
                + "print('done')");
        // Four tabs, one per statement: the insert's result, the cursor, the array and the printed
        // text.
        List<CTabItem> tabs = run(composite, "Execute entire script", 4);
        assertEquals(1, client.getDatabase("shop").getCollection("orders").countDocuments(new Document("item", "ink")));
        assertTrue(tabs.get(0).getControl() instanceof StaticDocumentsView);
        assertTrue(tabs.get(1).getControl() instanceof LiveCursorView);
        assertEquals(" orders", tabs.get(1).getText());
        assertTrue(tabs.get(2).getControl() instanceof StaticArrayView);
        // Of the four tabs, only the print's gives text.
        assertEquals(List.of("done"), tabTexts(composite));

        // With the caret at the start of db.getCollectionNames, only that statement runs.
        editor(composite).setCaretOffset(editor(composite).getText().indexOf("db.getCollectionNames"));
        tabs = run(composite, "Execute statement at cursor", 1);
        assertTrue(tabs.get(0).getControl() instanceof StaticArrayView);

        // Raw shell mode shows the same statement's result as the shell prints it, in a text tab.
        select(toolItem(composite, "Raw shell mode"));
        run(composite, "Execute statement at cursor", 1);
        assertEquals(List.of("[ 'orders' ]"), tabTexts(composite));
    }

    @Test
    void exportAResultLongerThanOnePageToAFileAndIntoACollection() throws Exception {
        MongoCollection<Document> big = client.getDatabase("shop").getCollection("big");
        big.drop();
        // 120 documents, so the export must cover documents beyond those the view first shows.
        for (int i = 1; i <= 120; i++) {
            big.insertOne(new Document("_id", i));
        }
        selectNode(window, ordersNode());
        select(menuItem(shell, "File", "Open IntelliShell"));
        IntelliShellComposite composite = connectedShell(1);
        // The same file is written twice; the six-id check at the end shows that the second export
        // replaced the first.
        Path file = Files.createTempDirectory("export").resolve("big.json");
        Consumer<Shell> toFile = wizard -> {
            // The wizard's first Text holds the target file's path.
            findAll(wizard, Text.class).get(0).setText(file.toString());
            select(find(wizard, Button.class, "Finish"));
        };

        editor(composite).setText("db.big.find({})");
        exportResult(composite, toFile);
        assertEquals(IntStream.rangeClosed(1, 120).boxed().collect(Collectors.toList()), exportedIds(file));

        // A connection is saved for the collection export only and removed right after it.
        ConnectionInfo saved = new ConnectionInfo();
        saved.setName("saved");
        saved.setHost("127.0.0.1");
        saved.setPort(port);
        window.controller.getConnectionManager().saveConnectionInfo(saved);
        exportResult(composite, wizard -> {
            // setSelection sends no events, so the radio pair is set by hand and then select on
            // Collection runs its listeners.
            find(wizard, Button.class, "File").setSelection(false);
            find(wizard, Button.class, "Collection").setSelection(true);
            select(find(wizard, Button.class, "Collection"));
            // The wizard's fourth Text takes the target as database.collection.
            findAll(wizard, Text.class).get(3).setText("shop.bigout");
            select(find(wizard, Button.class, "Finish"));
        });
        window.controller.getConnectionManager().removeConnectionInfo(saved);
        assertEquals(120, client.getDatabase("shop").getCollection("bigout").countDocuments());

        editor(composite).setText("db.big.find({_id: {$lte: 6}})");
        exportResult(composite, toFile);
        // Only the six ids of the last export are in the file.
        assertEquals(List.of(1, 2, 3, 4, 5, 6), exportedIds(file));
        // The collections are dropped so that other tests do not see them.
        big.drop();
        client.getDatabase("shop").getCollection("bigout").drop();
    }

    /** Runs the script, exports its one result through the result's menu and waits for the export's end. */
    private void exportResult(IntelliShellComposite composite, Consumer<Shell> answerWizard) {
        // Exactly one result tab is expected; its document tree carries the Export popup menu.
        Tree docs = find(run(composite, "Execute entire script", 1).get(0).getControl(), Tree.class, null);
        runUntil(() -> docs.getItemCount() > 0, 5000);
        // Armed before the menu click that opens the export wizard.
        ProgramFixture.whenShellOpens(answerWizard);
        selectPopupItem(docs, "Export...");
        // The export runs as a background operation; once none is running, the file or collection
        // can be read.
        runUntil(() -> window.backgroundOperationController.getNumberOfRunningBackgroundOperations() == 0, 10000);
    }

    private static List<Object> exportedIds(Path file) throws Exception {
        // Parses the file with the program's own JSON reader and keeps each document's _id in file
        // order.
        return DocumentText.parseJson(Files.readString(file)).stream().map(d -> d.get("_id")).collect(Collectors.toList());
    }

    @Test
    void contentAssistProposesCollectionsAndMethods() {
        selectNode(window, ordersNode());
        select(menuItem(shell, "File", "Open IntelliShell"));
        StyledText editor = editor(connectedShell(1));
        // After "db." the proposals include both the collections and the database's methods.
        assertTrue(proposals(editor, "db.").containsAll(List.of("orders", "getCollectionNames()")));
        // The prefix find narrows the list to the five methods that start with it, in this order.
        assertEquals(List.of("find()", "findOne()", "findOneAndDelete()", "findOneAndReplace()", "findOneAndUpdate()"),
                proposals(editor, "db.orders.find"));
        assertTrue(proposals(editor, "db.orders.find({}).").containsAll(List.of("limit()", "sort()")));
    }

    /** Types the text, asks for content assist (Ctrl+Space) and reads the proposals shown. */
    private static List<String> proposals(StyledText editor, String text) {
        editor.setText(text);
        editor.setCaretOffset(text.length());
        Event key = new Event();
        key.character = ' ';
        key.keyCode = ' ';
        // SWT.MOD1 is Ctrl on Linux, so with the space character this is Ctrl+Space.
        key.stateMask = SWT.MOD1;
        key.doit = true;
        editor.notifyListeners(ST.VerifyKey, key);
        List<Table> tables = new ArrayList<>();
        runUntil(() -> {
            tables.clear();
            for (Shell popup : editor.getDisplay().getShells()) {
                // The proposal popup is any other visible shell; its first table holds the
                // proposals.
                if (popup.isVisible() && popup != editor.getShell()) {
                    tables.addAll(findAll(popup, Table.class));
                }
            }
            // Both an open popup and at least one proposal are required, since the list may fill
            // after the popup shows.
            return !tables.isEmpty() && tables.get(0).getItemCount() > 0;
        }, 5000);
        List<String> names = Arrays.stream(tables.get(0).getItems()).map(TableItem::getText).collect(Collectors.toList());
        // Closed so the next call opens a fresh popup; spin then gives the close 100 ms to take
        // effect.
        tables.get(0).getShell().close();
        ProgramFixture.spin(100);
        return names;
    }

    @Test
    void openSaveAndSaveAsScripts() throws Exception {
        Path dir = Files.createTempDirectory("scripts");
        Path opened = dir.resolve("opened.js");
        Files.write(opened, "db.orders.countDocuments()\n".getBytes(StandardCharsets.UTF_8));
        selectNode(window, ordersNode());
        select(menuItem(shell, "File", "Open IntelliShell"));
        IntelliShellComposite composite = connectedShell(1);

        // Armed before the menu click, which blocks in the native dialog until it is answered.
        answerFileDialog("Open Script", opened.toString());
        select(menuItem(shell, "File", "Open Script"));
        runUntil(() -> editor(composite).getText().equals("db.orders.countDocuments()\n"), 10000);
        runUntil(() -> tabTitles().contains("opened.js"), 5000);

        editor(composite).setText("db.orders.find()\n");
        // Save Script writes back to the opened file without asking for a path.
        select(menuItem(shell, "File", "Save Script"));
        runUntil(() -> content(opened).equals("db.orders.find()\n"), 5000);

        Path savedAs = dir.resolve("saved.js");
        editor(composite).setText("print('saved as')\n");
        answerFileDialog("Save Script", savedAs.toString());
        select(menuItem(shell, "File", "Save Script As..."));
        runUntil(() -> content(savedAs).equals("print('saved as')\n") && tabTitles().contains("saved.js"), 10000);
        // Save As left the opened file as it was.
        assertEquals("db.orders.find()\n", content(opened));
    }

    private List<String> tabTitles() {
        // Collects titles from every CTabFolder in the window, editor tabs and result tabs alike.
        List<String> titles = new ArrayList<>();
        for (CTabFolder folder : findAll(shell, CTabFolder.class)) {
            for (CTabItem item : folder.getItems()) {
                titles.add(item.getText());
            }
        }
        return titles;
    }

    private static String content(Path file) {
        try {
            // A file that is missing or cannot be read counts as empty, so runUntil keeps waiting
            // instead of failing at once.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Once the native file dialog with that title shows, enters the path into it and presses Enter
     * (with xdotool, from another thread: the click that opens the dialog blocks until it closes).
     * The path is pasted: the open dialog's location field, which a "/" opens, completes names
     * while they are typed.
     */
    private void answerFileDialog(String title, String path) {
        // The path goes on the clipboard from the UI thread before the dialog opens; the thread
        // below pastes it with ctrl+v.
        Clipboard clipboard = new Clipboard(shell.getDisplay());
        clipboard.setContents(new Object[] { path }, new Transfer[] { TextTransfer.getInstance() });
        Thread answer = new Thread(() -> {
            try {
                // --sync waits until a visible window with exactly that title exists; the first id
                // found is used.
                String id = xdotool("search", "--sync", "--onlyvisible", "--name", "^" + title + "$").split("\n")[0];
                xdotool("mousemove", "--window", id, "300", "150");
                Thread.sleep(500);
                if (title.startsWith("Open")) {
                    xdotool("type", "/");
                    Thread.sleep(500);
                }
                // ctrl+a selects whatever the field holds, so the paste replaces it.
                xdotool("key", "ctrl+a", "ctrl+v");
                Thread.sleep(500);
                xdotool("key", "Return");
                // Gives the dialog 5 s to close after Return before checking whether it is still
                // there.
                Thread.sleep(5000);
                if (!xdotool("search", "--onlyvisible", "--name", "^" + title + "$").isEmpty()) {
                    xdotool("key", "Escape", "Escape"); // not taken: close it, so the test fails instead of waiting
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "answer " + title);
        // A daemon thread, so one still waiting for a dialog does not keep the JVM running after
        // the tests.
        answer.setDaemon(true);
        answer.start();
    }

    private static String xdotool(String... args) throws Exception {
        // timeout 20 ends xdotool after 20 s, for example a --sync search for a dialog that never
        // shows.
        List<String> command = new ArrayList<>(List.of("timeout", "20", "xdotool"));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so a failure's message reaches the exception below.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting, which drains the pipe so the process cannot block on
        // a full buffer.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A search that finds nothing exits non-zero; that is allowed and returns empty output,
        // which the check after Return relies on.
        if (!process.waitFor(25, TimeUnit.SECONDS) || (process.exitValue() != 0 && !args[0].equals("search"))) {
            throw new IllegalStateException("xdotool " + String.join(" ", args) + ": " + out);
        }
        return out.trim();
    }

    @Test
    void aShellPathPointingAtNothingGivesTheShellNotFoundDialog() {
        AppProperties.INSTANCE.setShellExecutablePathSource(Source.SPECIFIED_PATH);
        // The path points at a file that does not exist.
        AppProperties.INSTANCE.setMegaShellExecutablePath("/nonexistent/mongosh");
        List<String> shown = new ArrayList<>();
        // Armed first, because the menu click below opens the Shell Configuration dialog.
        ProgramFixture.whenShellOpens(dialog -> {
            shown.add(dialog.getText());
            shown.addAll(ProgramFixture.labelTexts(dialog));
            select(find(dialog, Button.class, "Cancel"));
        });
        selectNode(window, ordersNode());
        select(menuItem(shell, "File", "Open IntelliShell"));
        // The dialog's title comes first in the list, then the texts of its labels.
        assertEquals("Shell Configuration", shown.get(0));
        assertTrue(shown.stream().anyMatch(t -> t.contains("set to an invalid location")));
        // After Cancel, no IntelliShell tab was opened.
        assertTrue(tabTitles().stream().noneMatch(t -> t.startsWith("IntelliShell")));
    }
}
