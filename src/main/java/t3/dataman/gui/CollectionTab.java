/*
 * Builds the query tab for one collection: a database info bar holding the history toolbar, a
 * search box and navigation bar, then a horizontal sash with the documents view beside a
 * query-builder pane that starts hidden. The tab is the pane's owner, so the pane reads the
 * selected field, value converter and cell editor provider from here, and calls back to run the
 * query or hide itself. Switching to the JSON view turns off dragging into the pane, and the tree
 * and table views turn it back on. The tab title is built from the database and collection names
 * and is rebuilt when the collection is reset.
 */
package t3.dataman.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.Triple;
import t3.utils.collectionview.CollectionViewer;
import t3.utils.collectionview.PreviousQuery;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.AccMenuItem;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;

/**
 * Encapsulates stuff that is relevant only to features of the collection tabs.
 * 
 */
public class CollectionTab extends CollectionViewer implements SearchPane.Owner {

    // -- Variables ----------------------------------------------------------------------------------------

    private final DTabItem tabItem;

    protected final SearchPane searchPane;
    protected final DpiSashForm docsSearchSplitView;

    protected final AppWindow appWindow;

    /**
     * Cleared by the first non-null result shown, so the usage hint appears only once per tab.
     */
    protected boolean justOpened = true;
    
    /**
     * Mirrors whether the search pane is visible; only toggleQueryBuilder applies it to the pane,
     * so callers set it to the opposite of the wanted state and then toggle.
     */
    private boolean isShowQueryBuilder = false;

    // -- Initialization -----------------------------------------------------------------------------------

