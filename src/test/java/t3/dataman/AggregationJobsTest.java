/*
 * Drives the aggregation screen through the program's window: startServer fills shop.orders once
 * for the class, open gives each test a new connected window with orders selected in the
 * connection tree, and close disposes it. Widgets are found by type, text or tool tip, each dialog
 * is answered by a handler given to whenShellOpens before the click that opens it, and each result
 * that arrives later is awaited with runUntil before it is asserted.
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
import static t3.dataman.ProgramFixture.selectPopupItem;
import static t3.dataman.ProgramFixture.whenShellOpens;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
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
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.stubs.StandInMongoServer;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.Document;
import t3.utils.export.DocumentText;

/**
 * The aggregation screen jobs, from the program's start against the stand-in server: open it,
 * build and run a pipeline, a stage's output, paste a command and show it as query code.
 */
class AggregationJobsTest {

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
        for (int i = 1; i <= 6; i++) {
            // Six orders: even ids 2, 4 and 6 are in Oslo, odd ones in Bergen, and total is ten
            // times the id, so id 6 has the highest Oslo total.
            orders.insert(new BasicDBObject("_id", i).append("city", i % 2 == 0 ? "Oslo" : "Bergen").append("total", i * 10));
        }
        client.close();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void open() {
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, port);
        // The menu and toolbar actions in each test open the aggregation screen on the collection
        // selected here.
        selectNode(window, collectionNode(window, "shop", "orders"));
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    private AggregationComposite openScreen(int expected) {
        // Waits until exactly expected screens exist and returns the one at index expected - 1, so
        // openScreen(2) gives the second screen found.
        runUntil(() -> findAll(shell, AggregationComposite.class).size() == expected, 5000);
        return findAll(shell, AggregationComposite.class).get(expected - 1);
    }

