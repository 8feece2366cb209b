/*
 * Runs a mongo shell style find chain against a collection and shows the result one page at a
 * time. showQueryResult turns the call chain into a CollectionQuery and starts at the first page.
 * load fetches a page on a daemon thread and hands it back to the UI thread through asyncExec,
 * where showResult records the page start and refreshes the paging buttons. The busy flag and the
 * taskId counter are shared by these steps: busy makes load ignore calls while a fetch runs, and
 * taskId lets a late result be dropped once a newer query has started. Export fetches the whole
 * query again rather than the page shown.
 */
package t3.utils.docsview;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import t3.utils.Daemon3TThread;
import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionQuery;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Shows the documents of a find on a collection, fetched page by page from the server.
 */
public class LiveCollectionView extends DocsViewContainer implements IExportable {

    private Connection connection;
    private String database;
    private String collection;
    private CollectionQuery query;
    /**
     * Read once when the view is built, so every page of this view has the same size.
     */
    private final int pageSize = AppProperties.INSTANCE.getInitNumDocsInDocsView();
    /**
     * Offset of the first document of the page shown. It is taken from the result in showResult,
     * not from the start requested, so it only moves once a fetch succeeds.
     */
    private int pageStart;
    private QueryResult shownResult;
    /**
     * Incremented for each fetch; a fetched page is shown only if its number is still the latest.
     */
    private int taskId;
    /**
     * True from the start of a fetch until its page or error reaches the UI thread; meanwhile load
     * does nothing and the paging buttons and refresh are disabled.
     */
    private boolean busy;
    private Button btnPrevious;
    private Button btnNext;

    public LiveCollectionView(Composite parent, CollectionViewerApp app, Views defaultView) {
        super(parent, SWT.NONE);
        exportApp = app;
        // The buttons are created through the createToolBar callback, so updateButtons checks that
        // they exist before using them.
        createResultLayout(app.createDBValueConverter(), app.createColComparator(), defaultView, this::createToolBar);
    }

    /**
     * Creates the toolbar above the views: the buttons that move from page to page.
     */
    protected void createToolBar() {
        btnPrevious = new Button(toolbarRow, SWT.PUSH | SWT.FLAT);
        btnPrevious.setText("<");
        btnPrevious.setToolTipText("Previous page");
        btnPrevious.addListener(SWT.Selection, e -> load(CollectionQuery.previousPageStart(pageStart, pageSize)));
        btnNext = new Button(toolbarRow, SWT.PUSH | SWT.FLAT);
        btnNext.setText(">");
        btnNext.setToolTipText("Next page");
        // The next page starts one page size further on, e.g. pageStart 40 with pageSize 20 loads
        // from 60.
        btnNext.addListener(SWT.Selection, e -> load(pageStart + pageSize));
        updateButtons();
    }

    /**
     * Runs the find and shows its documents.
     *
     * @param connection the connection
     * @param database the database
     * @param collection the collection
     * @param callChain the find and the cursor methods that follow it
     */
    public void showQueryResult(Connection connection, String database, String collection,
            List<ShellMethodCall> callChain) {
        CollectionQuery parsed;
        try {
            // Parsed before any field is set, so a malformed chain leaves the previous query and
            // connection in place.
            parsed = toQuery(callChain);
        } catch (JsonParseException e) {
            MessageDialog.openError(getShell(), "Query", e.getMessage());
            return;
        }
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        // The export fields of the base class get the same target, so an export reads the
        // collection shown.
        exportConnection = connection;
        exportDatabase = database;
        exportCollection = collection;
        this.query = parsed;
        // A new query does not wait for a page fetch still running; that fetch's result is dropped.
        busy = false;
        load(0);
    }

    /**
     * The find of a call chain such as find({...}, {...}).sort({...}).skip(n).limit(n); other
     * cursor methods (pretty, batchSize, ...) leave the documents as they are. A negative limit
     * counts as its size.
     */
    private static CollectionQuery toQuery(List<ShellMethodCall> callChain) throws JsonParseException {
        // Each part keeps its default unless a call in the chain sets it; a later call of the same
        // method replaces an earlier one.
        String query = "";
        String projection = "";
        String sort = "";
        int skip = 0;
        int limit = 0;
        for (ShellMethodCall call : callChain) {
            List<String> args = call.getArguments();
            String first = args.isEmpty() ? "" : args.get(0).trim();
            switch (call.getMethodName()) {
                case "find":
                    query = first;
                    projection = args.size() > 1 ? args.get(1).trim() : "";
                    break;
                case "sort":
                    sort = first;
                    break;
                case "skip":
                    skip = count(call.getMethodName(), first);
                    break;
                case "limit":
                    // limit(-5) gives a limit of 5.
                    limit = Math.abs(count(call.getMethodName(), first));
                    break;
                default:
                    break;
            }
        }
        // A negative skip is clamped, e.g. skip(-3) becomes 0.
        return CollectionQuery.parse(query, projection, sort, Math.max(0, skip), limit);
    }

