/*
 * Runs one source/target collection comparison and shows its result in one tree page per SyncType.
 * The constructor resolves both collections through the driver's DB/DBCollection API, builds the
 * pages (a top-level item per document pair, a child per field) and starts the first comparison at
 * once. Each comparison reads both whole collections on a daemon thread and posts the result to
 * the UI thread. The sync buttons run their writes as the first step of such a thread and then
 * compare again, so the pages show the collections as they are after the writes.
 */
package t3.datacomp.ui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import t3.datacomp.data.Comparison;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CollectionConfig;
import t3.utils.connman.Connection;
import t3.utils.document.SyncType;
import t3.utils.swt.DTabFolder.DTabFolder;

/**
 * The tab that runs one comparison and shows its results: one page per sync type, each document
 * with its fields, coloured by how they compare. The documents selected can be synced either way:
 * the other side gets the document as it is on this side, or loses it if this side has none.
 */
public class ResultsTab extends Composite {

    /**
     * Indexed by SyncType ordinal, so the order of these titles must follow the order of
     * SyncType's constants, which is also the order the pages are created in.
     */
    private static final String[] PAGES = { "Only in Source", "Only in Target", "Different", "Equal" };

    private final DBCollection source;
    private final DBCollection target;
    private final TabFolder pages;
    /**
     * One tree per page; sync maps the selected page back to its SyncType through the same
     * ordinal.
     */
    private final Map<SyncType, Tree> trees = new EnumMap<>(SyncType.class);
    private final Label status;

    public ResultsTab(DTabFolder tabFolder, ComparisonConfigData configData, String fullName, Connection sourceConnection,
            Connection targetConnection, CompareSyncController controller) {
        super(tabFolder, SWT.NONE);
        source = collection(sourceConnection, configData.getSourceConfig());
        // Both collections are resolved once, so every later comparison and sync goes through
        // these same DBCollection objects.
        target = collection(targetConnection, configData.getTargetConfig());
        setLayout(new GridLayout(3, false));
        Label title = new Label(this, SWT.NONE);
        title.setText(fullName);
        title.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
        pages = new TabFolder(this, SWT.TOP);
        pages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        for (SyncType type : SyncType.values()) {
            Tree tree = new Tree(pages, SWT.MULTI | SWT.FULL_SELECTION);
            tree.setHeaderVisible(true);
            // Three 250-pixel columns; a top-level item fills only the first one, with its _id,
            // and its field rows fill all three.
            for (String text : new String[] { "Field", "Source", "Target" }) {
                TreeColumn column = new TreeColumn(tree, SWT.NONE);
                column.setText(text);
                column.setWidth(250);
            }
            new TabItem(pages, SWT.NONE).setControl(tree);
            trees.put(type, tree);
        }
        button("Sync to Target", true);
        button("Sync to Source", false);
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null first step runs a plain comparison with no writes.
        compare(null);
    }

    @SuppressWarnings("deprecation")
    private static DBCollection collection(Connection connection, CollectionConfig config) {
        return connection.getClient().getDB(config.getDatabaseName()).getCollection(config.getCollectionName());
    }

    private void button(String text, boolean toTarget) {
        Button button = new Button(this, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> sync(toTarget));
    }

    /** Runs first, if given, then the comparison, in the background; shows the result when done. */
    private void compare(Runnable first) {
        status.setText("Comparing...");
        Display display = getDisplay();
        // Runs off the UI thread so a large find does not freeze the window. Any RuntimeException
        // from the writes or the reads becomes the status text, and a failed first step skips the
        // comparison.
        Thread thread = new Thread(() -> {
            Comparison result = null;
            String error = null;
            try {
                if (first != null) {
                    first.run();
                }
                // Both cursors are closed when the comparison ends, on failure as well;
                // Comparison.compare reads them to the end.
                try (DBCursor sourceDocs = source.find(); DBCursor targetDocs = target.find()) {
                    result = Comparison.compare(sourceDocs, targetDocs);
                }
            } catch (RuntimeException e) {
                Logger.error(e, "Comparison failed");
                error = e.getMessage();
            }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            Comparison shown = result;
            String message = error;
            display.asyncExec(() -> {
                // The tab may have been closed while the thread ran; widgets of a disposed
                // composite must not be touched.
                if (!isDisposed()) {
                    show(shown, message);
                }
            });
        }, "compare");
        thread.setDaemon(true);
        thread.start();
    }

    private void show(Comparison comparison, String error) {
        status.setText(error == null ? "" : "Comparison failed: " + error);
        // After a failure the previous pages stay as they were, so the last good result is still
        // shown beside the error.
        if (comparison == null) {
            return;
        }
        for (SyncType type : SyncType.values()) {
            Tree tree = trees.get(type);
            tree.removeAll();
            List<DBObject[]> documents = comparison.getDocuments(type);
            // The page title gains its count, for example "Different (3)" for three differing
            // pairs.
            pages.getItem(type.ordinal()).setText(PAGES[type.ordinal()] + " (" + documents.size() + ")");
            for (DBObject[] pair : documents) {
                TreeItem item = new TreeItem(tree, SWT.NONE);
                item.setData(pair);
                // A source-only pair has no target and a target-only pair has no source, so the
                // _id comes from whichever side exists.
                item.setText("_id: " + (pair[0] != null ? pair[0] : pair[1]).get("_id"));
                item.setBackground(type.getColour());
                // One child row per top-level field, source fields first, with an empty cell for
                // the side that lacks the field.
                Comparison.compareFields(pair[0], pair[1]).forEach((key, fieldType) -> {
                    TreeItem field = new TreeItem(item, SWT.NONE);
                    field.setText(new String[] { key, value(pair[0], key), value(pair[1], key) });
                    field.setBackground(fieldType.getColour());
                });
            }
        }
        // Relayouts the whole tab, so the longer page titles and the status text get room.
        layout(true, true);
    }

    private static String value(DBObject document, String key) {
        // An absent field shows as empty; a field holding null shows as "null".
        return document == null || !document.containsField(key) ? "" : String.valueOf(document.get(key));
    }

    /**
     * Collects the pairs behind the selected items of the page in view. Selecting a field row
     * counts as selecting its document. Picking a document and several of its fields adds it once,
     * because contains compares the very array that was set as the top-level item's data.
     */
    private void sync(boolean toTarget) {
        List<DBObject[]> pairs = new ArrayList<>();
        for (TreeItem item : trees.get(SyncType.values()[pages.getSelectionIndex()]).getSelection()) {
            DBObject[] pair = (DBObject[]) (item.getParentItem() == null ? item : item.getParentItem()).getData();
            if (!pairs.contains(pair)) {
                pairs.add(pair);
            }
        }
        if (pairs.isEmpty()) {
            status.setText("Select the documents to sync.");
            return;
        }
        // to is the collection that changes; each document comes from the other side of its pair.
        DBCollection to = toTarget ? target : source;
        compare(() -> {
            for (DBObject[] pair : pairs) {
                // Syncing to the target: a source-only pair {doc, null} saves doc into the target,
                // a target-only pair {null, doc} removes that _id from the target, and a different
                // pair overwrites the target document by _id through save. Syncing to the source
                // mirrors this.
                DBObject from = pair[toTarget ? 0 : 1];
                if (from != null) {
                    to.save(from);
                } else {
                    to.remove(new BasicDBObject("_id", pair[toTarget ? 1 : 0].get("_id")));
                }
            }
        });
    }
}
