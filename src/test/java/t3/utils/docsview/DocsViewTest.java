/*
 * Shows documents in the static document views inside a fresh SWT shell, then reads back what the
 * widgets display: table columns and cells, tree rows, and the JSON editor's text. Documents are
 * parsed from shell-style JSON and converted with MongoConverter, each named by a number. APP
 * supplies value conversion and column order. Its other methods return null or throw
 * UnsupportedOperationException.
 */
package t3.utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.DBObject;

import t3.utils.DBValueConverter;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.DocsViewContainer.Views;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

class DocsViewTest {

    /** What the static views take from the application: value conversion and column order. */
    private static final CollectionViewerApp APP = new CollectionViewerApp() {
        @Override
        public DocsViewController getDocsViewController() {
            return null;
        }

        @Override
        public void cancelTask(int taskId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CellEditorProvider getCellEditorProvider() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Comparator<String> createColComparator() {
            // The key !name.equals("_id") is false only for _id, so _id sorts first and the rest
            // follow alphabetically: _id, a, b, c.
            return Comparator.comparing((String name) -> !name.equals("_id")).thenComparing(Comparator.naturalOrder());
        }

        @Override
        public DBValueConverter createDBValueConverter() {
            return new MongoConverter();
        }

        @Override
        public ConnectionManager getConnectionManager() {
            throw new UnsupportedOperationException();
        }
    };

    private Shell shell;

    @BeforeEach
    void open() {
        // The thread's existing Display is reused when there is one, since SWT ties a display to
        // its thread.
        Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
        shell = new Shell(display);
        shell.setSize(800, 600);
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    private static Document doc(String json, int n) throws Exception {
        // The second argument names the document, so doc(json, 1) yields a document shown as (1).
        return MongoConverter.convertToDocument(new JsonParserMongoDB().parse(json), "(" + n + ")");
    }

    private static String columns(Table table) {
        return Arrays.stream(table.getColumns()).map(TableColumn::getText).collect(Collectors.joining(" "));
    }

    @Test
    void tableHasAColumnPerTopLevelFieldAndShowsNestedValuesBySize() throws Exception {
        StaticDocumentsView view = new StaticDocumentsView(shell, APP, Views.TABLE, true);
        List<Document> docs = List.of(doc("{b: {x: 1}, _id: 2, a: [1, 2]}", 1), doc("{_id: 1, c: 's'}", 2));
        view.showDocuments(docs);
        Table table = (Table) view.docsView.getDocsTableView().getTableViewer().getControl();
        // There is one column for each top-level field found in either document, ordered by
        // createColComparator.
        assertEquals("_id a b c", columns(table));
        // A nested value shows as a count of its elements or fields, and a field missing from the
        // document leaves an empty cell.
        assertEquals(List.of("2", "[ 2 elements ]", "{ 1 field }", ""),
                Arrays.asList(table.getItem(0).getText(0), table.getItem(0).getText(1), table.getItem(0).getText(2),
                        table.getItem(0).getText(3)));

        // With _id suppressed and alphabetic order off, columns follow first appearance: b and a
        // from the first document, then c from the second.
        view.docsView.getDocsTableView().setSuppressIdCol(true);
        view.docsView.getDocsTableView().setColsAlphabeticallyOrdered(false);
        view.showDocuments(docs);
        assertEquals("b a c", columns(table));
    }

    @Test
    void anArrayIsShownByItsElements() throws Exception {
        StaticArrayView view = new StaticArrayView(shell, APP, Views.TREE, new MongoConverter());
        // Each element of arr becomes a row named by its index.
        view.showArray(doc("{arr: [{k: 1}, 5]}", 1).getField("arr"));
        Tree tree = (Tree) view.docsView.getDocsTreeView().getTreeViewer().getControl();
        // The columns are name, value and type: the object shows as a field count typed Object,
        // and 5 as Int32.
        assertEquals(List.of("[0]|{ 1 field }|Object", "[1]|5|Int32"), Arrays.stream(tree.getItems())
                .map(i -> i.getText(0) + "|" + i.getText(1) + "|" + i.getText(2)).collect(Collectors.toList()));

        view.activateTableView();
        // In table view, the scalar element fills a Value column, and the object's field k gets a
        // column of its own.
        assertEquals("Value k", columns((Table) view.docsView.getDocsTableView().getTableViewer().getControl()));
    }

    @Test
    void jsonViewWritesEachDocumentSoThatItParsesBack() throws Exception {
        StaticDocumentsView view = new StaticDocumentsView(shell, APP, Views.TREE, false);
        List<Document> docs = List.of(doc("{_id: ObjectId('5f1d7a2b9c8e4a0012345678'), d: ISODate('2020-01-01T00:00:00Z')}", 1),
                doc("{_id: 2, n: [NumberLong(3), {x: 'y'}]}", 2));
        view.showDocuments(docs);
        TreeItem single = ((Tree) view.docsView.getDocsTreeView().getTreeViewer().getControl()).getItem(0);
        assertEquals("(1)", single.getText(0));

        view.activateJsonView();
        String[] parts = view.docsView.getDocsJsonView().getJsonEditor().getDocument().get().split("/\\* \\d+ \\*/");
        assertEquals(3, parts.length);
        JsonParserMongoDB parser = new JsonParserMongoDB();
        DBObject first = parser.parse(parts[1]);
        DBObject second = parser.parse(parts[2]);
        // The _id parses back to the same ObjectId text.
        assertEquals("5f1d7a2b9c8e4a0012345678", first.get("_id").toString());
        // NumberLong(3) comes back as a Java Long, so the numeric type survives the round trip.
        assertEquals(3L, ((List<?>) second.get("n")).get(0));
    }
}
