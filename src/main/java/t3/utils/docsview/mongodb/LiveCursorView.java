/*
 * Pages through a server cursor on background threads and shows one page at a time in the
 * inherited result view. readNextPage reads up to pageSize documents into a fresh list while
 * holding the cursor's lock, then, back on the UI thread, appends that list to pages and shows it;
 * showPage rebuilds a container from a stored page. The flags busy, exhausted and cursorExported
 * decide whether another read may start and which paging buttons are enabled. documentsToExport
 * hands the cursor over to an export: reading stops, and the export, under the same lock, gathers
 * the stored pages, any page still being read and the rest of the cursor, then closes it.
 */
package t3.utils.docsview.mongodb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.mongodb.Cursor;
import com.mongodb.DBObject;

import t3.utils.Daemon3TThread;
import t3.utils.QueryResult;
import t3.utils.collectionview.CollectionQuery;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.IExportable;
import t3.utils.document.DocsContainer;
import t3.utils.mongodb.MongoConverter;
import t3.utils.properties.AppProperties;

/**
 * Shows the documents of a server cursor, fetched page by page as the user moves on. The pages read
 * are kept, so the user can go back; the cursor is closed with the view, or by an export once it
 * has read the cursor.
 */
public class LiveCursorView extends DocsViewContainer implements IExportable {

    /**
     * Shared by the reader thread and the export; both lock on it, so only one of them reads at a
     * time.
     */
    private final Cursor cursor;
    private final int pageSize = AppProperties.INSTANCE.getInitNumDocsInDocsView();
    /**
     * Every page read so far, in order; an empty page is stored only as the first one, when the
     * cursor had no documents at all.
     */
    private final List<List<DBObject>> pages = new ArrayList<>();
    /**
     * Set when a read returns fewer than pageSize documents or fails; no read starts after that.
     */
    private boolean exhausted;
    /**
     * Set by documentsToExport; from then on the export closes the cursor, so reads stop and
     * disposing the view leaves the cursor open.
     */
    private boolean cursorExported;
    /**
     * True while a reader thread runs; it blocks a second read and disables both paging buttons.
     */
    private boolean busy;
    private int pageIndex = -1;
    /**
     * The list the latest reader thread fills; an export takes it over when a read is still
     * running.
     */
    private List<DBObject> readingPage = new ArrayList<>();
    private Button btnPrevious;
    private Button btnNext;

    public LiveCursorView(Composite parent, Cursor cursor, CollectionViewerApp app, Views defaultView) {
        super(parent, SWT.NONE);
        exportApp = app;
        this.cursor = cursor;
        // createPagingButtons is passed as a callback so the buttons land in the inherited
        // toolbarRow.
        createResultLayout(app.createDBValueConverter(), app.createColComparator(), defaultView, this::createPagingButtons);
        addDisposeListener(e -> {
            if (!cursorExported) {
                closeCursor();
            }
        });
        readNextPage();
    }

    private void createPagingButtons() {
        btnPrevious = new Button(toolbarRow, SWT.PUSH | SWT.FLAT);
        btnPrevious.setText("<");
        btnPrevious.setToolTipText("Previous page");
        // showPage ignores an index out of range, so this does nothing on the first page.
        btnPrevious.addListener(SWT.Selection, e -> showPage(pageIndex - 1));
        btnNext = new Button(toolbarRow, SWT.PUSH | SWT.FLAT);
        btnNext.setText(">");
        btnNext.setToolTipText("Next page");
        btnNext.addListener(SWT.Selection, e -> {
            // Next shows a page already read when there is one and reads from the cursor only past
            // the last stored page.
            if (pageIndex + 1 < pages.size()) {
                showPage(pageIndex + 1);
            } else {
                readNextPage();
            }
        });
    }

    private void closeCursor() {
        // Closing runs on its own daemon thread rather than the UI thread; a failure is only
        // logged.
        new Daemon3TThread(() -> {
            try {
                cursor.close();
            } catch (RuntimeException e) {
                Logger.debug(e, "Closing a cursor failed");
            }
        }, "Close cursor").start();
    }