    private static ToolItem toolItem(Composite parent, String tip) {
        // A tool item matches by tool tip or by text; the first match in any tool bar under parent
        // wins, and get() throws when none matches.
        return findAll(parent, ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems()))
                .filter(i -> tip.equals(i.getToolTipText()) || tip.equals(i.getText())).findFirst().get();
    }

    private static List<String> rows(Tree pipeline) {
        // Each row is stage number, operator and spec joined by spaces, for example "1 $match
        // {city: 'Oslo'}".
        return Arrays.stream(pipeline.getItems()).map(i -> i.getText(0) + " " + i.getText(1) + " " + i.getText(2))
                .collect(Collectors.toList());
    }

    private static void selectRow(Tree pipeline, int index) {
        pipeline.setSelection(pipeline.getItem(index));
    }

    /** Sets the operator and the spec of the stage whose tab is at the given index. */
    private static void editStage(CTabFolder stagesFolder, int tabIndex, String operator, String spec) {
        // Stage n sits at tab n, so stage tabs start at index 1, as the "Stage 2" check at the end
        // of buildRunAndStageOutput shows.
        Composite stage = (Composite) stagesFolder.getItem(tabIndex).getControl();
        find(stage, Combo.class, null).setText(operator);
        find(stage, StyledText.class, null).setText(spec);
    }

    private static String resultTab(AggregationComposite screen, String prefix) {
        List<CTabFolder> folders = findAll(screen, CTabFolder.class);
        // The last tab folder under the screen holds the result tabs.
        CTabFolder results = folders.get(folders.size() - 1);
        // The wait ends once any tab text starts with prefix; of the matching tabs the last is
        // returned, which after several runs is the newest.
        runUntil(() -> Arrays.stream(results.getItems()).anyMatch(i -> i.getText().startsWith(prefix)), 10000);
        CTabItem item = Arrays.stream(results.getItems()).filter(i -> i.getText().startsWith(prefix)).reduce((a, b) -> b).get();
        return item.getText();
    }

    @Test
    void openFromMenuAndToolbar() {
        select(menuItem(shell, "Collection", "Open Aggregation Screen"));
        AggregationComposite first = openScreen(1);
        // The screen from the menu belongs to the selected collection; the toolbar then opens a
        // second screen on the same database.
        assertEquals("orders", first.getCollection());
        select(toolItem(shell, "Aggregate"));
        assertEquals("shop", openScreen(2).getDatabase());
    }

    @Test
    void buildRunAndStageOutput() {
        select(menuItem(shell, "Collection", "Open Aggregation Screen"));
        AggregationComposite screen = openScreen(1);
        Tree pipeline = find(screen, Tree.class, null);
        CTabFolder stagesFolder = findAll(screen, CTabFolder.class).get(0);
        for (int i = 0; i < 3; i++) {
            select(toolItem(screen, "Add a new stage to the pipeline"));
        }
        editStage(stagesFolder, 1, "$match", "{city: 'Oslo'}");
        editStage(stagesFolder, 2, "$limit", "2");
        editStage(stagesFolder, 3, "$sort", "{total: -1}");
        selectRow(pipeline, 2);
        // Moving the third row, $sort, up swaps it with $limit, and the rows are renumbered.
        select(toolItem(screen, "Move the selected stage up to earlier in the pipeline"));
        assertEquals(List.of("1 $match {city: 'Oslo'}", "2 $sort {total: -1}", "3 $limit 2"), rows(pipeline));

        selectRow(pipeline, 2);
        selectPopupItem(pipeline, "Disable Stage");
        // A disabled stage keeps its place but shows its number in brackets.
        assertEquals("(3) $limit 2", rows(pipeline).get(2));
        select(toolItem(screen, "Execute full pipeline (F5)"));
        // With $limit off, $match on Oslo and $sort on total descending give ids 6, 4, 2: three
        // documents.
        assertEquals("Full pipeline, 3 results", resultTab(screen, "Full pipeline"));
        // The second tree under the screen is the result document tree; the first is the pipeline.
        Tree docs = findAll(screen, Tree.class).get(1);
        assertEquals(List.of(6, 4, 2), Arrays.stream(docs.getItems())
                .map(i -> ((Document) i.getData()).getIdField().getValue()).collect(Collectors.toList()));

        selectRow(pipeline, 2);
        selectPopupItem(pipeline, "Enable Stage");
        selectRow(pipeline, 0);
        select(toolItem(screen, "Show the output from the selected stage (F7)"));
        // Stage 1's output is the $match alone: the three Oslo orders.
        assertEquals("Stage 1 output, 3 results", resultTab(screen, "Stage 1 output"));
        select(toolItem(screen, "Execute full pipeline (F5)"));
        // The longer prefix keeps the wait going until this run's tab appears, since the earlier
        // "Full pipeline, 3 results" tab would match "Full pipeline" at once; with $limit on again
        // there are two results.
        assertEquals("Full pipeline, 2 results", resultTab(screen, "Full pipeline, 2"));

        selectRow(pipeline, 1);
        // The handler is set before the delete click so that the confirmation dialog it opens is
        // answered Yes.
        whenShellOpens(dialog -> select(find(dialog, Button.class, "Yes")));
        select(toolItem(screen, "Delete the selected stage from the pipeline"));
        assertEquals(List.of("1 $match {city: 'Oslo'}", "2 $limit 2"), rows(pipeline));
        // Deleting stage 2 renumbers the rest, so the tab of the former stage 3 now reads "Stage
        // 2".
        assertEquals("Stage 2", stagesFolder.getItem(2).getText());
    }

    @Test
    void exportThePipelineResultToAJsonFileAndIntoACollectionOfASavedConnection() throws Exception {
        select(menuItem(shell, "Collection", "Open Aggregation Screen"));
        AggregationComposite screen = openScreen(1);
        select(toolItem(screen, "Add a new stage to the pipeline"));
        editStage(findAll(screen, CTabFolder.class).get(0), 1, "$match", "{city: 'Oslo'}");
        select(toolItem(screen, "Execute full pipeline (F5)"));
        assertEquals("Full pipeline, 3 results", resultTab(screen, "Full pipeline"));
        // The file lies in a new temporary directory, so it cannot exist before the export writes
        // it.
        Path file = Files.createTempDirectory("export").resolve("result.json");
        whenShellOpens(wizard -> {
            findAll(wizard, Text.class).get(0).setText(file.toString());
            select(find(wizard, Button.class, "Finish"));
        });
        // The result tree's popup opens the export wizard answered above, whose first text field
        // takes the file path.
        selectPopupItem(findAll(screen, Tree.class).get(1), "Export...");
        // The export runs in the background: the test waits for its entry to show in a tree of the
        // window, then for the count of running operations to reach zero, before it reads the
        // file.
        runUntil(() -> findAll(shell, Tree.class).stream()
                .anyMatch(t -> t.getItemCount() > 0 && t.getItem(0).getText().contains("Export Documents")), 5000);
        runUntil(() -> window.backgroundOperationController.getNumberOfRunningBackgroundOperations() == 0, 5000);
        // Without $sort the documents come back in insertion order: ids 2, 4, 6.
        assertEquals(List.of(2, 4, 6), DocumentText.parseJson(Files.readString(file)).stream().map(d -> d.get("_id"))
                .collect(Collectors.toList()));

        ConnectionInfo saved = new ConnectionInfo();
        saved.setName("saved");
        saved.setHost("127.0.0.1");
        saved.setPort(port);
        // A saved connection to the same server gives the wizard a target to export into; it is
        // removed again after the export click.
        window.controller.getConnectionManager().saveConnectionInfo(saved);
        List<String> wizardLabels = new ArrayList<>();
        whenShellOpens(wizard -> {
            wizardLabels.addAll(labelTexts(wizard));
            // SWT setSelection notifies no listeners, so after both radio buttons are set, the
            // Collection button also goes through select to fire its listener; the fourth text
            // field takes the target as database.collection.
            find(wizard, Button.class, "File").setSelection(false);
            find(wizard, Button.class, "Collection").setSelection(true);
            select(find(wizard, Button.class, "Collection"));
            findAll(wizard, Text.class).get(3).setText("sales.aggresult");
            select(find(wizard, Button.class, "Finish"));
        });
        select(toolItem(shell, "Export"));
        window.controller.getConnectionManager().removeConnectionInfo(saved);
        runUntil(() -> window.backgroundOperationController.getNumberOfRunningBackgroundOperations() == 0, 5000);
        // The wizard opened by the toolbar Export carries the label "Export Query Result".
        assertTrue(wizardLabels.contains("Export Query Result"), wizardLabels.toString());
        MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port));
        assertEquals(List.of(2, 4, 6), client.getDB("sales").getCollection("aggresult").find().toArray().stream()
                .map(d -> d.get("_id")).collect(Collectors.toList()));
        client.close();

        // Once the only result tab is closed, Export and the View items have nothing to act on;
        // a new run exports again.
        List<CTabFolder> folders = findAll(screen, CTabFolder.class);
        CTabFolder results = folders.get(folders.size() - 1);
        // A middle click closes the result tab.
        ProgramFixture.middleClick(results.getItem(0));
        assertEquals(0, results.getItemCount());
        int shells = shell.getDisplay().getShells().length;
        select(toolItem(shell, "Export"));
        select(menuItem(shell, "View", "Table View"));
        // With no result tab, neither action opens a shell, so the count of shells stays the same.
        assertEquals(shells, shell.getDisplay().getShells().length);

        // A new run makes a new result tab, and the toolbar Export then writes the three Oslo
        // documents again.
        select(toolItem(screen, "Execute full pipeline (F5)"));
        assertEquals("Full pipeline, 3 results", resultTab(screen, "Full pipeline"));
        Path again = file.resolveSibling("again.json");
        whenShellOpens(wizard -> {
            findAll(wizard, Text.class).get(0).setText(again.toString());
            select(find(wizard, Button.class, "Finish"));
        });
        select(toolItem(shell, "Export"));
        runUntil(() -> window.backgroundOperationController.getNumberOfRunningBackgroundOperations() == 0, 5000);
        assertEquals(List.of(2, 4, 6), DocumentText.parseJson(Files.readString(again)).stream().map(d -> d.get("_id"))
                .collect(Collectors.toList()));
    }

    /** With no stage and the Cursor option ticked, the query shows an empty pipeline before the options. */
    @Test
    void anEmptyPipelineWithAnOptionShowsAsAnEmptyArray() {
        select(menuItem(shell, "Collection", "Open Aggregation Screen"));
        AggregationComposite screen = openScreen(1);
        Button cursor = find(screen, Button.class, "Cursor");
        cursor.setSelection(true);
        // setSelection alone fires no event, so select sends the selection event that makes the
        // screen take up the option.
        select(cursor);
        selectPopupItem(find(screen, Tree.class, null), "Show Query Preview");
        CTabFolder stagesFolder = findAll(screen, CTabFolder.class).get(0);
        // The preview shows in the selected tab of the stages folder; with no stage the pipeline
        // prints as [] and the options follow it.
        String code = find(stagesFolder.getSelection().getControl(), StyledText.class, null).getText();
        assertTrue(code.startsWith("db.orders.aggregate(\n\n  [],\n\n  // Options\n  {\n    cursor: {"), code);
    }

    @Test
    void pasteCommandShowCodeAndRefuseBadCommand() {
        select(menuItem(shell, "Collection", "Open Aggregation Screen"));
        AggregationComposite screen = openScreen(1);
        Tree pipeline = find(screen, Tree.class, null);
        Clipboard clipboard = new Clipboard(shell.getDisplay());
        // The script has two stages and an options document with cursor, which the paste turns
        // into two pipeline rows and a ticked Cursor box.
        clipboard.setContents(new Object[] { "db.orders.aggregate([\n  {$match: {city: \"Bergen\"}},\n  {$group: {_id: \"$city\", n: {$sum: 1}}}\n],"
                + " {cursor: {batchSize: 10}})" }, new Transfer[] { TextTransfer.getInstance() });
        select(toolItem(screen, "Pastes an aggregate query from the clipboard"));
        assertEquals(List.of("1 $match {city: \"Bergen\"}", "2 $group {_id: \"$city\", n: {$sum: 1}}"), rows(pipeline));
        assertTrue(find(screen, Button.class, "Cursor").getSelection());
        select(toolItem(screen, "Execute full pipeline (F5)"));
        // This run's tab title carries no result count.
        assertEquals("Full pipeline", resultTab(screen, "Full pipeline"));
        Tree docs = findAll(screen, Tree.class).get(1);
        runUntil(() -> docs.getItemCount() == 1, 5000);
        // Bergen has ids 1, 3 and 5, so the single $group document counts n = 3.
        assertEquals(3, ((Document) docs.getItem(0).getData()).getField("n").getValue());

        selectPopupItem(pipeline, "Show Query Preview");
        CTabFolder stagesFolder = findAll(screen, CTabFolder.class).get(0);
        String code = find(stagesFolder.getSelection().getControl(), StyledText.class, null).getText();
        // With stages, the preview labels the pipeline and each stage; the options block is
        // checked as the preview prints it, with batchSize 50.
        assertTrue(code.startsWith("db.orders.aggregate(\n\n  // Pipeline\n  [\n    // Stage 1\n    {\n      $match: {city: \"Bergen\"}\n"), code);
        assertTrue(code.contains("  // Options\n  {\n    cursor: {\n      batchSize: 50\n    }\n  }"), code);

        List<String> messages = new ArrayList<>();
        // The error dialog's labels are kept and the dialog is closed, so the test goes on and
        // checks the message afterwards.
        whenShellOpens(dialog -> {
            messages.addAll(labelTexts(dialog));
            dialog.close();
        });
        // This script lacks its closing bracket and parenthesis.
        clipboard.setContents(new Object[] { "db.orders.aggregate([{$limit: 1}" }, new Transfer[] { TextTransfer.getInstance() });
        select(toolItem(screen, "Pastes an aggregate query from the clipboard"));
        // An SWT clipboard holds system resources, so it is disposed once both pastes are done.
        clipboard.dispose();
        assertTrue(messages.stream().anyMatch(m -> m.contains("Unable to parse the aggregate query script") && m.contains("line 1")), messages.toString());
        // A script that fails to parse leaves the two earlier stages as they were.
        assertEquals(2, pipeline.getItemCount());
    }
}