    /**
     * Constructor. Creates the collection tab GUI.
     * 
     * @param parent
     * @param appWindow
     * @param connection
     * @param tabItem
     * @param database
     * @param collection
     */
    CollectionTab(Composite parent, AppWindow appWindow, Connection connection, DTabItem tabItem, String database,
            String collection) {

        super(parent, SWT.NONE, appWindow.controller, connection);
        this.tabItem = tabItem;
        setDatabase(database);
        setCollection(collection);
        setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0)
                .extendedMargins(0, 0, 0, 0).create());
        this.appWindow = appWindow;

        // Create the history tool bar and database info bar.
        createDatabaseInfoBar();
        // The history toolbar is placed inside databaseInfoBar, so the info bar has to be created
        // first.
        createHistoryToolbar(databaseInfoBar);

        // Create the search box, navigation bar, and set the initial view.
        createSearchBox(this, true, true);
        createNavigationBar(this);
        showProjectionSortSkipLimit(AppProperties.INSTANCE.isShowProjectionSort());

        // Create the horizontal sash form that contains the documents view beside the find pane.
        docsSearchSplitView = new DpiSashForm(this, SWT.HORIZONTAL);
        docsSearchSplitView.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL)
                .span(1, 1).grab(true, true).create());

        // Documents view, shows the query output
        docsView = new DocsView(docsSearchSplitView, this, valueConverter, appWindow.controller.getCellEditorProvider(),
                appWindow.controller.createColComparator());
        // The same default view from the properties is passed to init and to setViewSelection
        // below, so the view shown and the selected view start out matching.
        docsView.init(true, AppProperties.INSTANCE.getDefaultCollectionView(),
                AppProperties.INSTANCE.isKeysSortOrderAlpha(), AppProperties.INSTANCE.getJsonViewFormat());
        docsView.registerFocusListener(focusAdapter);
        setViewSelection(AppProperties.INSTANCE.getDefaultCollectionView());

        searchPane = appWindow.controller.createSearchPane(docsSearchSplitView, this);
        searchPane.setVisible(false);
        // Matches the view-switch overrides: dragging into the pane is off only while the JSON
        // view is active.
        searchPane.enableDrag(!isJsonViewActive());

        // Set proportions
        docsSearchSplitView.setWeights(new int[] { 60, 40 });

        // Add popup menu handler.
        addPopupHandler();

        // Create bottom status bar.
        createBottomStatusBar();
        
        // Start with the query builder hidden
        isShowQueryBuilder = !isShowQueryBuilder;
        // The flag was false and is flipped to true just above, so this toggle sets it back to
        // false and hides the pane.
        toggleQueryBuilder();

        // Add new query tab, complete it.
        tabItem.setControl(this);
        // Runs after setControl and after database and collection were set, so the first title
        // already uses both names.
        updateTabText();
    }

    // -- Event Handlers -----------------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     * 
     * @see t3.utils.collectionview.CollectionViewer#applyQuery(t3.utils.collectionview.PreviousQuery)
     */
    @Override
    protected void applyQuery(PreviousQuery query) {

        // Passes false for resetFields, then lets the superclass apply the previous query.
        searchPane.clear(false);
        super.applyQuery(query);
    }
    
    /**
     * Resets this collection tab with a new collection
     * 
     * @param database The database name
     * @param collection The collection name
     */
    public void resetCollection(String database, String collection) {
        
        // The fields are assigned directly here; the labels and the docs view are then updated by
        // hand below.
        this.database = database;
        this.collection = collection;
        
        // get the existing collection view
        DocsContainer container = docsView.getDocsContainer();
        // When there is no container, only the rename of its root is skipped; the title, labels
        // and docs view are still updated.
        if (container != null) {
            // Update the root to point to the new collection
            container.setName(collection);
        }
        
        // Update other properties of this tab
        updateTabText();
        
        // Update status bar database and collection
        lblDB.setText(database);
        lblColl.setText(collection);
        // A deep layout of the bar, so labels whose text changed length are resized.
        databaseInfoBar.layout(true, true);
        
        docsView.resetCollection(collection);
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.utils.collectionview.CollectionViewer#activateTreeView()
     */
    @Override
    public boolean activateTreeView() {

        // Tree and table views allow dragging fields into the pane; the flag is set before the
        // superclass switches the view.
        searchPane.enableDrag(true);
        return super.activateTreeView();
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.utils.collectionview.CollectionViewer#activateTableView()
     */
    @Override
    public boolean activateTableView() {

        searchPane.enableDrag(true);
        return super.activateTableView();
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.utils.collectionview.CollectionViewer#activateJsonView()
     */
    @Override
    public boolean activateJsonView() {

        // Dragging is disabled while the JSON view is active.
        searchPane.enableDrag(false);
        return super.activateJsonView();
    }

    protected SchemaScanner getSchemaScanner() {
        return appWindow.controller.getSchemaScanner();
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.utils.collectionview.CollectionViewer#fillPopupMenu(org.eclipse.swt.widgets.Menu,
     * t3.utils.docsview.DocsView.MenuItemStates)
     */
    @Override
    protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {

        // Find is always offered in a collection tab's popup.
        states.mnCollectionFind = true;

        // Do not show option Add column if has projection
        if (hasProjection) {
            // When a projection is active, Add column is turned off before the superclass builds
            // the menu.
            states.mnCollectionAddColumn = false;
        }

        // The superclass items come first; the separator, Export and Import are then appended at
        // the end of the menu.
        super.fillPopupMenu(menu, states);

        new MenuItem(menu, SWT.SEPARATOR);

        MenuItem mnExport = new AccMenuItem(menu, SWT.PUSH);
        mnExport.setText("E&xport...");
        mnExport.setImage(iconBlank16x16);
        // Export follows its state flag, while Import below is always enabled.
        mnExport.setEnabled(states.mnCollectionExportDocs);
        mnExport.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                exportDocuments();
            }
        });

        // allow user to import
        MenuItem mnImport = new AccMenuItem(menu, SWT.PUSH);
        mnImport.setText("&Import...");
        mnImport.setImage(iconBlank16x16);
        mnImport.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Reads the tab's connection, database and collection when clicked, so a
                // collection reset after the menu was built still imports into the current
                // collection.
                appWindow.importIntoCollection(connection, database, collection);
            }
        });
    }

    /**
     * In the JSON view this opens the editor's own search box, but only if the editor exists and
     * is not disposed; in the other views it toggles the query builder, so a second call hides it
     * again.
     */
    public void find() {

        if (isJsonViewActive()) {
            JsonEditor jsonEditor = docsView.getDocsJsonView().getJsonEditor();
            if (jsonEditor != null && !jsonEditor.isDisposed()) {
                jsonEditor.showSearchBox(true, false);
            }

        } else {
            toggleQueryBuilder();
        }
    }

    /**
     * Flips the flag, shows or hides the pane to match, and re-lays out the sash so the documents
     * view takes up or gives back the pane's width.
     */
    public void toggleQueryBuilder() {
        isShowQueryBuilder = !isShowQueryBuilder;
        searchPane.setVisible(isShowQueryBuilder);
        docsSearchSplitView.layout(true, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.utils.collectionview.CollectionViewer#showResult(t3.utils.QueryResult, boolean)
     */
    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {

        // Once the tab is disposed, nothing is updated.
        if (isDisposed()) {
            return;
        }

        super.showResult(result, displayDocsCount);

        // First result after the tab was opened: show a usage hint.
        if (result != null && justOpened) {
            // Set before writing the hint so later results leave the status label alone.
            justOpened = false;
            lblStatus.setText("Double-click field to edit value");
        }
    }

    protected void followReference(Field refField) {

        Object refId;
        String refDb;
        String refColl;

        // For a DBREF field the controller splits it into id, database and collection; a null or
        // blank database, for example "  ", falls back to this tab's database.
        if (refField.getType() == FieldType.DBREF) {
            Triple<Object, String, String> res = appWindow.controller.getDbRef(refField);
            refId = res.first;
            refDb = res.second;
            refColl = res.third;

            if (refDb == null || refDb.trim().isEmpty()) {
                refDb = database;
            }

        } else {
            // Any other field type uses its own value as the id and the viewer's reference
            // database and collection as the target.
            refId = refField.getValue();
            refDb = referenceDatabase;
            refColl = referenceCollection;
        }

        appWindow.openReference(connection, refId, refDb, refColl);
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.dataman.gui.SearchPane.Owner#getDragField(java.lang.String)
     */
    @Override
    public Field getDragField(String dragField) {

        // Returns the selected field when nothing is selected or its path name equals the
        // requested name, so a null selection returns null without calling getPathName. If a whole
        // document is selected and the requested name is its id field name, the document's id
        // field is returned; any other case gives null.
        Field dragSrcField = docsView.getSelectedField();
        if (dragSrcField == null || dragSrcField.getPathName().equals(dragField)) {
            return dragSrcField;

        } else if (dragSrcField instanceof Document) {
            Document doc = (Document) dragSrcField;
            if (dragField.equals(doc.getIdFieldName())) {
                return doc.getIdField();
            }
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.dataman.gui.SearchPane.Owner#getDBValueConverter()
     */
    @Override
    public DBValueConverter getDBValueConverter() {

        return valueConverter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.dataman.gui.SearchPane.Owner#getCellEditorProvider()
     */
    @Override
    public CellEditorProvider getCellEditorProvider() {

        return appWindow.controller.getCellEditorProvider();
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.dataman.gui.SearchPane.Owner#runQuery()
     */
    @Override
    public void runQuery() {

        // Starts from offset 0 with the current page size.
        startQuery(currPageSize, 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see t3.dataman.gui.SearchPane.Owner#hideSearchPane()
     */
    @Override
    public void hideSearchPane() {
        // Setting the flag to true before toggling always ends with the pane hidden, whatever its
        // state was.
        isShowQueryBuilder = true;
        toggleQueryBuilder();
    }
    
    /**
     * Does nothing once the tab item is disposed. With the database shown in tabs, database "shop"
     * and collection "orders" give "shop.orders"; otherwise the title is just "orders".
     */
    public void updateTabText() {
        if (tabItem.isDisposed()) {
            return;
        }
        StringBuilder buffer = new StringBuilder();
        if (AppProperties.INSTANCE.isShowDbInCollectionTabs()) {
            buffer.append(database);
            buffer.append(".");
        }
        buffer.append(collection);
        tabItem.setText(buffer.toString());
    }
}