    private void readNextPage() {
        if (busy || exhausted || cursorExported) {
            return;
        }
        busy = true;
        updateButtons();
        Display display = getDisplay();
        List<DBObject> page = new ArrayList<>();
        readingPage = page;
        new Daemon3TThread(() -> {
            String error = null;
            try {
                synchronized (cursor) {
                    // The loop also stops when an export takes over, leaving the page short.
                    while (!cursorExported && page.size() < pageSize && cursor.hasNext()) {
                        page.add(cursor.next());
                    }
                }
            } catch (RuntimeException e) {
                Logger.warn(e, "Reading a cursor failed");
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // A short page means the cursor ended: with pageSize 50 and 120 documents the reads
            // give 50, 50 and 20, and the third sets exhausted. With exactly 100 documents the
            // third read is empty, sets exhausted and is not stored.
            boolean end = page.size() < pageSize;
            String finalError = error;
            if (!display.isDisposed()) {
                display.asyncExec(() -> {
                    // The view can be disposed while the display lives on; nothing is updated
                    // then.
                    if (isDisposed()) {
                        return;
                    }
                    busy = false;
                    if (finalError != null) {
                        // A failure ends paging, but documents read before it still become the
                        // last page.
                        exhausted = true;
                        if (!page.isEmpty()) {
                            pages.add(page);
                            showPage(pages.size() - 1);
                        } else {
                            updateButtons();
                        }
                        MessageDialog.openError(getShell(), "Read Documents", finalError);
                        return;
                    }
                    exhausted = end;
                    // An empty page is kept only when nothing is stored yet, so an empty cursor
                    // still shows an empty result.
                    if (!page.isEmpty() || pages.isEmpty()) {
                        pages.add(page);
                        showPage(pages.size() - 1);
                    } else {
                        updateButtons();
                    }
                });
            }
        }, "Cursor page").start();
    }

    private void showPage(int index) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        pageIndex = index;
        // Example: page index 2 with pageSize 50 starts at 100, and its documents are numbered 101
        // onward.
        int start = index * pageSize;
        DocsContainer container = new DocsContainer("");
        List<DBObject> page = pages.get(index);
        for (int i = 0; i < page.size(); i++) {
            container.addItem(MongoConverter.convertToDocument(page.get(i), CollectionQuery.documentName(start + i + 1, page.get(i))));
        }
        QueryResult result = new QueryResult(container, null, null, null, 0, 0);
        result.setPageStart(start);
        // The total is known only once the cursor has ended: pages of 50, 50 and 20 give (3 - 1) *
        // 50 + 20 = 120.
        if (exhausted) {
            result.setTotalCount((long) (pages.size() - 1) * pageSize + pages.get(pages.size() - 1).size());
        }
        showResult(result, true);
        updateButtons();
    }

    /** The documents read from the cursor so far, then the rest of it; the cursor is closed once read. */
    @Override
    protected Callable<List<DBObject>> documentsToExport() {
        List<DBObject> docs = new ArrayList<>();
        pages.forEach(docs::addAll);
        // While a read runs its list holds what it has taken so far; otherwise the last read is
        // already in pages.
        List<DBObject> inFlight = busy ? readingPage : new ArrayList<>();
        boolean readAll = exhausted;
        cursorExported = true;
        return () -> {
            // The lock waits for a running reader to leave its loop, so inFlight is complete
            // before it is added and no document is read by both.
            synchronized (cursor) {
                docs.addAll(inFlight);
                try {
                    while (!readAll && cursor.hasNext()) {
                        docs.add(cursor.next());
                    }
                } finally {
                    // The cursor is closed even when reading the rest fails.
                    cursor.close();
                }
            }
            return docs;
        };
    }

    private void updateButtons() {
        // The buttons come from the toolbar callback and may not exist yet or may be gone.
        if (btnPrevious == null || btnPrevious.isDisposed()) {
            return;
        }
        btnPrevious.setEnabled(!busy && pageIndex > 0);
        // Next stays enabled while a later page is stored or the cursor may still hold more.
        btnNext.setEnabled(!busy && (pageIndex + 1 < pages.size() || !exhausted && !cursorExported));
    }
}
