/*
 * Opens collection tabs on database shop and drives the Document, Collection, Edit and View menus,
 * in-place cell editing and the clipboard, reading each written document back through the legacy
 * DB API. The server, client and DB handle are shared by all tests. Each test reseeds people and
 * other, sets the view properties and connects a new window. After a write, settle polls the
 * viewer's private isBusy flag before the server is read. Dialog handlers are registered with
 * whenShellOpens before the menu click that opens them.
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
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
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

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.util.JSON;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.CollectionTab;
import t3.stubs.StandInMongoServer;
import t3.utils.collectionview.AbstractCollectionViewer;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.properties.AppProperties;

/**
 * The document editing and clipboard jobs, from the program's start against the stand-in server,
 * each checked on the server afterwards.
 */
class DocumentEditingJobsTest {

    private static StandInMongoServer server;
    private static MongoClient client;
    /**
     * Shared handle on shop, used to seed collections and read results.
     */
    private static DB db;
    private AppWindow window;
    private Shell shell;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)));
        db = client.getDB("shop");
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.stop();
    }

    /** people: Ann (1), Bob (2), Cid (3); the view shows two documents a page. */
    @BeforeEach
    void open() {
        // Dropping shop clears both people and other.
        db.dropDatabase();
        db.getCollection("people").insert(doc("{_id: 1, name: 'Ann', age: 30, tags: ['a', 'b'], address: {city: 'Oslo'}}"),
                doc("{_id: 2, name: 'Bob', age: 40}"), doc("{_id: 3, name: 'Cid', age: 50}"));
        db.getCollection("other").insert(doc("{_id: 'x'}"));
        // These properties are global. The page size of two means Cid is never shown, which the
        // write-option test relies on.
        AppProperties.INSTANCE.setShowProjectionSort(false);
        AppProperties.INSTANCE.setInitNumDocsInDocsView(2);
        AppProperties.INSTANCE.setDefaultCollectionView(DocsViewContainer.Views.TREE);
        window = ProgramFixture.openWindow();
        shell = window.getShell();
        ProgramFixture.connect(window, client.getAddress().getPort());
    }

    @AfterEach
    void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
        // Restores the page size for later tests; the other properties set in open are left as
        // they are.
        AppProperties.INSTANCE.setInitNumDocsInDocsView(50);
    }

    private static DBObject doc(String json) {
        return (DBObject) JSON.parse(json);
    }

    private static DBObject stored(Object id) {
        // Reads the document fresh from the server by _id, bypassing the view.
        return db.getCollection("people").findOne(new BasicDBObject("_id", id));
    }

    /** Opens the collection's view from the connection tree and waits for its documents. */
    private CollectionTab openTab(String name) {
        selectNode(window, collectionNode(window, "shop", name));
        // Counts the tabs first, so the new tab is taken as the one at index tabs; this assumes it
        // is added last.
        int tabs = findAll(shell, CollectionTab.class).size();
        select(menuItem(shell, "Collection", "Open Collection View"));
        runUntil(() -> findAll(shell, CollectionTab.class).size() == tabs + 1, 5000);
        CollectionTab tab = findAll(shell, CollectionTab.class).get(tabs);
        // Rows in the tree mean the documents have been read.
        runUntil(() -> find(tab, Tree.class, null).getItemCount() > 0, 5000);
        return tab;
    }

    /** Waits until the tab's write, and the reading after it, are done. */
    private static void settle(CollectionTab tab) {
        runUntil(() -> {
            try {
                // isBusy is a private field of AbstractCollectionViewer read on the tab, so
                // CollectionTab must be such a viewer. If the field is missing, the test fails
                // with an AssertionError.
                java.lang.reflect.Field busy = AbstractCollectionViewer.class.getDeclaredField("isBusy");
                busy.setAccessible(true);
                return !busy.getBoolean(tab);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    /** The tree item at the path of keys, e.g. ("1", "tags", "[0]") from the document with _id 1, its parents expanded. */
    private static TreeItem item(CollectionTab tab, String... keys) {
        TreeItem[] items = find(tab, Tree.class, null).getItems();
        TreeItem found = null;
        for (String key : keys) {
            boolean top = found == null;
            // A top-level row is matched by the suffix ") " plus its _id text, and deeper rows by
            // their exact first-column text. For example, "1" finds Ann's row, then "tags" her
            // array.
            found = Arrays.stream(items).filter(i -> top ? i.getText(0).endsWith(") " + key) : i.getText(0).equals(key))
                    .findFirst().get();
            Event event = new Event();
            event.item = found;
            // Sends the Expand event by hand so the viewer fills in the children; setExpanded
            // alone sends no event.
            found.getParent().notifyListeners(SWT.Expand, event);
            found.setExpanded(true);
            items = found.getItems();
        }
        return found;
    }

    private static void selectItems(TreeItem... items) {
        // setSelection fires no event, so Selection is sent afterwards for the view to react as to
        // a click.
        items[0].getParent().setSelection(items);
        items[0].getParent().notifyListeners(SWT.Selection, new Event());
    }

    /** Clicks the menu item; the dialog it opens gets the action. */
    private void menu(Consumer<Shell> dialog, String... path) {
        // Pass null for menu items that open no dialog.
        if (dialog != null) {
            whenShellOpens(dialog);
        }
        select(menuItem(shell, path));
    }

    /** In the field dialog: name (if asked), type and value, then OK. */
    private static void fill(Shell dialog, String name, String type, String value) {
        List<Text> texts = findAll(dialog, Text.class);
        if (name != null) {
            texts.get(0).setText(name);
        }
        // The value is always the last Text field; the name is the first when the dialog asks for
        // one.
        texts.get(texts.size() - 1).setText(value);
        Combo types = findAll(dialog, Combo.class).get(0);
        // The type is chosen by its label text in the first Combo.
        types.select(Arrays.asList(types.getItems()).indexOf(type));
        select(find(dialog, Button.class, "OK"));
    }

    private static String clipboard() {
        // Reads the text on the system clipboard through the view's own helper.
        return DocsViewContainer.getClipboardText(ProgramFixture.display());
    }

    @Test
    void editValueAndTypeRefusesTextThatIsNoNumber() {
        CollectionTab tab = openTab("people");
        selectItems(item(tab, "1", "age"));
        List<String> messages = new ArrayList<>();
        menu(dialog -> {
            whenShellOpens(message -> {
                messages.addAll(labelTexts(message));
                message.close();
            });
            // Int32 with "abc" is refused and the nested handler closes the message. The dialog
            // stays open, so the second fill with Int64 and 31 goes into the same dialog.
            fill(dialog, null, "Int32", "abc");
            fill(dialog, null, "Int64", "31");
        }, "Document", "Edit Value / Type...");
        settle(tab);
        assertTrue(messages.contains("'abc' is not a valid value of type Int32."), messages.toString());
        // 31L: the value is stored as a Long because Int64 was chosen.
        assertEquals(31L, stored(1).get("age"));
        // Column 2 of a row shows the value's type.
        assertEquals("Int64", item(tab, "1", "age").getText(2));
    }

    @Test
    void addFieldAndAddElementInAnArray() {
        CollectionTab tab = openTab("people");
        selectItems(item(tab, "1"));
        // With the document row selected, the field is added at the top level.
        menu(dialog -> fill(dialog, "score", "Double", "2.5"), "Document", "Add Field/Value...");
        settle(tab);
        assertEquals(2.5, stored(1).get("score"));

        selectItems(item(tab, "1", "address"));
        // With address selected, the field goes into that embedded document.
        menu(dialog -> fill(dialog, "zip", "String", "0150"), "Document", "Add Field/Value...");
        settle(tab);
        assertEquals(doc("{city: 'Oslo', zip: '0150'}"), stored(1).get("address"));

        selectItems(item(tab, "1", "tags"));
        // Array elements have no name, so only type and value are filled in.
        menu(dialog -> fill(dialog, null, "String", "c"), "Document", "Add Element...");
        settle(tab);
        assertEquals(JSON.parse("['a', 'b', 'c']"), stored(1).get("tags"));
        assertEquals(3, item(tab, "1", "tags").getItemCount());
    }

    @Test
    void removeFieldsAndElementsAndRenameAField() {
        CollectionTab tab = openTab("people");
        selectItems(item(tab, "1", "age"));
        menu(null, "Document", "Remove Field");
        settle(tab);
        assertEquals(doc("{_id: 1, name: 'Ann', tags: ['a', 'b'], address: {city: 'Oslo'}}"), stored(1));

        // The selection mixes an array element, a parent with its own child, and _id. The expected
        // result keeps _id and drops tags[0] and address.
        selectItems(item(tab, "1", "tags", "[0]"), item(tab, "1", "address"), item(tab, "1", "address", "city"),
                item(tab, "1", "_id"));
        menu(null, "Document", "Remove Selected Items");
        settle(tab);
        assertEquals(doc("{_id: 1, name: 'Ann', tags: ['b']}"), stored(1));

        selectItems(item(tab, "1", "name"));
        menu(dialog -> {
            find(dialog, Text.class, null).setText("fullName");
            select(find(dialog, Button.class, "OK"));
        }, "Document", "Rename Field...");
        settle(tab);
        // The renamed field keeps Ann as its value, and name is gone.
        assertEquals(doc("{_id: 1, tags: ['b'], fullName: 'Ann'}"), stored(1));
    }

    @Test
    void editJsonRemoveDocumentsAddDocumentAndRefreshDocument() {
        CollectionTab tab = openTab("people");
        selectItems(item(tab, "2", "name"));
        menu(dialog -> {
            // The edited JSON replaces Bob's document, adding new and changing age.
            find(dialog, StyledText.class, null).setText("{_id: 2, name: 'Bob', age: 41, new: true}");
            select(find(dialog, Button.class, "Save"));
        }, "Document", "Edit JSON...");
        settle(tab);
        assertEquals(doc("{_id: 2, name: 'Bob', age: 41, new: true}"), stored(2));

        selectItems(item(tab, "1"), item(tab, "2"));
        // Removing several documents asks for confirmation; three documents become one.
        menu(dialog -> select(find(dialog, Button.class, "OK")), "Document", "Remove Selected Items");
        settle(tab);
        assertEquals(1, db.getCollection("people").count());

        menu(dialog -> {
            // A JSON array adds both documents, giving a count of 1 + 2 = 3.
            find(dialog, StyledText.class, null).setText("[{_id: 9, name: 'Ida'}, {_id: 10}]");
            select(find(dialog, Button.class, "Add"));
        }, "Collection", "Add Document...");
        settle(tab);
        assertEquals(doc("{_id: 9, name: 'Ida'}"), stored(9));
        assertEquals(3, db.getCollection("people").count());

        // A legacy update without operators replaces Ida's document on the server, behind the
        // view's back; Refresh Document then re-reads it.
        db.getCollection("people").update(new BasicDBObject("_id", 9), doc("{name: 'Ina'}"));
        selectItems(item(tab, "9", "name"));
        menu(null, "View", "Refresh Document");
        settle(tab);
        assertEquals("Ina", item(tab, "9", "name").getText(1));
    }

    /** Presses F2 on the focused cell (set as a click sets it) and types the text into the cell editor. */
    private static void editInPlace(Control control, Rectangle cell, String text) {
        Event click = new Event();
        // Clicks 2 px inside the cell at mid-height, so the click lands in that cell.
        click.x = cell.x + 2;
        click.y = cell.y + cell.height / 2;
        click.button = 1;
        control.notifyListeners(SWT.MouseDown, click);
        control.notifyListeners(SWT.MouseUp, click);
        Event f2 = new Event();
        f2.keyCode = SWT.F2;
        // F2 opens the cell editor; the first visible Text under the control is that editor.
        control.notifyListeners(SWT.KeyDown, f2);
        Text editor = findAll(control, Text.class).stream().filter(Text::isVisible).findFirst().get();
        editor.setText(text);
        // DefaultSelection is the event Enter sends, which commits the edit.
        editor.notifyListeners(SWT.DefaultSelection, new Event());
    }

    /** The cell of Bob's age in the table view, once the table has laid it out. */
    private static Rectangle ageOfBob(Table table) {
        // The age column is found by its header text.
        int age = Arrays.stream(table.getColumns()).map(c -> c.getText()).collect(Collectors.toList()).indexOf("age");
        // Waits for both rows of the page and for the age cell to have a width, because bounds are
        // empty before layout.
        runUntil(() -> table.getItemCount() == 2 && table.getItem(1).getBounds(age).width > 0, 5000);
        // Row 1 is Bob, the second document on the page.
        table.setSelection(1);
        return table.getItem(1).getBounds(age);
    }

    @Test
    void inPlaceEditingInTheTreeAndTableViewsRefusesTextThatIsNoNumber() {
        CollectionTab tab = openTab("people");
        TreeItem name = item(tab, "1", "name");
        selectItems(name);
        // Column 1 holds the value, which is the cell edited.
        editInPlace(name.getParent(), name.getBounds(1), "Anna");
        settle(tab);
        assertEquals("Anna", stored(1).get("name"));

        select(menuItem(shell, "View", "Table View"));
        Table table = find(tab, Table.class, null);
        editInPlace(table, ageOfBob(table), "41");
        settle(tab);
        // 41 stays an Integer because the cell keeps its Int32 type.
        assertEquals(41, stored(2).get("age"));

        List<String> messages = new ArrayList<>();
        whenShellOpens(message -> {
            messages.addAll(labelTexts(message));
            message.close();
        });
        // No settle follows, because the refused text is never written; the stored age stays 41.
        editInPlace(table, ageOfBob(table), "forty");
        assertTrue(messages.contains("'forty' is not a valid value of type Int32."), messages.toString());
        assertEquals(41, stored(2).get("age"));
    }

    @Test
    void writeOptionAddsToTheDocumentsShownOrToAllThatMatchTheQuery() {
        CollectionTab tab = openTab("people");
        selectItems(item(tab, "1"));
        menu(dialog -> {
            Combo option = findAll(dialog, Combo.class).get(1);
            // With two documents a page, "All documents shown" reaches Ann and Bob but not Cid,
            // hence a count of 2.
            option.select(Arrays.asList(option.getItems()).indexOf("All documents shown"));
            fill(dialog, "shown", "Boolean", "true");
        }, "Document", "Add Field/Value...");
        settle(tab);
        assertEquals(2, db.getCollection("people").count(new BasicDBObject("shown", true)));

        selectItems(item(tab, "1", "address"));
        menu(dialog -> {
            Combo option = findAll(dialog, Combo.class).get(1);
            option.select(Arrays.asList(option.getItems()).indexOf("All documents matching the query"));
            fill(dialog, "country", "String", "NO");
        }, "Document", "Add Field/Value...");
        // Closes the shell that the query-wide write brings up. The count of 3 shows the write
        // still reached every document matching the empty query.
        whenShellOpens(Shell::close);
        settle(tab);
        assertEquals(3, db.getCollection("people").count(new BasicDBObject("address.country", "NO")));
        // Ann's address keeps city next to the added country.
        assertEquals(doc("{city: 'Oslo', country: 'NO'}"), stored(1).get("address"));
    }

    @Test
    void copyValuesFieldsAndDocumentsAndPasteDocumentsIntoAnotherAndTheSameCollection() {
        CollectionTab tab = openTab("people");
        selectItems(item(tab, "1", "address", "city"));
        select(menuItem(shell, "Edit", "Copy Value As Text"));
        // The four copy forms give plain text, a JSON string, a field pair and the whole document.
        assertEquals("Oslo", clipboard());
        select(menuItem(shell, "Edit", "Copy Value"));
        assertEquals("\"Oslo\"", clipboard());
        select(menuItem(shell, "Edit", "Copy Field"));
        assertEquals("\"city\" : \"Oslo\"", clipboard());
        select(menuItem(shell, "Edit", "Copy Document"));
        assertEquals(stored(1), JSON.parse(clipboard()));

        selectItems(item(tab, "1"), item(tab, "2"));
        select(menuItem(shell, "Edit", "Copy Selected Documents"));
        CollectionTab other = openTab("other");
        // Pastes Ann and Bob into other beside its x document, giving three.
        select(menuItem(shell, "Edit", "Paste Document(s)"));
        settle(other);
        assertEquals(3, db.getCollection("other").count());
        assertEquals(stored(2), db.getCollection("other").findOne(new BasicDBObject("_id", 2)));

        List<String> messages = new ArrayList<>();
        whenShellOpens(message -> {
            messages.addAll(labelTexts(message));
            message.close();
        });
        // The second paste clashes on _id 1 and 2, so both get new _ids and the count reaches 5.
        select(menuItem(shell, "Edit", "Paste Document(s)"));
        settle(other);
        assertEquals(5, db.getCollection("other").count());
        assertTrue(messages.stream().anyMatch(m -> m.contains("2 of them got a new _id")), messages.toString());
    }

    @Test
    void updateAndRemoveDialogsWriteEveryMatchingDocument() {
        CollectionTab tab = openTab("people");
        menu(dialog -> {
            List<Text> texts = findAll(dialog, Text.class);
            // The filter age >= 40 matches Bob and Cid; $inc takes them to 41 and 51, and Ann
            // stays at 30.
            texts.get(0).setText("{age: {$gte: 40}}");
            texts.get(1).setText("{$inc: {age: 1}}");
            find(dialog, Button.class, "Update all matching documents").setSelection(true);
            // Closes the shell that follows OK, so the update can finish.
            whenShellOpens(Shell::close);
            select(find(dialog, Button.class, "OK"));
        }, "Collection", "Update Dialog...");
        settle(tab);
        assertEquals(List.of(30, 41, 51), List.of(stored(1).get("age"), stored(2).get("age"), stored(3).get("age")));

        menu(dialog -> {
            // age > 40 now matches 41 and 51, leaving only Ann.
            find(dialog, Text.class, null).setText("{age: {$gt: 40}}");
            whenShellOpens(Shell::close);
            select(find(dialog, Button.class, "OK"));
        }, "Collection", "Remove Dialog...");
        settle(tab);
        assertEquals(1, db.getCollection("people").count());
    }
}
