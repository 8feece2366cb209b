package t3.utils.docsview;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.jface.window.Window;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.StringHelpers;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.editors.FieldValues;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentText;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportSource;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.DurationWidget;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * A control that shows documents in a DocsView, with its tree, table and JSON views, and the
 * toolbar, popup menu and export around it.
 */
public abstract class DocsViewContainer extends Composite {

    /** The views a DocsView can show. */
    public enum Views {
        TREE, TABLE, JSON
    }

    /** The row of the toolbar that holds the view options. */
    protected Composite toolbarRow;

    /** Whether the documents can be exported from this container. */
    protected boolean activateExport;
    /**
     * Runs exports of the result as background operations and offers the export wizard's target
     * connections; set by the views that can export.
     */
    protected CollectionViewerApp exportApp;
    /** Where the documents shown come from, if known: the export wizard's source and first target connection. */
    protected Connection exportConnection;
    protected String exportDatabase;
    protected String exportCollection;
    /** Text that names the exported documents. */
    protected String exportText;
    /** The control that gets the focus back when this container gives it up. */
    protected Control resetFocusControl;

    /** The view that shows the documents. */
    protected DocsView docsView;
    /** Shows how long the query took, where the container has a status bar. */
    protected DurationWidget durationWidget;
    /** Tells how many documents are shown, where the container has a toolbar. */
    protected Label lblDocsCount;

    private Duration queryDuration;
    private Button[] viewButtons;