    private static int count(String method, String text) throws JsonParseException {
        try {
            // An empty argument, as in skip(), counts as 0. Text such as "ten" is reported as a
            // JsonParseException, so it shows in the same error dialog as malformed JSON.
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new JsonParseException(method + "() takes a number, not " + text, 0, 1, 1);
        }
    }

    private void load(int start) {
        if (query == null || busy) {
            return;
        }
        busy = true;
        updateButtons();
        // The task number is captured here and compared on the UI thread once the fetch ends.
        int task = ++taskId;
        Display display = getDisplay();
        // The connection and its description are read on the UI thread before the fetch thread
        // starts.
        Connection conn = connection;
        String serverDescription = conn.getShortString();
        new Daemon3TThread(() -> {
            QueryResult result = null;
            String error = null;
            try {
                result = query.fetch(conn.getClient().getDB(database).getCollection(collection), start, pageSize);
                result.setConnection(conn);
                result.setServerDescription(serverDescription);
            } catch (RuntimeException e) {
                Logger.warn(e, "Reading {}.{} failed", database, collection);
                // Falls back to toString when the exception has no message, so the error dialog is
                // never left without text.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            QueryResult finalResult = result;
            String finalError = error;
            // Nothing is posted once the display has been disposed.
            if (!display.isDisposed()) {
                display.asyncExec(() -> {
                    // The result of a superseded fetch, or one that arrives after the view was
                    // disposed, is dropped. busy is left alone here because the newer fetch owns
                    // it.
                    if (isDisposed() || task != taskId) {
                        return;
                    }
                    busy = false;
                    if (finalError != null) {
                        // On error the page shown before stays in place and the buttons become
                        // usable again.
                        updateButtons();
                        MessageDialog.openError(getShell(), "Query", finalError);
                    } else {
                        // showResult also refreshes the buttons after storing the new page.
                        showResult(finalResult, true);
                    }
                });
            }
        }, "Collection view query").start();
    }

    /** The documents of the whole query, not only the page shown. */
    @Override
    protected Callable<List<DBObject>> documentsToExport() {
        // Before any query has been run, export falls back to the documents of the base class.
        if (query == null) {
            return super.documentsToExport();
        }
        // The query and source collection are captured now, so the callable reads what was shown
        // when export was requested. Fetching from 0 with Integer.MAX_VALUE as the size asks for
        // every document.
        CollectionQuery q = query;
        DBCollection source = connection.getClient().getDB(database).getCollection(collection);
        return () -> q.fetch(source, 0, Integer.MAX_VALUE).getDocsContainer().getItems().stream()
                .map(DocsViewContainer::toDBObject).collect(Collectors.toList());
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        // A null result is ignored, and the previous page stays shown.
        if (isDisposed() || result == null) {
            return;
        }
        shownResult = result;
        pageStart = result.getPageStart();
        super.showResult(result, displayDocsCount);
        updateButtons();
    }

    private void updateButtons() {
        if (btnPrevious == null || btnPrevious.isDisposed()) {
            return;
        }
        int shown = shownResult == null ? 0 : shownResult.getDocsContainer().getItems().size();
        // With nothing shown yet, total is -1 and shown is 0; both buttons are then disabled
        // anyway by the shownResult checks.
        long total = shownResult == null ? -1 : shownResult.getTotalCount();
        // Previous is offered only past the first page.
        btnPrevious.setEnabled(!busy && shownResult != null && pageStart > 0);
        btnNext.setEnabled(!busy && shownResult != null && CollectionQuery.hasNextPage(total, pageStart, shown, pageSize));
    }

    @Override
    protected void refreshView() {
        // Reloads the current page with the same query; it is ignored while a fetch runs.
        load(pageStart);
    }

    @Override
    public DocsView.MenuItemStates determineMenuOptions() {
        DocsView.MenuItemStates states = super.determineMenuOptions();
        // These are the same conditions under which load does anything.
        states.mnCollectionRefresh = query != null && !busy;
        return states;
    }
}
