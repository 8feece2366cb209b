package t3.dataman;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.stubs.StandInMongoServer;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsResult;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.properties.AppProperties;

/**
 * The GridFS jobs, from the program's start against the stand-in server: open a bucket's view,
 * add, view, rename, edit metadata, save and remove files, sort and search; then the rules the
 * controller's GridFS members follow.
 */
class GridFsJobsTest {

    /**
     * Keys of don't-ask-again settings: set to 0 before each test and removed after it, so each
     * test starts from the same setting for these prompts and none stays behind.
     */
    private static final String[] ASKED = { "gridfs_add_abs_path", "gridfs_replace", "gridfs_confirm_view" };
    private static StandInMongoServer server;
    private static MongoClient client;
    private AppWindow window;
    private Shell shell;
    /**
     * The media database, read directly by the helpers to check what the program stored.
     */
    private DB db;
    /**
     * JUnit gives each test a fresh directory for files to add, view copies and saved files.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        // The port that start returns is the one the client connects to; 0 is passed as the
        // requested port.
        client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)));
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    /** Bucket "docs" of database "media": b.txt (22 bytes), a.png (10), c.pdf (15), uploaded in that order. */
    @BeforeEach
    void open() throws Exception {
        db = client.getDB("media");
        // Dropping the database first leaves only the three files below in the bucket.
        db.dropDatabase();
        GridFS gridFs = new GridFS(db, "docs");
        String[][] files = { { "b.txt", "text/plain", "hello world, this is b" }, { "a.png", "image/png", "0123456789" },
                { "c.pdf", "application/pdf", "pdf pdf pdf pdf" } };
        for (String[] f : files) {
            // Each file is far smaller than one chunk, so the bucket starts with 3 chunks, one per
            // file; chunk counts asserted later build on that.
            GridFSInputFile in = gridFs.createFile(f[2].getBytes());
            in.setFilename(f[0]);
            in.setContentType(f[1]);
            in.save();
            // The short pause gives each upload its own time, so upload order b.txt, a.png, c.pdf
            // is a strict order the sort tests rely on.
            Thread.sleep(3);
        }
        for (String key : ASKED) {
            AppProperties.INSTANCE.getDontAskAgainSettings().set(key, 0);
        }
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, client.getAddress().getPort());
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
        for (String key : ASKED) {
            AppProperties.INSTANCE.getDontAskAgainSettings().remove(key);
        }
    }

    /** Selects the bucket in the connection tree as a click would. */
    private void selectBucket() {
        selectNode(window, collectionNode(window, "media", "docs.files"));
    }

    /** Opens the bucket's view with a double click in the tree; returns its table once it shows the files. */
    private Table openBucket() {
        selectBucket();
        // The empty event is enough here: the double-click is meant to act on the tree selection
        // that selectBucket just set.
        window.getOpenConnectionsTree().getConnTree().notifyListeners(SWT.MouseDoubleClick, new Event());
        runUntil(() -> findAll(shell, GridFsViewTab.class).size() == 1, 5000);
        Table table = find(tab(), Table.class, null);
        // Three rows alone are not enough, since rows may show before the load ends; idle waits
        // for the operation to finish too.
        runUntil(() -> table.getItemCount() == 3 && idle(), 5000);
        return table;
    }

    private GridFsViewTab tab() {
        return findAll(shell, GridFsViewTab.class).get(0);
    }

    /** Whether the view's last operation has ended (its busy state shows only after a delay). */
    private boolean idle() {
        try {
            // isBusy is private, so it is read through reflection; a missing field fails the test
            // with an AssertionError rather than an unchecked reflection error.
            java.lang.reflect.Field busy = GridFsViewTab.class.getDeclaredField("isBusy");
            busy.setAccessible(true);
            return !busy.getBoolean(tab());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> column(Table table, int index) {
        // Texts of one column, top row first.
        return Arrays.stream(table.getItems()).map(i -> i.getText(index)).collect(Collectors.toList());
    }

    private static void selectRow(Table table, String name) {
        // SWT ignores an out-of-range index, so a name not shown leaves nothing selected.
        table.setSelection(column(table, 0).indexOf(name));
    }

    private List<String> storedNames() {
        // Names from the files collection, sorted, so checks hold whatever order the server stores
        // them in.
        return db.getCollection("docs.files").find().toArray().stream().map(d -> (String) d.get("filename")).sorted()
                .collect(Collectors.toList());
    }

    private byte[] storedBytes(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // findOne picks the file by filename, and writeTo copies all its chunks' bytes into the
        // stream.
        new GridFS(db, "docs").findOne(name).writeTo(out);
        return out.toByteArray();
    }

    private Connection connection() {
        // Item 0 is the connection node that connect created.
        return ((ConnectionNode) window.getOpenConnectionsTree().getConnTree().getItem(0).getData()).getConnection();
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content the same on every run for a given size.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Drops files from the desktop onto the table, as the drop target receives them. */
    private static void dropFiles(Table table, String... paths) throws Exception {
        // The drop target is kept in the table's data under DND.DROP_TARGET_KEY; its listeners are
        // called directly, skipping dragEnter and dragOver.
        DropTarget target = (DropTarget) table.getData(DND.DROP_TARGET_KEY);
        // The event DropTargetEvent wraps has no public constructor, so it is made through
        // reflection with setAccessible.
        Class<?> dndEventClass = Class.forName("org.eclipse.swt.dnd.DNDEvent");
        java.lang.reflect.Constructor<?> constructor = dndEventClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Event dndEvent = (Event) constructor.newInstance();
        dndEvent.widget = target;
        dndEvent.display = table.getDisplay();
        DropTargetEvent event = DropTargetEvent.class.getConstructor(dndEventClass).newInstance(dndEvent);
        event.currentDataType = FileTransfer.getInstance().getSupportedTypes()[0];
        // A file drop delivers a String[] of paths, as FileTransfer does.
        event.data = paths;
        for (DropTargetListener listener : target.getDropListeners()) {
            listener.drop(event);
        }
    }

    // -- The jobs ------------------------------------------------------------------------------------------

    @Test
    void openGridFsViewFromTheTreeAndTheMenu() {
        Table table = openBucket();
        // Opening the view replaces the welcome tab.
        assertTrue(findAll(shell, WelcomeTab.class).isEmpty());
        assertTrue(menuItem(shell, "GridFS", "Add File(s)...").isEnabled());
        assertEquals(List.of("b.txt", "a.png", "c.pdf"), column(table, 0));
        // Sizes show as byte counts: 22 for b.txt, 10 for a.png, 15 for c.pdf.
        assertEquals(List.of("22", "10", "15"), column(table, 1));
        assertEquals("image/png", table.getItem(1).getText(2));
        // The tab's labels name the database and the bucket.
        assertTrue(labelTexts(tab()).containsAll(List.of("media", "docs")), labelTexts(tab()).toString());

        // The menu item opens a second tab even though one is already open for the bucket.
        select(menuItem(shell, "GridFS", "Open GridFS View"));
        runUntil(() -> findAll(shell, GridFsViewTab.class).size() == 2, 5000);
    }

    @Test
    void addFilesDroppedOnTheView() throws Exception {
        Table table = openBucket();
        byte[] data = randomBytes(600_000);
        File photo = tmp.resolve("photo.jpg").toFile();
        Files.write(photo.toPath(), data);

        dropFiles(table, photo.getPath());
        // The added file appears as a fourth row after the three seeded ones.
        runUntil(() -> table.getItemCount() == 4 && idle(), 10000);
        assertEquals("photo.jpg", table.getItem(3).getText(0));
        // The content type follows the .jpg extension.
        assertEquals("image/jpeg", table.getItem(3).getText(2));
        assertArrayEquals(data, storedBytes("photo.jpg"));
        // 600000 bytes need three chunks: with the driver's default 261120-byte chunk, 600000 /
        // 261120 rounds up to 3. The three seeded chunks bring the count to six.
        assertEquals(3 + 3, db.getCollection("docs.chunks").count());
    }

    @Test
    void viewFileOpensACopyOfItsBytes() throws Exception {
        Table table = openBucket();
        selectRow(table, "a.png");
        String tmpdir = System.getProperty("java.io.tmpdir");
        // Pointing java.io.tmpdir at the test directory makes the copy land there; the finally
        // block restores the property even when the wait fails.
        System.setProperty("java.io.tmpdir", tmp.toString());
        try {
            // The message shell is closed as soon as it opens, so the test does not block on it.
            whenShellOpens(Shell::close); // no viewer here: the message names the copy
            select(menuItem(shell, "GridFS", "View File"));
            // The single entry that appears is a directory holding the copy, as the next line
            // reads it.
            runUntil(() -> idle() && tmp.toFile().list().length == 1, 5000);
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        File copy = new File(tmp.toFile().listFiles()[0], "a.png");
        // Waits for all 10 bytes, since the file may exist before it is fully written.
        runUntil(() -> copy.length() == 10, 5000);
        assertArrayEquals("0123456789".getBytes(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    void renameFileInItsNameCell() {
        Table table = openBucket();
        selectRow(table, "b.txt");
        select(menuItem(shell, "GridFS", "Rename File..."));
        // The rename puts a Text editor over the name cell, and DefaultSelection, as Enter sends,
        // commits it.
        Text editor = find(table, Text.class, null);
        editor.setText("notes.txt");
        editor.notifyListeners(SWT.DefaultSelection, new Event());
        runUntil(() -> column(table, 0).contains("notes.txt") && idle(), 5000);
        // Sorted names put notes.txt after c.pdf.
        assertEquals(List.of("a.png", "c.pdf", "notes.txt"), storedNames());
    }

    /** Sets the JSON editor's text and presses its button. */
    private static void edit(Shell dialog, String json, String button) {
        // Takes a StyledText when the dialog has one, otherwise the first Text.
        StyledText styled = find(dialog, StyledText.class, null);
        if (styled != null) {
            styled.setText(json);
        } else {
            find(dialog, Text.class, null).setText(json);
        }
        select(find(dialog, Button.class, button));
    }

    @Test
    void editMetaDataRefusesTextThatIsNotJson() {
        Table table = openBucket();
        selectRow(table, "a.png");
        List<String> messages = new ArrayList<>();
        // Each handler is armed before the action that opens the next shell: the editor gets
        // invalid JSON; the message's handler records the texts, arms a handler for the editor
        // shown again, then presses OK.
        whenShellOpens(editor -> {
            whenShellOpens(message -> {
                messages.addAll(labelTexts(message));
                // Unquoted keys and single quotes are accepted, and the stored metadata becomes
                // {tag: "x", n: 2}.
                whenShellOpens(again -> edit(again, "{ tag: 'x', n: 2 }", "Update"));
                select(find(message, Button.class, "OK"));
            });
            edit(editor, "{ tag: }", "Update");
        });
        select(menuItem(shell, "GridFS", "Edit Meta Data..."));
        // Column 6 shows the metadata, so the wait ends once the update is visible.
        runUntil(() -> idle() && column(table, 6).stream().anyMatch(m -> m.contains("tag")), 5000);
        assertTrue(messages.stream().anyMatch(m -> m.contains("line 1")), messages.toString());
        assertEquals(new BasicDBObject("tag", "x").append("n", 2), db.getCollection("docs.files").findOne(
                new BasicDBObject("filename", "a.png")).get("metadata"));
    }

    /** The directory comes from the system's folder chooser, which no test can drive; the rest is the job's. */
    @Test
    void saveToDiskWritesTheStoredBytes() throws Exception {
        Table table = openBucket();
        table.selectAll();
        List<GridFsFile> files = Arrays.stream(table.getSelection()).map(i -> (GridFsFile) i.getData())
                .collect(Collectors.toList());
        // The controller is called directly with the tab as its callbacks and the test directory
        // as target.
        window.controller.writeOutFiles(connection(), "media", "docs", tab(), files, tmp.toString());
        // Waits until c.pdf holds all 15 bytes; the loop then compares each file with what is
        // stored.
        runUntil(() -> tmp.resolve("c.pdf").toFile().length() == 15, 5000);
        for (String name : List.of("a.png", "b.txt", "c.pdf")) {
            assertArrayEquals(storedBytes(name), Files.readAllBytes(tmp.resolve(name)), name);
        }
    }

    @Test
    void removeFilesAndTheirChunks() {
        Table table = openBucket();
        // Rows 0 and 2 are b.txt and c.pdf in upload order.
        table.setSelection(new int[] { 0, 2 });
        // The confirmation is answered with "Remove files".
        whenShellOpens(dialog -> select(find(dialog, Button.class, "Remove files")));
        select(menuItem(shell, "GridFS", "Remove File(s)"));
        runUntil(() -> table.getItemCount() == 1 && idle(), 5000);
        assertEquals(List.of("a.png"), storedNames());
        // Only a.png's single chunk is left, so removing a file also removes its chunks.
        assertEquals(1, db.getCollection("docs.chunks").count());
    }

    /** c.pdf has no MD5, as files that current drivers store, and sorts first by MD5. */
    @Test
    void sortByEachColumn() {
        // $unset drops the md5 field from c.pdf's files document.
        db.getCollection("docs.files").update(new BasicDBObject("filename", "c.pdf"),
                new BasicDBObject("$unset", new BasicDBObject("md5", "")));
        Table table = openBucket();
        List<String> byName = List.of("a.png", "b.txt", "c.pdf");
        List<String> uploaded = List.of("b.txt", "a.png", "c.pdf");
        // The MD5 order is worked out from the shown files' hashes, with the missing one first,
        // rather than written in.
        List<String> md5Order = Arrays.stream(table.getItems()).map(i -> (GridFsFile) i.getData())
                .sorted(Comparator.comparing(GridFsFile::getMD5, Comparator.nullsFirst(Comparator.naturalOrder())))
                .map(GridFsFile::getName).collect(Collectors.toList());
        // One expected order per column: 0 name; 1 size 10, 15, 22, giving a.png, c.pdf, b.txt; 2
        // type, giving application/pdf, image/png, text/plain; 3 upload order; 4 MD5; 5 upload
        // order again. Each first click must report SWT.DOWN.
        List<List<String>> expected = List.of(byName, List.of("a.png", "c.pdf", "b.txt"), List.of("c.pdf", "a.png", "b.txt"),
                uploaded, md5Order, uploaded);
        for (int i = 0; i < expected.size(); i++) {
            select(table.getColumn(i));
            assertEquals(expected.get(i), column(table, 0), table.getColumn(i).getText());
            assertEquals(SWT.DOWN, table.getSortDirection());
        }
        TableColumn name = table.getColumn(0);
        // The loop ended on column 5, so the first click sorts by name, the second reverses it,
        // and the third, below, returns to upload order.
        select(name);
        select(name);
        List<String> reversed = new ArrayList<>(byName);
        Collections.reverse(reversed);
        assertEquals(reversed, column(table, 0));
        select(name);
        assertEquals(uploaded, column(table, 0));
    }

    @Test
    void searchByFileName() {
        Table table = openBucket();
        Text criteria = find(tab(), Text.class, null);
        // Case is ignored: B.T finds b.txt.
        criteria.setText("B.T");
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        // The search runs on an Enter key-down in the criteria field.
        criteria.notifyListeners(SWT.KeyDown, enter);
        runUntil(() -> table.getItemCount() == 1 && idle(), 5000);
        assertEquals("b.txt", table.getItem(0).getText(0));
    }

    // -- The rules they rest on -----------------------------------------------------------------------------

    /** Records what the controller reports to a view. */
    private static final class Recorder implements GridFsViewControllerCallbacks {
        /**
         * Each result the controller shows, in order; findFiles reads the last.
         */
        final List<GridFsResult> results = new ArrayList<>();
        final List<GridFsFile> added = new ArrayList<>();
        /**
         * Incremented by each operationDone; tests wait for it to grow, since the controller
         * methods report through these callbacks.
         */
        int done;

        @Override
        public void operationDone() {
            done++;
        }

        @Override
        public void showResult(GridFsResult result) {
            results.add(result);
        }

        @Override
        public void addFile(GridFsFile file, boolean replace) {
            added.add(file);
        }

        @Override
        public void removeFile(GridFsFile file) {
        }

        @Override
        public void updateView() {
        }

        @Override
        public void updateView(GridFsFile select) {
        }

        @Override
        public void updateProgress(int percentageDone) {
        }

        @Override
        public void refreshView() {
        }
    }

    /** Runs a find and returns the names it shows; null if the criteria were refused. */
    private List<String> findFiles(Recorder recorder, GridFsField field, String criteria, boolean flag, int skip) {
        Connection c = connection();
        java.util.function.BooleanSupplier call = () -> {
            // ID and NAME ask for pages of 2 and the other fields for 9; only NAME passes a sort,
            // by SIZE with -1 when flag is set.
            switch (field) {
                case ID: return window.controller.retrieveFilesById(c, "media", "docs", recorder, criteria, skip, 2, null, 1);
                case UPLOAD_DATE: return window.controller.retrieveFilesByDate(c, "media", "docs", recorder, criteria, flag, skip, 9, null, 1);
                case SIZE: return window.controller.retrieveFilesBySize(c, "media", "docs", recorder, criteria, flag, skip, 9, null, 1);
                case TYPE: return window.controller.retrieveFilesByType(c, "media", "docs", recorder, criteria, skip, 9, null, 1);
                case MD5: return window.controller.retrieveFilesByMD5(c, "media", "docs", recorder, criteria, skip, 9, null, 1);
                default: return window.controller.retrieveFilesByName(c, "media", "docs", recorder, criteria, skip, 2,
                        flag ? GridFsField.SIZE : null, -1);
            }
        };
        int before = recorder.done;
        // A false return means the criteria were refused and nothing will be reported, so the
        // method returns null at once without waiting.
        if (!call.getAsBoolean()) {
            return null;
        }
        runUntil(() -> recorder.done > before, 5000);
        GridFsResult result = recorder.results.get(recorder.results.size() - 1);
        // Each entry is "offset:name", with the offset the result starts from, so paging shows in
        // the strings.
        return result.files.stream().map(f -> result.from + ":" + f.getName()).collect(Collectors.toList());
    }

    @Test
    void findCriteriaSelectFilesPagesAndSortAndBadCriteriaAreRefused() {
        Recorder r = new Recorder();
        openBucket();
        DBObject png = db.getCollection("docs.files").findOne(new BasicDBObject("filename", "a.png"));
        // An ID is accepted as a bare hex string or in the ObjectId("...") form.
        assertEquals(List.of("0:a.png"), findFiles(r, GridFsField.ID, png.get("_id").toString(), false, 0));
        assertEquals(List.of("0:c.pdf"), findFiles(r, GridFsField.ID, "ObjectId(\"" + db.getCollection("docs.files")
                .findOne(new BasicDBObject("filename", "c.pdf")).get("_id") + "\")", false, 0));
        // Text that is no ObjectId is refused.
        assertNull(findFiles(r, GridFsField.ID, "not an id", false, 0));
        // "(" as a name is accepted but matches nothing.
        assertEquals(List.of(), findFiles(r, GridFsField.NAME, "(", false, 0));
        // With flag set, sizes descend: b.txt 22, c.pdf 15, a.png 10; a page of 2 from offset 0
        // gives b.txt, c.pdf.
        assertEquals(List.of("0:b.txt", "0:c.pdf"), findFiles(r, GridFsField.NAME, "", true, 0));
        // A skip of -1 gives the last page: 3 files in pages of 2 start it at offset 2, which
        // holds only a.png.
        assertEquals(List.of("2:a.png"), findFiles(r, GridFsField.NAME, "", true, -1));
        // Every file was uploaded after this day, so flag true lists all three in upload order,
        // and the timestamp below with flag false lists none.
        assertEquals(List.of("0:b.txt", "0:a.png", "0:c.pdf"), findFiles(r, GridFsField.UPLOAD_DATE, "2000-01-31", true, 0));
        assertEquals(List.of(), findFiles(r, GridFsField.UPLOAD_DATE, "2000-01-31T10:00:00.000+01:00", false, 0));
        // A dotted, day-first date is refused.
        assertNull(findFiles(r, GridFsField.UPLOAD_DATE, "31.01.2000", true, 0));
        // Size 15 with flag false gives a.png (10), and NumberLong(15) with flag true gives b.txt
        // (22); c.pdf at exactly 15 matches neither.
        assertEquals(List.of("0:a.png"), findFiles(r, GridFsField.SIZE, "15", false, 0));
        assertEquals(List.of("0:b.txt"), findFiles(r, GridFsField.SIZE, "NumberLong(15)", true, 0));
        // A negative size is refused.
        assertNull(findFiles(r, GridFsField.SIZE, "-1", true, 0));
        // IMAGE finds image/png, so the type is matched without regard to case.
        assertEquals(List.of("0:a.png"), findFiles(r, GridFsField.TYPE, "IMAGE", false, 0));
        // The first six hex digits of a.png's hash, upper-cased, still find it.
        assertEquals(List.of("0:a.png"), findFiles(r, GridFsField.MD5, ((String) png.get("md5")).substring(0, 6).toUpperCase(), false, 0));
        // "xyz" is not hex and is refused.
        assertNull(findFiles(r, GridFsField.MD5, "xyz", false, 0));
    }

    @Test
    void addingReplacesSameNamedFilesOrStoresThePathAndACancelledAddLeavesNoChunks() throws Exception {
        Recorder r = new Recorder();
        openBucket();
        File png = tmp.resolve("a.png").toFile();
        Files.write(png.toPath(), randomBytes(300_000));
        // With the first flag false and the second true, the 300000-byte file replaces a.png, so
        // the names stay three.
        window.controller.addFiles(connection(), "media", "docs", r, List.of(png), false, true);
        runUntil(() -> r.done == 1, 5000);
        assertEquals(List.of("a.png", "b.txt", "c.pdf"), storedNames());
        assertArrayEquals(Files.readAllBytes(png.toPath()), storedBytes("a.png"));
        assertEquals(2 + 2, db.getCollection("docs.chunks").count());

        window.controller.addFiles(connection(), "media", "docs", r, List.of(png), true, false);
        runUntil(() -> r.done == 2, 5000);
        // With the flags swapped, the file is stored under its absolute path as a new file.
        assertEquals(png.getAbsolutePath(), r.added.get(1).getName());

        File big = tmp.resolve("big.bin").toFile();
        Files.write(big.toPath(), randomBytes(20_000_000));
        window.controller.addFiles(connection(), "media", "docs", r, List.of(big), false, false);
        // Cancelled right after it starts; operationDone is still reported, which the wait below
        // relies on.
        window.controller.cancelGridFSOperation(r);
        runUntil(() -> r.done == 3, 10000);
        assertEquals(4, storedNames().size());
        // The copy stored under its path adds two chunks, and the cancelled add leaves none
        // behind.
        assertEquals(2 + 2 + 2, db.getCollection("docs.chunks").count());
    }

    @Test
    void metaDataMustBeAJsonDocumentOrNullToRemoveItAndIllegalMetaDataIsShownAsSuch() {
        Recorder r = new Recorder();
        openBucket();
        GridFsFile png = (GridFsFile) find(tab(), Table.class, null).getItem(1).getData();
        List<String> messages = new ArrayList<>();
        // Text that does not parse and a JSON array are both refused with a message dialog, and
        // updateMetaData returns false without starting an operation.
        for (String bad : List.of("{ a: ", "[1, 2]")) {
            whenShellOpens(dialog -> {
                messages.addAll(labelTexts(dialog));
                dialog.close();
            });
            assertFalse(window.controller.updateMetaData(connection(), "media", "docs", r, png, bad));
        }
        assertTrue(messages.stream().anyMatch(m -> m.contains("not valid JSON")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.contains("not an array")), messages.toString());
        db.getCollection("docs.files").update(new BasicDBObject("_id", png.getId()),
                new BasicDBObject("$set", new BasicDBObject("metadata", "just text")));
        // null removes the metadata field; here it replaces a plain string value.
        assertTrue(window.controller.updateMetaData(connection(), "media", "docs", r, png, null));
        runUntil(() -> r.done == 1, 5000);
        assertFalse(db.getCollection("docs.files").findOne(new BasicDBObject("_id", png.getId())).containsField("metadata"));

        // Metadata set to a string again: a find must still list the file but mark it as illegal,
        // with an error naming the STRING type and no metadata returned.
        db.getCollection("docs.files").update(new BasicDBObject("_id", png.getId()),
                new BasicDBObject("$set", new BasicDBObject("metadata", "just text")));
        List<String> found = findFiles(r, GridFsField.TYPE, "png", false, 0);
        GridFsFile shown = r.results.get(r.results.size() - 1).files.get(0);
        assertEquals(List.of("0:a.png"), found);
        assertTrue(shown.hasIllegalMetadata());
        assertNull(shown.getMetaData());
        assertTrue(shown.getMetadataError().contains("STRING"), shown.getMetadataError());
    }

    @Test
    void savingKeepsFilesInTheChosenFolderAndAsksBeforeOverwriting() throws Exception {
        Recorder r = new Recorder();
        openBucket();
        // The stored name is moved to ../up/b.txt, a relative path reaching out of the target
        // folder.
        db.getCollection("docs.files").update(new BasicDBObject("filename", "b.txt"),
                new BasicDBObject("$set", new BasicDBObject("filename", "../up/b.txt")));
        GridFSDBFile stored = new GridFS(db, "docs").findOne("../up/b.txt");
        // The file is built by hand from the stored id and its 22 bytes; the other fields are not
        // needed for writing.
        GridFsFile b = new GridFsFile(stored.getId(), "../up/b.txt", 22, null, null, null, null, null);
        window.controller.writeOutFiles(connection(), "media", "docs", r, List.of(b), tmp.toString());
        runUntil(() -> r.done == 1, 5000);
        // Only b.txt appears in the chosen folder, so the path parts of the stored name are
        // dropped.
        assertEquals(List.of("b.txt"), Arrays.asList(tmp.toFile().list()));

        Files.writeString(tmp.resolve("b.txt"), "mine");
        List<String> asked = new ArrayList<>();
        whenShellOpens(dialog -> {
            asked.addAll(labelTexts(dialog));
            select(find(dialog, Button.class, "Cancel"));
        });
        // The overwrite question appears before writeOutFiles returns, since the texts are checked
        // right after with no wait, and Cancel leaves the existing file as it was.
        window.controller.writeOutFiles(connection(), "media", "docs", r, List.of(b), tmp.toString());
        assertTrue(asked.stream().anyMatch(t -> t.contains("Overwrite")), asked.toString());
        assertEquals("mine", Files.readString(tmp.resolve("b.txt")));
    }
}