    public DocsViewContainer(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * @return the text on the clipboard, or null if it holds none
     */
    public static String getClipboardText(Display display) {
        Clipboard clipboard = new Clipboard(display);
        try {
            return (String) clipboard.getContents(TextTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
    }

    /**
     * Switches to the tree view.
     *
     * @return true if the view was switched
     */
    public boolean activateTreeView() {
        return activate(Views.TREE);
    }

    /**
     * Switches to the table view.
     *
     * @return true if the view was switched
     */
    public boolean activateTableView() {
        return activate(Views.TABLE);
    }

    /**
     * Switches to the JSON view.
     *
     * @return true if the view was switched
     */
    public boolean activateJsonView() {
        return activate(Views.JSON);
    }

    private boolean activate(Views view) {
        if (docsView == null || docsView.isDisposed()) {
            return false;
        }
        switch (view) {
            case TREE:
                docsView.activateTreeView();
                break;
            case TABLE:
                docsView.activateTableView();
                break;
            default:
                docsView.activateJsonView();
        }
        viewActivated(view);
        return true;
    }

    /**
     * Called when the view shown changed; shows it in the view options.
     */
    protected void viewActivated(Views view) {
        if (viewButtons != null) {
            for (int i = 0; i < viewButtons.length; i++) {
                if (!viewButtons[i].isDisposed()) {
                    viewButtons[i].setSelection(i == view.ordinal());
                }
            }
        }
    }

    public boolean isTreeViewActive() {
        return isActive(Views.TREE);
    }

    public boolean isTableViewActive() {
        return isActive(Views.TABLE);
    }

    public boolean isJsonViewActive() {
        return isActive(Views.JSON);
    }

    private boolean isActive(Views view) {
        return docsView != null && !docsView.isDisposed() && docsView.getActiveView() == view;
    }

    /**
     * Called when the container or one of its views gets the focus. Containers placed in tabs
     * override this to switch the menus and toolbar to them.
     */
    protected void gotOverallFocus() {
        // nothing beyond what the overrides do
    }

    /**
     * A focus listener for the views that reports to gotOverallFocus.
     */
    protected FocusAdapter createFocusAdapter() {
        return new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                gotOverallFocus();
            }
        };
    }

    // -- Popup menu ------------------------------------------------------------------------------------------

    /**
     * Gives the views a popup menu that fillPopupMenu fills each time it opens.
     */
    protected void addPopupHandler() {
        Menu menu = new Menu(docsView);
        menu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                for (MenuItem item : menu.getItems()) {
                    item.dispose();
                }
                fillPopupMenu(menu, determineMenuOptions());
            }
        });
        docsView.setPopupMenu(menu);
    }

    /**
     * Which actions the current selection allows: copying, expanding and collapsing.
     */
    public DocsView.MenuItemStates determineMenuOptions() {
        DocsView.MenuItemStates states = new DocsView.MenuItemStates();
        if (docsView == null || docsView.isDisposed()) {
            return states;
        }
        List<Field> selection = docsView.getSelectedFields();
        DocsContainer docs = docsView.getDocsContainer();
        states.mnCollectionExportDocs = docs != null && !docs.getItems().isEmpty();
        states.mnCollectionCopyValue = selection.size() == 1;
        states.mnCollectionCopyMultiple = selection.size() > 1;
        boolean tree = docsView.getActiveView() == Views.TREE;
        boolean objectSelected = selection.stream().anyMatch(f -> f instanceof ObjectField);
        states.mnExpand = tree && objectSelected;
        states.mnExpandRecursive = tree && objectSelected;
        states.mnCollapse = tree && objectSelected;
        return states;
    }

    /**
     * Fills the popup menu of the views.
     *
     * @param menu the menu
     * @param states which items are enabled
     */
    protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        boolean needsSeparator = menu.getItemCount() > 0;
        if (states.mnExpand || states.mnExpandRecursive || states.mnCollapse) {
            needsSeparator = separate(menu, needsSeparator);
            addItem(menu, "E&xpand", states.mnExpand, () -> docsView.expandSelected(false));
            addItem(menu, "Expand &Recursively", states.mnExpandRecursive, () -> docsView.expandSelected(true));
            addItem(menu, "Co&llapse", states.mnCollapse, () -> docsView.collapseSelected());
        }
        if (states.mnCollectionCopyValue) {
            needsSeparator = separate(menu, needsSeparator);
            addItem(menu, "&Copy Value As Text", true, () -> copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT));
            addItem(menu, "Copy &Value", true, () -> copySelectionToClipboard(CopyFormat.VALUE));
            addItem(menu, "Copy &Field", true, () -> copySelectionToClipboard(CopyFormat.FIELD));
            addItem(menu, "Copy &Document", true, this::copyDocumentsToClipboard);
        } else if (states.mnCollectionCopyMultiple) {
            needsSeparator = separate(menu, needsSeparator);
            addItem(menu, "&Copy Selected Items", true, () -> copySelectionToClipboard(CopyFormat.FIELD));
            addItem(menu, "Copy Selected &Documents", true, this::copyDocumentsToClipboard);
        }
        if (states.mnCollectionRefresh) {
            needsSeparator = separate(menu, needsSeparator);
            addItem(menu, "&Refresh View", true, this::refreshView);
        }
        if (activateExport) {
            separate(menu, needsSeparator);
            addItem(menu, "E&xport...", states.mnCollectionExportDocs, this::exportDocuments);
        }
    }

    private static boolean separate(Menu menu, boolean needed) {
        if (needed) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
        return true;
    }

    /**
     * Adds a push item to the menu that runs action when selected.
     */
    protected static MenuItem addItem(Menu menu, String text, boolean enabled, Runnable action) {
        MenuItem item = new AccMenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    /**
     * Shows the documents again; containers that can read them again override this.
     */
    protected void refreshView() {
        docsView.showDocuments(docsView.getDocsContainer());
    }

    // -- Hooks of the views ------------------------------------------------------------------------------

    /**
     * Called when a field that holds no embedded fields is double-clicked. Read-only containers
     * leave it at that.
     */
    protected void fieldDoubleClicked(Field field) {
        // read-only: nothing to edit
    }

    /**
     * Called when a value was edited in place in the view; value is of the field's type.
     * Read-only containers make no cell editors, so this is not called on them.
     */
    protected void fieldValueEdited(Field field, Object value) {
        // read-only: nothing to write
    }

    /**
     * Called when the selection of the view changes.
     */
    protected void viewSelectionChanged() {
        // the read-only containers show nothing about the selection
    }

    // -- Toolbar and status ------------------------------------------------------------------------------

    /**
     * Lays this container out as a toolbar row (view options, what toolbarExtras adds to toolbarRow,
     * the document count), the documents view and a status bar with the query duration.
     */
    protected void createResultLayout(DBValueConverter valueConverter, Comparator<String> colComparator, Views defaultView,
            Runnable toolbarExtras) {
        setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).spacing(0, 0).create());
        toolbarRow = new Composite(this, SWT.NONE);
        toolbarRow.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        toolbarRow.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).margins(4, 2).spacing(6, 0).create());
        createViewOptions();
        if (toolbarExtras != null) {
            toolbarExtras.run();
        }
        lblDocsCount = new Label(toolbarRow, SWT.NONE);
        lblDocsCount.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        ((GridLayout) toolbarRow.getLayout()).numColumns = toolbarRow.getChildren().length;
        docsView = new DocsView(this, this, valueConverter, null, colComparator);
        docsView.init(true, defaultView, AppProperties.INSTANCE.isKeysSortOrderAlpha(),
                AppProperties.INSTANCE.getJsonViewFormat());
        docsView.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        docsView.registerFocusListener(createFocusAdapter());
        viewActivated(docsView.getActiveView());
        addPopupHandler();
        Composite statusBar = SwtUtils.createStatusBar(this, 1);
        createDurationWidget(statusBar);
    }

    /**
     * Creates the view options in the toolbar row.
     */
    protected void createViewOptions() {
        Label label = new Label(toolbarRow, SWT.NONE);
        label.setText("View:");
        String[] names = { "Tree", "Table", "JSON" };
        viewButtons = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            Button button = new Button(toolbarRow, SWT.RADIO);
            button.setText(names[i]);
            Views view = Views.values()[i];
            button.addListener(SWT.Selection, e -> {
                if (button.getSelection()) {
                    activate(view);
                }
            });
            viewButtons[i] = button;
        }
        if (docsView != null) {
            viewActivated(docsView.getActiveView());
        }
    }

    /**
     * Creates the widget that shows the query duration in parent.
     */
    protected void createDurationWidget(Composite parent) {
        durationWidget = new DurationWidget(parent, SWT.NONE).withDefaultLayoutData();
        durationWidget.setDuration(queryDuration);
    }

    /**
     * Shows the documents of a query result.
     *
     * @param result the result
     * @param displayDocsCount true to show the number of documents
     */
    public void showResult(QueryResult result, boolean displayDocsCount) {
        if (isDisposed() || result == null) {
            return;
        }
        docsView.showDocuments(result.getDocsContainer());
        if (result.getDuration() != null) {
            setQueryDuration(result.getDuration());
        }
        if (displayDocsCount && lblDocsCount != null && !lblDocsCount.isDisposed()) {
            lblDocsCount.setText(docsCountText(result));
            lblDocsCount.getParent().layout(true, true);
        }
    }

    /**
     * The range of documents of a result, e.g. "Documents 51 to 100 of 230".
     */
    protected static String docsCountText(QueryResult result) {
        int shown = result.getDocsContainer().getItems().size();
        if (shown == 0) {
            return "No documents";
        }
        int first = result.getPageStart() + 1;
        String text = "Documents " + first + " to " + (first + shown - 1);
        if (result.getTotalCount() >= 0) {
            text += " of " + result.getTotalCount();
        }
        return text;
    }

    /**
     * Shows how long the query that produced the documents took.
     */
    public void setQueryDuration(Duration duration) {
        this.queryDuration = duration;
        if (durationWidget != null && !durationWidget.isDisposed()) {
            durationWidget.setDuration(duration);
        }
    }

    /**
     * Shows the number of documents of a list that is shown whole.
     */
    protected void showDocsCount(int count) {
        if (lblDocsCount != null && !lblDocsCount.isDisposed()) {
            lblDocsCount.setText(count + " " + StringHelpers.pluralise("document", count));
            lblDocsCount.getParent().layout(true, true);
        }
    }

    // -- Copy and export -----------------------------------------------------------------------------------

    /**
     * Copies the selected values or fields to the clipboard in the given format.
     */
    public void copySelectionToClipboard(CopyFormat format) {
        if (isJsonViewActive()) {
            docsView.getDocsJsonView().getJsonEditor().getViewer().getTextWidget().copy();
            return;
        }
        DBValueConverter.Serializer json = docsView.valueConverter.getJsonSerializer();
        StringBuilder text = new StringBuilder();
        for (Field field : docsView.getSelectedFields()) {
            String value = json.serialize(field).text;
            if (format == CopyFormat.VALUE_AS_TEXT && !(field instanceof ObjectField)) {
                value = field.getValue() instanceof String ? (String) field.getValue()
                        : docsView.valueConverter.convertValueToString(field);
            } else if (format == CopyFormat.FIELD && !(field instanceof Document)) {
                value = json.serialize(String.valueOf(field.getName())).text + " : " + value;
            }
            text.append(text.length() == 0 ? "" : format == CopyFormat.FIELD ? ",\n" : "\n").append(value);
        }
        toClipboard(text.toString());
    }

    /**
     * Copies the documents of the selected fields to the clipboard, as JSON one after the other.
     */
    public void copyDocumentsToClipboard() {
        Set<Field> documents = new LinkedHashSet<>();
        for (Field field : docsView.getSelectedFields()) {
            documents.add(field.getDocRoot() != null ? field.getDocRoot() : field);
        }
        StringBuilder text = new StringBuilder();
        for (Field document : documents) {
            text.append(text.length() == 0 ? "" : "\n").append(docsView.valueConverter.getJsonSerializer().serialize(document).text);
        }
        toClipboard(text.toString());
    }

    private void toClipboard(String text) {
        if (text.isEmpty()) {
            return;
        }
        Clipboard clipboard = new Clipboard(getDisplay());
        try {
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }

    /**
     * Starts the export of the documents.
     *
     * @return true if an export was started
     */
    public boolean exportDocuments() {
        ConnectionManager connectionManager = exportApp.getConnectionManager();
        ExportWizard wizard = new ExportWizard(connectionManager, null, exportConnection, exportDatabase,
                exportCollection, () -> null);
        if (exportCollection == null) {
            wizard.setSourceText(exportText);
        }
        if (new ExportWizardDialog(getShell(), wizard).open() != Window.OK) {
            return false;
        }
        ExportOptions options = wizard.getOptions();
        Connection target = wizard.getTargetConnection();
        Callable<List<DBObject>> source = documentsToExport();
        Display display = getDisplay();
        String detail = options.getTarget() == ExportContainer.FILE ? options.getFileOptions().filePath
                : options.getTarget() == ExportContainer.COLLECTION ? options.getCollectionOptions().targetCollection
                : "Clipboard";
        exportApp.getDocsViewController().exportResultInBackground(detail, () -> {
            List<DBObject> docs = source.call();
            if (options.getTarget() == ExportContainer.COLLECTION) {
                ExportOptions.CollectionOptions o = options.getCollectionOptions();
                try {
                    DocumentText.insert(target.getClient().getDB(o.targetDatabase).getCollection(o.targetCollection),
                            docs, o.duplicateIdPolicy);
                } finally {
                    if (target != exportConnection) {
                        connectionManager.closeConnection(target);
                    }
                }
            } else if (options.getTarget() == ExportContainer.FILE) {
                ExportOptions.FileOptions o = options.getFileOptions();
                writeDocuments(Files.newBufferedWriter(Paths.get(o.filePath), StandardCharsets.UTF_8), o.format,
                        o.formatOptions, docs);
            } else {
                StringWriter text = new StringWriter();
                writeDocuments(text, options.getClipboardOptions().format, options.getClipboardOptions().formatOptions, docs);
                display.syncExec(() -> toClipboard(text.toString()));
            }
            return docs.size();
        });
        onExportStarted(ExportSource.QUERY_RESULT);
        return true;
    }

    /** Writes the documents; CSV without fields writes every top-level field met. */
    private static void writeDocuments(Writer out, ExportFormat format, Object formatOptions, List<DBObject> docs)
            throws IOException {
        Object writerOptions = formatOptions;
        if (format == ExportFormat.CSV && (!(formatOptions instanceof CsvOptions) || ((CsvOptions) formatOptions).fields.isEmpty())) {
            CsvOptions csv = new CsvOptions();
            if (formatOptions instanceof CsvOptions) {
                csv.delimiter = ((CsvOptions) formatOptions).delimiter;
                csv.header = ((CsvOptions) formatOptions).header;
            }
            csv.fields = DocumentText.fieldNames(docs.iterator());
            writerOptions = csv;
        }
        try (DocumentText.DocWriter writer = new DocumentText.DocWriter(out, format, writerOptions)) {
            for (DBObject doc : docs) {
                writer.write(doc);
            }
        }
    }

    /**
     * The documents of the result shown, read when the export runs (off the UI thread). By default
     * the documents the view holds; an element that is no document is exported as {name: value}.
     */
    protected Callable<List<DBObject>> documentsToExport() {
        List<DBObject> docs = new ArrayList<>();
        DocsContainer container = docsView.getDocsContainer();
        for (Field field : container == null ? List.<Field>of() : container.getItems()) {
            docs.add(toDBObject(field));
        }
        return () -> docs;
    }

    /** The field as a driver document; a field that holds no document becomes {name: value}. */
    protected static DBObject toDBObject(Field field) {
        Object value = FieldValues.toDriverValue(field);
        return value instanceof DBObject && !(value instanceof BasicDBList) ? (DBObject) value
                : new BasicDBObject(String.valueOf(field.getName()), value);
    }

    /**
     * Called when an export of these documents starts.
     *
     * @param exportSource which documents are exported
     */
    protected void onExportStarted(ExportSource exportSource) {
        // nothing by default: containers whose export shows elsewhere override this
    }

    public void setActivateExport(boolean activateExport) {
        this.activateExport = activateExport;
    }

    public void setExportText(String exportText) {
        this.exportText = exportText;
    }

    public void setResetFocusControl(Control resetFocusControl) {
        this.resetFocusControl = resetFocusControl;
    }
}
