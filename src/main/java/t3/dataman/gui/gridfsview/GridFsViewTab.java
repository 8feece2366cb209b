/*
 * Builds and drives a tab that browses the files of one GridFS bucket. The tab stacks an info bar,
 * a search bar with a criterion editor and sort controls, a paging and file action toolbar, a
 * seven-column file table and a status bar with progress and cancel. User actions are handed to
 * the DatabaseController together with this tab. The controller answers through the callbacks
 * showResult, addFile, removeFile, updateView, updateProgress and operationDone. Each started
 * operation sets isBusy and starts a delayed status thread; the actions that start controller
 * operations refuse to run while isBusy is set, and operationDone clears it. Requests pass
 * database and bucket, which stay null until setDatabase and setBucket are called.
 */
package t3.dataman.gui.gridfsview;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.DatabaseController;
import t3.utils.ArrayHelpers;
import t3.utils.Connected;
import t3.utils.DBValueConverter;
import t3.utils.Daemon3TThread;
import t3.utils.HandlesFocus;
import t3.utils.Refreshable;
import t3.utils.SerializationOption;
import t3.utils.connman.Connection;
import t3.utils.docsview.T3FocusCellOwnerDrawHighlighter;
import t3.utils.docsview.T3TableViewer;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.Document;
import t3.utils.document.FieldType;
import t3.utils.export.ExportFormat;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsResult;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonDocEditorDialog;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;
import t3.utils.validation.NumberVerifier;
import t3.utils.validation.Validator;

/**
 * Composite that owns every widget of the tab and also serves as the controller's callback target.
 * The callbacks that touch widgets (showResult, updateView, operationDone) return early once the
 * tab is disposed or disposing.
 */
public class GridFsViewTab extends Composite implements GridFsViewControllerCallbacks, Connected, Refreshable, HandlesFocus
{
    /**
     * Shared by the toolbar tooltip, the table key handler and the context menu entry, so all
     * three show and react to the same key combination.
     */
    public static final int ACCELERATOR_EDIT_META_DATA = SWT.MOD1 + 'E';
    
    /**
     * Button indices of the path question asked in getAddOptions; the settings menu writes the
     * same numbers under gridfs_add_abs_path.
     */
    private static final int ADD_NAME_ONLY_ID = 0;
    private static final int ADD_WITH_PATH_ID = 1;
    
    /**
     * Button indices of the replace question in getAddOptions; the settings menu stores them under
     * gridfs_replace.
     */
    private static final int ADD_NEW_FILES_ID = 0;
    private static final int REPLACE_FILES_ID = 1;
    
    /**
     * Used only to enable the GridFS toolbar when the tab gains focus and, in the constructor, to
     * create the value converter.
     */
    private final AppWindow appWindow;
    /**
     * Runs every database operation for this tab and supplies the cell editor provider; each
     * request receives this tab as the object to call back.
     */
    private final DatabaseController uiActionHandler;
    /**
     * Formats sizes, dates, ids and metadata for the table cells and for copied text, and is also
     * handed to the column comparator.
     */
    protected final DBValueConverter dbValueConverter;
    
    /* ----- Database info bar --------------------------------------------------------------------------------------------------- */
    
    protected Composite databaseInfoBar;
    
    /* ----- Search bar ---------------------------------------------------------------------------------------------------------- */
    
    private enum SearchType
    {
        /**
         * Constants follow the order of the search type combo entries, but the combo listener maps
         * them through an explicit switch, not by ordinal.
         */
        FILE_NAME,
        ID,
        TYPE,
        UPLOADED_BEFORE,
        UPLOADED_AFTER,
        SMALLER,
        LARGER,
        MD5 
    }
    
    /**
     * Each flag stays false until determineMenuOptions sets it; fillPopupMenu adds only the
     * entries whose flag is true.
     */
    static public class MenuItemStates
    {
        public boolean mnOpenFile = false;
        public boolean mnRenameFile = false;
        public boolean mnEditMetaData = false;
        public boolean mnExportFiles = false;
        public boolean mnRemoveFiles = false;
        public boolean mnAddFiles = false;
    }
    
    /**
     * Holds only the current criteria editor; searchTypeChanged disposes and recreates that child
     * and lays this composite out again.
     */
    private Composite criteriaContainer;
    /**
     * Replaced whenever the search type changes; null only until createSearchBar finishes, after
     * which refreshView reads its text for every search.
     */
    private StandaloneEditor criteriaEditor = null;
    /**
     * Criterion text is remembered per kind of search, so switching the type away and back
     * restores it. Before and after dates share prevCriteriaDate, and smaller and larger share
     * prevCriteriaSize. For example, going from Uploaded before to Uploaded after keeps the typed
     * date.
     */
    private String prevCriteriaName = "";
    private String prevCriteriaType = "";
    private String prevCriteriaDate = "";
    private String prevCriteriaSize = "";
    private String prevCriteriaId = "";
    private String prevCriteriaMD5 = "";
    
    /**
     * setSortOrder keeps this button's icon and tooltip in step with sortOrder.
     */
    private ToolItem tbitSortOrder;
    /**
     * refreshView reads the paging fields; showResult overwrites them with the offset and limit of
     * the result that came back.
     */
    private Text txtSkip;
    private Text txtLimit;
    
    /* ----- Data ----------------------------------------------------------------------------------------------------------------- */
    
    protected Connection connection;
    /**
     * Both stay null until setDatabase and setBucket are called; every request that starts an
     * operation passes them to the controller.
     */
    protected String database;
    protected String bucket;

    /* ----- Bottom status bar --------------------------------------------------------------------------------------------------- */
    
    protected Label lblStatus;
    /**
     * Hidden while idle. showOperationStatus reveals the progress bar and cancel button after a
     * delay, and operationDone hides them again.
     */
    protected ProgressBar progressBar;
    protected ToolBar cancelBtn;
    protected Composite bottomStatusBar;
    
    /* ----- Database info bar --------------------------------------------------------------------------------------------------- */
    private Label lblHost;
    /**
     * Filled by showResult from the connection, database and bucket each time a result arrives.
     */
    private Label lblDB;
    private Label lblBucket;
    
    /* ----- center area --------------------------------------------------------------------------------------------------------- */
    
    protected Table dirTable;
    /**
     * The viewer's input is the file list of the current result, so changes made by addFile and
     * removeFile show up once updateView refreshes it.
     */
    protected T3TableViewer dirTableViewer;
    /**
     * Used for header clicks. It reorders only the rows already loaded, whereas sortField and
     * sortOrder go to the controller with each search.
     */
    protected GridFsViewerComparator colComparator = null;
    /**
     * Editing support for the Name column; kept in a field, while the type column's editor is only
     * a local variable.
     */
    protected GridFsFileNameEditor fileNameCellEditor;
    
    /* ----- 16x16 images -------------------------------------------------------------------------------------------------------- */
    
    /**
     * Default 16x16 file icon
     */
    protected Image iconFile16x16 = null;
    /**
     * GridFS icon
     */
    protected Image iconGridFS16x16 = null;
    /**
     * 16x16 connection icon
     */
    protected Image iconConn16x16 = null;
    /**
     * 16x16 database icon
     */
    protected Image iconDB16x16= null;
    /**
     * 16x16 cancel icon
     */
    protected Image iconCancel16x16 = null;

    /* ----- other stuff --------------------------------------------------------------------------------------------------------- */

    /**
     * Remember the most recent path when adding files
     */
    protected static String mostRecentPath = null;

    /**
     * The result from the background search
     */
    protected GridFsResult result = null;

    /**
     * Set while an operation is running, used to block further operations
     */
    protected boolean isBusy = false;
    
    /**
     * Thread that delays and then animates the progress display. It is interrupted when a new
     * operation starts, when one finishes and on dispose.
     */
    protected Thread currDelayedStatusPresenter = null;
    
    /**
     * Generation counter for status threads. Each showOperationStatus takes a new value and
     * operationDone advances it. A thread or queued UI update whose captured id no longer matches
     * does nothing.
     */
    protected int currDelayedStatusId = 0;
    
    /**
     * Last percentage reported through updateProgress. It is volatile because the status thread
     * reads it to move the progress bar.
     */
    protected volatile int currPercentageDone = 0;
    
    /**
     * Set by dispose while an operation still runs, so result, refresh and completion callbacks
     * arriving after the cancel request are ignored.
     */
    protected boolean isDisposing = false;

    protected int sortOrder = 1;	// -1 = desc, 1 = asc
    /**
     * Set once in createSearchBar and afterwards only by the search type combo.
     */
    protected SearchType searchType;
    /**
     * Sort field sent to the controller with each search; null corresponds to the No Sort entry
     * chosen at startup.
     */
    protected GridFsField sortField = null;
    /**
     * Last accepted skip and limit, passed to the validator as fallbacks when the text fields are
     * read. The limit starts at 100 to match the initial text of the limit field.
     */
    protected int lastSkip = 0;
    protected int lastLimit = 100;
    
    /**
     * Widgets are built top to bottom in their order in the one-column layout. The controller and
     * converter are assigned first because createSearchBar already asks the controller for a
     * criteria editor, and createDirTable passes the converter to the comparator.
     */
    public GridFsViewTab(Composite parent, AppWindow appWindow, DatabaseController uiActionHandler, Connection connection)
    {
        super(parent, SWT.NONE);
        
        // Icons are loaded before the widgets that display them are created.
        this.iconFile16x16 = ImageSource.getImage("/t3/utils/fc/gridfs/16x16/file_tz.png");
        this.iconGridFS16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/gridfs.png");
        this.iconConn16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png");
        this.iconDB16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
        this.iconCancel16x16 = ImageSource.getImage("/t3/utils/fc/16x16/cancel.png");

        this.appWindow = appWindow;
        this.uiActionHandler = uiActionHandler;
        this.dbValueConverter = appWindow.controller.createDBValueConverter();
        this.connection = connection;
        
        // One column with zero spacing and margins, so each bar created below takes a full-width
        // row of its own.
        setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 3, 0).create());
        
        createDatabaseInfoBar();
        createSearchBar();
        createToolBar(this);
        createDirTable(this);
        createBottomStatusBar();

        // Focus in the table marks this tab as the active one; the search, paging and toolbar
        // controls call gotOverallFocus from their own handlers.
        FocusAdapter focusAdapter = new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                gotOverallFocus();
            }
        };
        dirTable.addFocusListener(focusAdapter);
    }
    
    /**
     * Calls notifyFocusGained, then lets the main window enable its GridFS toolbar. The search,
     * paging, file action and settings buttons call this before acting.
     */
    public void gotOverallFocus()
    {
        notifyFocusGained();
        appWindow.enableToolbarGridFSView();
    }
    
    /**
     * Stops the status thread. If an operation is still running, the tab is marked as disposing
     * before the controller is asked to cancel. Late callbacks from that operation then find
     * isDisposing set and leave the disposed widgets alone.
     */
    @Override
    public void dispose()
    {
        if (this.currDelayedStatusPresenter != null)
            this.currDelayedStatusPresenter.interrupt();

        if (this.isBusy)
        {
            this.isDisposing = true;
            
            this.uiActionHandler.cancelGridFSOperation(this);
        }
        
        super.dispose();
    }
    
    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Database info bar                                                                                                           */
    /* --------------------------------------------------------------------------------------------------------------------------- */
    
    private void createDatabaseInfoBar()
    {
        // Eight-column grid for three icon-and-label pairs. Only the bucket label grabs extra
        // width, so the host and database labels keep their natural size.
        this.databaseInfoBar = new Composite(this, SWT.NONE);
        this.databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
        this.databaseInfoBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).equalWidth(false).spacing(2, 0).margins(0, 0).extendedMargins(5, 5, 4, 0).create());
        
        Label hostImage = new Label(this.databaseInfoBar, SWT.NONE);
        hostImage.setImage(this.iconConn16x16);
        
        this.lblHost = new Label(this.databaseInfoBar, SWT.NONE);
        this.lblHost.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
        
        Label dbImage = new Label(this.databaseInfoBar, SWT.NONE);
        dbImage.setImage(this.iconDB16x16);
        
        this.lblDB = new Label(this.databaseInfoBar, SWT.NONE);
        this.lblDB.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
        
        Label bucketImage = new Label(this.databaseInfoBar, SWT.NONE);
        bucketImage.setImage(this.iconGridFS16x16);
        
        this.lblBucket = new Label(this.databaseInfoBar, SWT.NONE);
        this.lblBucket.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
    }
    
    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Search bar                                                                                                                  */
    /* --------------------------------------------------------------------------------------------------------------------------- */
    
    private void createSearchBar()
    {
        // Six columns: search type combo, criteria container, run button, sort label, sort field
        // combo and sort order toggle.
        Composite searchBar = new Composite(this, SWT.NONE);
        searchBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
        searchBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(6).equalWidth(false).spacing(2, 0).margins(0, 0).extendedMargins(3, 3, 5, 5).create());

        // The listener below maps entries to SearchType by index, so adding or reordering entries
        // means updating both this list and that switch.
        final Combo comboSearchType = new Combo(searchBar, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboSearchType.add("File search");         // 0
        comboSearchType.add("ID search");           // 1
        comboSearchType.add("Type search");         // 2
        comboSearchType.add("Uploaded before");     // 3
        comboSearchType.add("Uploaded after");      // 4
        comboSearchType.add("File size smaller");   // 5
        comboSearchType.add("File size larger");    // 6
        comboSearchType.add("MD5 search");          // 7
        comboSearchType.select(0);
        comboSearchType.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                // An index outside 0..7 leaves searchType unchanged, so the comparison below then
                // does nothing.
                SearchType oldSearchType = searchType;
                switch (comboSearchType.getSelectionIndex())
                {
                    case 0: searchType = SearchType.FILE_NAME; break;
                    case 1: searchType = SearchType.ID; break;
                    case 2: searchType = SearchType.TYPE; break;
                    case 3: searchType = SearchType.UPLOADED_BEFORE; break;
                    case 4: searchType = SearchType.UPLOADED_AFTER; break;
                    case 5: searchType = SearchType.SMALLER; break;
                    case 6: searchType = SearchType.LARGER; break;
                    case 7: searchType = SearchType.MD5; break;
                }
                
                // Only a real change resets paging and swaps the editor. The old text has to be
                // stored first, because searchTypeChanged disposes the editor it is read from.
                if (oldSearchType != searchType)
                {
                    // A new kind of search starts again from the first page.
                    txtSkip.setText("0");
                    
                    storeCriteria(oldSearchType);
                    searchTypeChanged();
                }
            }
        });
        // Matches the initial combo selection 0; the searchTypeChanged call at the end of this
        // method reads it to build the first editor.
        searchType = SearchType.FILE_NAME;
        
        // fillDefaults with horizontal grab lets the criteria editor take the width left over by
        // the other five columns.
        criteriaContainer = new Composite(searchBar, SWT.NONE);
        criteriaContainer.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        criteriaContainer.setLayout(Components.zeroMarginGridLayout(1));
        
        /* ----- "find" toolbar --------------------------------------------------------------------------------------------- */
        
        ToolBar toolBarFind = new ToolBar(searchBar, SWT.FLAT);
        toolBarFind.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
        
        // Runs the current search with the skip and limit taken from the paging fields.
        ToolItem tbitFind = new ToolItem(toolBarFind, SWT.PUSH);
        tbitFind.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
        tbitFind.setToolTipText("(Re-)Run query (" + SwtUtils.getShortCutString(SWT.MOD1 + 'R') + ")");
        tbitFind.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                refreshView();
            }
        });
        
        /* ----- Sort by label ---------------------------------------------------------------------------------------------- */
        
        Label lblSort = new Label(searchBar, SWT.NONE);
        lblSort.setText("Sort by");

        /* ----- Sort by combo box ------------------------------------------------------------------------------------------ */
        
        Combo comboSortBy = new Combo(searchBar, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The listener below maps indices to GridFsField; index 0 clears sortField.
        comboSortBy.add("No Sort");     // 0
        comboSortBy.add("File Name");   // 1
        comboSortBy.add("Size");        // 2
        comboSortBy.add("File ID");     // 3
        comboSortBy.add("File Type");   // 4
        comboSortBy.add("Upload Date"); // 5
        comboSortBy.add("MD5");         // 6
        comboSortBy.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                // Every change of sort field reruns the search at once, because sortField only
                // takes effect when it is passed with a search.
                switch (comboSortBy.getSelectionIndex())
                {
                    case 0: sortField = null; break;
                    case 1: sortField = GridFsField.NAME; break;
                    case 2: sortField = GridFsField.SIZE; break;
                    case 3: sortField = GridFsField.ID; break;
                    case 4: sortField = GridFsField.TYPE; break;
                    case 5: sortField = GridFsField.UPLOAD_DATE; break;
                    case 6: sortField = GridFsField.MD5; break;
                }
                
                refreshView();
            }
        });
        // The initial selection and sortField are set together, so the combo and the field agree
        // before any search runs.
        comboSortBy.select(0);
        sortField = null;
        
        /* ----- sort order toolbar ----------------------------------------------------------------------------------------- */
        
        // create sort order buttons
        ToolBar toolBarSortOrder = new ToolBar(searchBar, SWT.FLAT);
        toolBarSortOrder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
        
        // Switches between ascending and descending and reruns the search; setSortOrder sets the
        // icon.
        tbitSortOrder = new ToolItem(toolBarSortOrder, SWT.PUSH);
        tbitSortOrder.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                // Toggles 1 to -1, and any other value to 1.
                if (sortOrder == 1)
                    setSortOrder(-1);
                else
                    setSortOrder(1);
                
                refreshView();
            }
        });
        // Gives the toggle its first ascending icon and tooltip. The call that follows creates the
        // initial criteria editor.
        setSortOrder(1);
        
        /* ----- independent initialization --------------------------------------------------------------------------------- */
        
        searchTypeChanged();
    }
    
    /**
     * Saves the current editor's text in the slot for the given type. It must run while that
     * editor still exists, before searchTypeChanged disposes it. FILE_NAME falls to the default
     * slot, prevCriteriaName.
     */
    private void storeCriteria(SearchType searchType)
    {
        switch (searchType)
        {
            case ID: prevCriteriaId = this.criteriaEditor.getText().getText(); break;
            case MD5: prevCriteriaMD5 = this.criteriaEditor.getText().getText(); break;
            case UPLOADED_AFTER:
            case UPLOADED_BEFORE: prevCriteriaDate = this.criteriaEditor.getText().getText(); break;
            case SMALLER:
            case LARGER: prevCriteriaSize = this.criteriaEditor.getText().getText(); break;
            case TYPE: prevCriteriaType = this.criteriaEditor.getText().getText(); break;
            default: prevCriteriaName = this.criteriaEditor.getText().getText(); break;
        }
    }
    
    /**
     * Replaces the criteria editor with one suited to the current search type, prefilled with the
     * text remembered for that type. ID, date and size searches get typed editors from the cell
     * editor provider; name, type and MD5 searches get plain text editors.
     */
    private void searchTypeChanged()
    {
        // There is no editor on the first call; later calls remove the old one, so the container
        // holds only one child.
        if (this.criteriaEditor != null)
            this.criteriaEditor.dispose();
        
        CellEditorProvider cellEditorProvider = this.uiActionHandler.getCellEditorProvider();
        
        switch (this.searchType)
        {
            case ID:
                this.criteriaEditor = cellEditorProvider.createStandaloneEditor(FieldType.OBJECT_ID, criteriaContainer);
                this.criteriaEditor.getText().setText(this.prevCriteriaId);
                break;
            case MD5:
                this.criteriaEditor = cellEditorProvider.createStandaloneTextEditor(criteriaContainer);
                this.criteriaEditor.getText().setText(this.prevCriteriaMD5);
                break;
            case UPLOADED_AFTER:
            // Both date searches share one editor kind and one remembered text; refreshView
            // decides the direction later.
            case UPLOADED_BEFORE:
                this.criteriaEditor = cellEditorProvider.createStandaloneEditor(FieldType.DATE, criteriaContainer);
                this.criteriaEditor.getText().setText(this.prevCriteriaDate);
                break;
            case SMALLER:
            // Smaller and larger differ only in the flag refreshView passes to the controller.
            case LARGER:
                this.criteriaEditor = cellEditorProvider.createStandaloneEditor(FieldType.NUMBER_LONG, criteriaContainer);
                this.criteriaEditor.getText().setText(this.prevCriteriaSize);
                break;
            case TYPE:
                this.criteriaEditor = cellEditorProvider.createStandaloneTextEditor(criteriaContainer);
                this.criteriaEditor.getText().setText(this.prevCriteriaType);
                break;
            default:
                this.criteriaEditor = cellEditorProvider.createStandaloneTextEditor(criteriaContainer);
                this.criteriaEditor.getText().setText(this.prevCriteriaName);
                break;
        }
        
        // Listeners have to be attached to each new editor's text widget. Enter in the criterion
        // runs the search.
        this.criteriaEditor.getText().addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
                {
                    refreshView();
                }
            }
        });
        // Focusing the criterion also activates this tab.
        this.criteriaEditor.getText().addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                gotOverallFocus();
            }
        });
        
        this.criteriaEditor.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        this.criteriaEditor.ignoreLostFocus(true);
        
        // Lays out with changed and all set to true, so the newly created editor gets a size. A
        // new SWT child has zero size until a layout pass runs.
        this.criteriaContainer.layout(true, true);
    }
    
    /**
     * Stores the order and updates the toggle button. Only 1 and -1 change the icon and tooltip;
     * other values are stored, but the button keeps showing the previous state. It does not rerun
     * the search.
     */
    protected void setSortOrder(int order)
    {
        this.sortOrder = order;
        
        if (this.sortOrder == 1)
        {
            tbitSortOrder.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/sort_ascending.png"));
            tbitSortOrder.setToolTipText("Current order: ascending");
        }
        else
        if (this.sortOrder == -1)
        {
            tbitSortOrder.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/sort_descending.png"));
            tbitSortOrder.setToolTipText("Current order: descending");
        }
    }
    
    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Toolbar                                                                                                                     */
    /* --------------------------------------------------------------------------------------------------------------------------- */
    
    protected void createToolBar(Composite owner)
    {
        // Nine columns: back navigation, Skip label and field, forward navigation, Limit label and
        // field, separator, file actions and settings.
        Composite toolBar = new Composite(owner, SWT.NONE);
        toolBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(9).equalWidth(false).spacing(5, 0).margins(0, 0).extendedMargins(0, 5, 5, 5).create());
        toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        
        /* ----- navigate buttons ------------------------------------------------------------------------------------------- */
        
        ToolBar toolBarNavLeft = new ToolBar(toolBar, SWT.FLAT);
        toolBarNavLeft.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
        
        ToolItem tbitFirstPage = new ToolItem(toolBarNavLeft, SWT.PUSH);
        tbitFirstPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/rewind_tz.png"));
        tbitFirstPage.setToolTipText("Show first page of files");
        tbitFirstPage.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                // First page simply means skip 0.
                txtSkip.setText("0");
                refreshView();
            }
        });
        
        ToolItem tbitPrevPage = new ToolItem(toolBarNavLeft, SWT.PUSH);
        tbitPrevPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_left_tz.png"));
        tbitPrevPage.setToolTipText("Show previous page of files");
        tbitPrevPage.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                // Both fields are validated, with the last accepted values as fallbacks, before
                // the arithmetic.
                int from = Validator.checkIntegerInput(txtSkip, lastSkip);
                int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
                
                // Steps back one page and clamps at 0. For example, skip 150 with limit 100 gives
                // 50, and skip 50 gives -50, which is clamped to 0.
                from -= limit;
                if (from < 0)
                    from = 0;
                
                txtSkip.setText(String.valueOf(from));
                refreshView();
            }
        });
        
        Label lblSkip = new Label(toolBar, SWT.NONE);
        lblSkip.setText("Skip");
        lblSkip.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
        lblSkip.setToolTipText("Skip this number of files");
        
        this.txtSkip = new Text(toolBar, SWT.BORDER);
        this.txtSkip.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(50, SWT.DEFAULT).create());
        this.txtSkip.setToolTipText("Skip this number of files");
        this.txtSkip.setText("0");
        // Leaving the field validates it, with lastSkip as the fallback value.
        this.txtSkip.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                Validator.checkIntegerInput(txtSkip, lastSkip);
            }
            
            @Override
            public void focusGained(FocusEvent e)
            {
                gotOverallFocus();
            }
        });
        // Enter validates the offset and runs the search from it.
        this.txtSkip.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    Validator.checkIntegerInput(txtSkip, lastSkip);
                    refreshView();
                }
            }
        });
        this.txtSkip.addVerifyListener(new NumberVerifier());
        
        ToolBar toolBarNavRight = new ToolBar(toolBar, SWT.FLAT);
        toolBarNavRight.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());
        
        ToolItem tbitNextPage = new ToolItem(toolBarNavRight, SWT.PUSH);
        tbitNextPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/arrow_right_tz.png"));
        tbitNextPage.setToolTipText("Show next page of files");
        tbitNextPage.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                int from = Validator.checkIntegerInput(txtSkip, lastSkip);
                int limit = Validator.checkIntegerInput(txtLimit, lastLimit);
                
                // Steps forward one page. If the sum overflows int it turns negative and is
                // replaced by Integer.MAX_VALUE - limit: skip 2147483600 plus limit 100 wraps
                // negative and becomes 2147483547.
                from += limit;
                if (from < 0)
                    from = Integer.MAX_VALUE - limit;
                
                txtSkip.setText(String.valueOf(from));
                refreshView();
            }
        });
        
        ToolItem tbitLastPage = new ToolItem(toolBarNavRight, SWT.PUSH);
        tbitLastPage.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/ff_tz.png"));
        tbitLastPage.setToolTipText("Show last page of files");
        tbitLastPage.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                // Passes -1 as skip straight to the search, bypassing the skip field; showResult
                // later writes the result's from value back into that field.
                refreshView(-1);
            }
        });
        
        Label lblLimit = new Label(toolBar, SWT.NONE);
        lblLimit.setText("Limit");
        lblLimit.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
        lblLimit.setToolTipText("Number of files to display");
        
        // Starts at 100, matching the initial lastLimit.
        this.txtLimit = new Text(toolBar, SWT.BORDER);
        this.txtLimit.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).hint(40, SWT.DEFAULT).create());
        this.txtLimit.setToolTipText("Number of files to display");
        this.txtLimit.setText("100");
        this.txtLimit.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
            }

            @Override
            public void focusGained(FocusEvent e)
            {
                gotOverallFocus();
            }
        });
        this.txtLimit.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    Validator.checkIntegerInput(txtLimit, lastLimit, 1000);
                    refreshView();
                }
            }
        });
        this.txtLimit.addVerifyListener(new NumberVerifier());
        
        /* ----- separator -------------------------------------------------------------------------------------------------- */

        Label lblSep = new Label(toolBar, SWT.SEPARATOR | SWT.VERTICAL);
        lblSep.setLayoutData(DpiGridDataFactory.fillDefaults().hint(8, 16).align(SWT.CENTER, SWT.CENTER).grab(false, false).create());
        
        /* ----- file action buttons ---------------------------------------------------------------------------------------- */

        ToolBar toolBarFileActions = new ToolBar(toolBar, SWT.FLAT);
        // Only this toolbar grabs horizontal space, which pushes the settings toolbar to the right
        // edge.
        toolBarFileActions.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        
        // The file action buttons only call the action methods, which do their own busy and
        // selection checks.
        ToolItem tbitAddFiles = new ToolItem(toolBarFileActions, SWT.PUSH);
        tbitAddFiles.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));
        tbitAddFiles.setToolTipText("Add files (" + SwtUtils.getShortCutString(SWT.MOD1 + 'O') + ")");
        tbitAddFiles.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                addFiles();
            }
        });
        
        ToolItem tbitDeleteFiles = new ToolItem(toolBarFileActions, SWT.PUSH);
        tbitDeleteFiles.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
        tbitDeleteFiles.setToolTipText("Delete files (" + SwtUtils.getShortCutString(SWT.DEL) + ")");
        tbitDeleteFiles.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                removeFiles();
            }
        });
        
        ToolItem tbitSaveFiles = new ToolItem(toolBarFileActions, SWT.PUSH);
        tbitSaveFiles.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/disk.png"));
        tbitSaveFiles.setToolTipText("Save to disk (" + SwtUtils.getShortCutString(SWT.MOD1 + 'S') + ")");
        tbitSaveFiles.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                writeOutFiles();
            }
        });
                
        ToolItem tbitViewFile = new ToolItem(toolBarFileActions, SWT.PUSH);
        tbitViewFile.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/magnifier.png"));
        tbitViewFile.setToolTipText("View file (" + SwtUtils.getShortCutString(SWT.F3) + ")");
        tbitViewFile.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                viewFile();
            }
        });
        
        ToolItem tbitEditMeta = new ToolItem(toolBarFileActions, SWT.PUSH);
        tbitEditMeta.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
        tbitEditMeta.setToolTipText("Edit meta data (" + SwtUtils.getShortCutString(ACCELERATOR_EDIT_META_DATA) + ")");
        tbitEditMeta.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                editMetaData();
            }
        });
        
        /* ----- settings dropdown ------------------------------------------------------------------------------------------ */
        
        Menu settingsMenu = new Menu(getShell(), SWT.POP_UP);
        // Rebuilt each time it opens, so the check marks reflect the settings stored at that
        // moment.
        settingsMenu.addMenuListener(new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent e)
            {
                MenuItem[] items = settingsMenu.getItems();
                for (MenuItem item: items)
                    item.dispose();

                // Checked when the stored path answer is the Add with path index. Unchecking
                // stores the Add without path index rather than removing the setting.
                final MenuItem miAbsPath = new MenuItem(settingsMenu, SWT.CHECK);
                miAbsPath.setText("&Add with absolute paths");
                // The stored value is the button index the add dialog uses.
                miAbsPath.setSelection(AppProperties.INSTANCE.getDontAskAgainSettings().get("gridfs_add_abs_path") == ADD_WITH_PATH_ID);
                miAbsPath.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        if (miAbsPath.getSelection())
                            AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_add_abs_path", ADD_WITH_PATH_ID);
                        else
                            AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_add_abs_path", ADD_NAME_ONLY_ID);
                    }
                });
                
                // Same scheme for the replace question: the stored index is either Replace
                // existing files or Add as new files.
                final MenuItem miReplace = new MenuItem(settingsMenu, SWT.CHECK);
                miReplace.setText("&Replace existing files with same name");
                miReplace.setSelection(AppProperties.INSTANCE.getDontAskAgainSettings().get("gridfs_replace") == REPLACE_FILES_ID);
                miReplace.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        if (miReplace.getSelection())
                            AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_replace", REPLACE_FILES_ID);
                        else
                            AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_replace", ADD_NEW_FILES_ID);
                    }
                });
                
                new MenuItem(settingsMenu, SWT.SEPARATOR);
                
                // Confirmation counts as on while no entry exists under gridfs_confirm_view.
                // Turning it off stores 0, the index viewFile treats as View file; turning it on
                // removes the entry.
                final MenuItem miConfirmView = new MenuItem(settingsMenu, SWT.CHECK);
                miConfirmView.setText("Confirm before &viewing a file");
                miConfirmView.setSelection(!AppProperties.INSTANCE.getDontAskAgainSettings().contains("gridfs_confirm_view"));
                miConfirmView.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        if (miConfirmView.getSelection())
                            AppProperties.INSTANCE.getDontAskAgainSettings().remove("gridfs_confirm_view");
                        else
                            AppProperties.INSTANCE.getDontAskAgainSettings().set("gridfs_confirm_view", 0);
                    }
                });
            }
        });
        
        ToolBar toolBarSettings = new ToolBar(toolBar, SWT.FLAT);
        toolBarSettings.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).grab(false, false).create());
        
        final ToolItem tbitSettings = new ToolItem(toolBarSettings, SWT.PUSH);
        tbitSettings.setImage(ImageSource.getImage("/t3/utils/fc/16x16/cog_with_bullet_arrow_down_edited.png"));
        tbitSettings.setToolTipText("Settings");
        tbitSettings.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                gotOverallFocus();
                
                // Opens the menu just below the settings button. The item bounds are relative to
                // its toolbar, so they are converted to display coordinates.
                Rectangle rect = tbitSettings.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height);
                pt = toolBarSettings.toDisplay(pt);
                settingsMenu.setLocation(pt.x, pt.y);
                settingsMenu.setVisible(true);
            }
        });
    }
    
    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Status bar                                                                                                                  */
    /* --------------------------------------------------------------------------------------------------------------------------- */
    
    protected Composite createBottomStatusBar()
    {
        // Four columns: cancel toolbar, progress bar, separator and status label; the first two
        // start hidden.
        this.bottomStatusBar = new Composite(this, SWT.BORDER);
        this.bottomStatusBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).create());
        this.bottomStatusBar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(4).equalWidth(false).spacing(5, 0).margins(0, 0).extendedMargins(3, 3, 2, 2).create());
        
        /* ----- cancel button ---------------------------------------------------------------------------------------------- */
        
        this.cancelBtn = new ToolBar(this.bottomStatusBar, SWT.FLAT);
        this.cancelBtn.setVisible(false);
        
        ToolItem itm = new ToolItem(this.cancelBtn, SWT.PUSH);
        itm.setImage(this.iconCancel16x16);
        itm.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // A click is ignored when the widget's data is the string exited. Otherwise
                // cancelOperation forwards the cancel request, but only while busy.
                if ("exited".equals(e.widget.getData()))
                    return;
                
                cancelOperation();
            }
        });
        
        /* ----- progress bar ----------------------------------------------------------------------------------------------- */
        
        this.progressBar = new ProgressBar(this.bottomStatusBar, SWT.HORIZONTAL);
        this.progressBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).hint(150, SWT.DEFAULT).span(1, 1).grab(false, false).create());
        this.progressBar.setVisible(false);
        // The range 0..100 lets the percentages from updateProgress be used directly as the
        // selection.
        this.progressBar.setMinimum(0);
        this.progressBar.setMaximum(100);
        
        /* ----- separator -------------------------------------------------------------------------------------------------- */
        
        Label lblSep = new Label(this.bottomStatusBar, SWT.SEPARATOR);
        lblSep.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).hint(SWT.DEFAULT, 16).span(1, 1).grab(false, false).create());
        
        /* ----- status text ------------------------------------------------------------------------------------------------ */

        this.lblStatus = new Label(this.bottomStatusBar, SWT.NONE);
        this.lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).create());
        
        return this.bottomStatusBar;
    }
    
    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Directory table                                                                                                             */
    /* --------------------------------------------------------------------------------------------------------------------------- */
    
    void createDirTable(Composite parent)
    {
        // Grabs both directions so the table takes all the remaining height of the tab.
        Composite dirTableContainer = new Composite(parent, SWT.NONE);
        dirTableContainer.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).extendedMargins(0, 0, 0, 0).create());
        dirTableContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        // MULTI allows several files to be removed, saved or copied at once; FULL_SELECTION
        // highlights whole rows.
        this.dirTable = new Table(dirTableContainer, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI); 
        this.dirTable.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
        // Columns are added in a fixed order: 0 Name, 1 Size, 2 Type, 3 Uploaded on, 4 MD5, 5 ID,
        // 6 Meta Data. copyValues and the Enter handling depend on these indices.
        this.dirTableViewer = new T3TableViewer(this.dirTable);

        // column: name
        TableViewerColumn vCol = new TableViewerColumn(this.dirTableViewer, SWT.NONE);
        final TableColumn colName = vCol.getColumn();
        colName.setText("Name");
        colName.setWidth(250);
        vCol.setLabelProvider(new ColumnLabelProvider() 
        {
            @Override
            public String getText(Object element)
            {
                // Rows that are not GridFsFile show empty text in every column.
                if (!(element instanceof GridFsFile))
                    return "";
                
                return ((GridFsFile) element).getName();
            }

            @Override
            public Image getImage(Object element)
            {
                return iconFile16x16;
            }
        });
        // A header click reorders only the loaded rows through setSortCol; it does not query the
        // database again.
        colName.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setSortCol(colName, GridFsField.NAME);
            }
        });
        // Name is column 0, which renameFile opens programmatically.
        this.fileNameCellEditor = new GridFsFileNameEditor(this, this.dirTableViewer, this.uiActionHandler.getCellEditorProvider());
        vCol.setEditingSupport(this.fileNameCellEditor);

        // column: size
        vCol = new TableViewerColumn(this.dirTableViewer, SWT.NONE);
        final TableColumn colSize = vCol.getColumn();
        colSize.setText("Size");
        colSize.setWidth(100);
        vCol.setLabelProvider(new ColumnLabelProvider() 
        {
            @Override
            public String getText(Object element)
            {
                if (!(element instanceof GridFsFile))
                    return "";

                // Size, upload date and id go through the value converter, so the cell text
                // matches what copyValues puts on the clipboard for those columns.
                return dbValueConverter.convertValueToString(((GridFsFile) element).getSize());
            }
        });
        colSize.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setSortCol(colSize, GridFsField.SIZE); 
            }
        });

        // column: MIME file type
        vCol = new TableViewerColumn(this.dirTableViewer, SWT.NONE);
        final TableColumn colType = vCol.getColumn();
        colType.setText("Type");
        colType.setWidth(100);
        vCol.setLabelProvider(new ColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                if (!(element instanceof GridFsFile))
                    return "";
                
                return ((GridFsFile) element).getType();
            }
        });
        colType.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setSortCol(colType, GridFsField.TYPE);
            }
        });
        // The type column is editable as well; its editor gets this tab and the cell editor
        // provider, like the name editor.
        GridFsFileTypeEditor fileTypeCellEditor = new GridFsFileTypeEditor(this, this.dirTableViewer, this.uiActionHandler.getCellEditorProvider());
        vCol.setEditingSupport(fileTypeCellEditor);
        
        // column: upload date / time
        vCol = new TableViewerColumn(this.dirTableViewer, SWT.NONE);
        final TableColumn colUploaded = vCol.getColumn();
        colUploaded.setText("Uploaded on");
        colUploaded.setWidth(150);
        vCol.setLabelProvider(new ColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                if (element == null || !(element instanceof GridFsFile))
                    return "";
                
                return dbValueConverter.convertValueToString(((GridFsFile) element).getUploadDate());
            }
        });
        colUploaded.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setSortCol(colUploaded, GridFsField.UPLOAD_DATE);
            }
        });
        
        // column: MD5
        vCol = new TableViewerColumn(this.dirTableViewer, SWT.NONE);
        final TableColumn colMD5 = vCol.getColumn();
        colMD5.setText("MD5");
        colMD5.setWidth(125);
        vCol.setLabelProvider(new ColumnLabelProvider() 
        {
            @Override
            public String getText(Object element)
            {
                if (element == null || !(element instanceof GridFsFile))
                    return "";

                return ((GridFsFile) element).getMD5();
            }
        });
        colMD5.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setSortCol(colMD5, GridFsField.MD5);
            }
        });

        // column: object id
        vCol = new TableViewerColumn(this.dirTableViewer, SWT.NONE);
        final TableColumn colID = vCol.getColumn();
        colID.setText("ID");
        colID.setWidth(125);
        vCol.setLabelProvider(new ColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                if (element == null || !(element instanceof GridFsFile))
                    return "";

                return dbValueConverter.convertValueToString(((GridFsFile) element).getId());
            }
        });
        colID.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setSortCol(colID, GridFsField.ID);
            }
        });
        
        // column: meta data information
        vCol = new TableViewerColumn(this.dirTableViewer, SWT.NONE);
        // Shows metadata as one JSON text, or the file's metadata error when it reports illegal
        // metadata. The cell and the tooltip use different serializers.
        final TableColumn colMetaData = vCol.getColumn();
        colMetaData.setText("Meta Data");
        colMetaData.setWidth(300);
        vCol.setLabelProvider(new ColumnLabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                if (!(element instanceof GridFsFile))
                    return "";

                GridFsFile file = (GridFsFile) element;
                // The cell shows the error escaped; the tooltip below shows it unescaped.
                if (file.hasIllegalMetadata())
                    return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(file.getMetadataError());

                // Missing metadata gives an empty cell; otherwise the document is written in the
                // mongoexport JSON format.
                if (file.getMetaData() == null)
                    return "";
                else
                    return dbValueConverter.getSerializer(ExportFormat.JSON_MONGOEXPORT).serialize(file.getMetaData()).text;
            }
            
            // The tooltip appears 5 pixels right of and below the pointer.
            @Override
            public Point getToolTipShift(Object object)
            {
                return new Point(5, 5);
            }

            // Returns null for rows that are not files and for files without metadata, and JFace
            // then shows no tooltip.
            @Override
            public String getToolTipText(Object element)
            {
                if (!(element instanceof GridFsFile))
                    return null;
                
                GridFsFile file = (GridFsFile) element;
                if (file.hasIllegalMetadata())
                    return file.getMetadataError();
                
                if (file.getMetaData() == null)
                    return null;
                else
                    return dbValueConverter.getJsonSerializer().serialize(file.getMetaData(), SerializationOption.NONE).text;
            }
        });
        
        // enable cell tooltips
        ColumnViewerToolTipSupport.enableFor(this.dirTableViewer, ToolTip.RECREATE);
        
        // ArrayContentProvider turns the result's file collection into table rows.
        this.dirTableViewer.setContentProvider(new ArrayContentProvider());
        // setSortCol configures this comparator when a column header is clicked.
        this.colComparator = new GridFsViewerComparator(this.dbValueConverter);
        this.dirTableViewer.setComparator(this.colComparator);
        
        this.dirTable.setLinesVisible(true);
        this.dirTable.setHeaderVisible(true);
        
        /* ----- event handling --------------------------------------------------------------------------------------------- */
        
        this.dirTable.addMouseListener(new MouseAdapter()
        {
            // A double-click views the file, with the same checks as F3.
            @Override
            public void mouseDoubleClick(MouseEvent e)
            {
                viewFile();
            }
        });
        
        // Selection changes update the status label; showStatus leaves it alone while an operation
        // runs.
        this.dirTable.addSelectionListener(new SelectionAdapter() 
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                showSelectedFileStatus();
            }
        });
        
        // Each handled shortcut clears doit, so the table does not also process the key. Keys not
        // matched here fall through to processCommonKeyShortcuts, except Enter.
        this.dirTable.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.keyCode ==  SWT.F3)
                {
                    e.doit = false;
                    viewFile();
                }
                else
                if (e.keyCode ==  SWT.F2)
                {
                    e.doit = false;
                    renameFile();
                }
                else
                if (e.keyCode ==  SWT.DEL)
                {
                    e.doit = false;
                    removeFiles();
                }
                else
                if (e.keyCode == 'c' && (e.stateMask & SWT.MOD1) > 0)
                {
                    // The modifier is tested with a bit mask, so MOD1+C still counts when other
                    // modifiers are held too.
                    e.doit = false;
                    copyValues();
                }
                else
                if (SwtUtils.isAccelerator(e, ACCELERATOR_EDIT_META_DATA))
                {
                    e.doit = false;
                    editMetaData();
                }
                else
                if (e.keyCode == 'o' && (e.stateMask & SWT.MOD1) > 0)
                {
                    e.doit = false;
                    addFiles();
                }
                else
                if (e.keyCode == 's' && (e.stateMask & SWT.MOD1) > 0)
                {
                    e.doit = false;
                    writeOutFiles();
                }
                else
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
                {
                    // Enter on the Meta Data column (index 6) with exactly one row opens the
                    // metadata dialog. On other columns Enter is not consumed here.
                    if (getSelectedColumnIndex() == 6 && ArrayHelpers.hasOneElement(dirTable.getSelection()))
                    {
                        e.doit = false;
                        editMetaData();
                    }
                }
                else
                    processCommonKeyShortcuts(e);
            }
        });
        
        // Rows can be dragged out as text, but the payload is only a marker string, not file data.
        int operations = DND.DROP_MOVE;
        Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
        this.dirTableViewer.addDragSupport(operations, transferTypes, new DragSourceAdapter()
        {
            @Override
            public void dragSetData(DragSourceEvent event)
            {
                if (TextTransfer.getInstance().isSupportedType(event.dataType))
                    event.data = "GridFsViewTab_drag_source";
            }
        });
        
        // add the drop listener
        operations = DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE;
        // Files dropped from the operating system's file lists are uploaded the same way as files
        // picked in addFiles.
        DropTarget dropTarget = new DropTarget(this.dirTable, operations);
        final FileTransfer fileTransfer = FileTransfer.getInstance();
        Transfer[] types = new Transfer[]{fileTransfer};
        dropTarget.setTransfer(types);
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void drop(DropTargetEvent event) {
                // Only file lists are handled; other drop data is ignored.
                if (fileTransfer.isSupportedType(event.currentDataType)) {
                    // check data object
                    if (!(event.data instanceof String[]))
                        return;

                    // determine affected files
                    String[] fileNames = (String[]) event.data;
                    ArrayList<File> inFiles = new ArrayList<File>();
                    for (String fileName : fileNames) {
                        // Empty names are skipped. A single folder among the dropped entries
                        // cancels the whole drop after a message, so no file is uploaded.
                        if (fileName == null || fileName.isEmpty())
                            continue;

                        File file = new File(fileName);
                        if (file.isDirectory()) {
                            MessageDialog.openInformation(GridFsViewTab.this.getShell(), "Folder drag&drop",
                                    "Uploading folders isn't currently supported yet.\n" +
                                            "Please drop us a line of feedback to up-vote this feature request.");
                            return;
                        }

                        inFiles.add(file);
                    }

                    // evaluate user options
                    if (inFiles.size() > 0) {
                        // Busy is checked only after the names are collected. The add options are
                        // asked before anything reaches the controller, and cancelling them drops
                        // the files.
                        if (isBusy) {
                            MessageDialog.openInformation(GridFsViewTab.this.getShell(), "Busy", "Previous operation still running!");
                            return;
                        }
                        Pair<Integer, Integer> addOptions = getAddOptions();
                        if (addOptions == null)
                            return;
                        // Same controller call and flag conversion as addFiles: button index 1 on
                        // either question turns that flag on.
                        uiActionHandler.addFiles(connection, database, bucket, GridFsViewTab.this, inFiles,
                                addOptions.getFirst() == ADD_WITH_PATH_ID, addOptions.getSecond() == REPLACE_FILES_ID);

                        // Adding can be cancelled from the status bar.
                        showOperationStatus("Adding files", true);
                    }
                }
            }
        });

        /* Configure focusing of table cells and when cell editors get activated
         * (only with a single selected row). */
        TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(this.dirTableViewer, new T3FocusCellOwnerDrawHighlighter(this.dirTableViewer));
        // Cell editors open only with exactly one row selected: through Enter on an editable cell,
        // or through editElement, which F2 and Rename File call in renameFile.
        ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(this.dirTableViewer)
        {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event)
            {
                boolean singleSelect = ((IStructuredSelection) dirTableViewer.getSelection()).size() == 1;
                boolean keyActivation = event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR;

                return singleSelect && (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC || keyActivation);
            }
        };

        // getSelectedColumnIndex reads the focus cell through the editor created next, which
        // relies on this manager.
        this.dirTableViewer.setFocusCellManager(focusCellManager);
        // TABBING_VERTICAL moves editing between rows with Tab; KEYBOARD_ACTIVATION lets the
        // strategy above receive key events.
        TableViewerEditor.create(this.dirTableViewer, focusCellManager, activationSupport, ColumnViewerEditor.TABBING_VERTICAL |
                ColumnViewerEditor.KEYBOARD_ACTIVATION);
        
        /* ----- context menu ----------------------------------------------------------------------------------------------- */
        
        final Menu popup = new Menu(this.dirTable);
        // Items are disposed and rebuilt on each opening, so they match the selection at that
        // moment.
        popup.addMenuListener(new MenuAdapter()
        {
            @Override
            public void menuShown(MenuEvent e)
            {
                // remove menu items
                MenuItem[] items = popup.getItems();
                for (int i=0; i<items.length; i++)
                    items[i].dispose();
                
                fillPopupMenu(popup);
            }
        });
        this.dirTable.setMenu(popup);
    }
    
    /**
     * Sets the comparator's field, shows the comparator's direction in the header arrow, and
     * re-sorts the loaded rows. The direction is read back from the comparator instead of being
     * set here.
     */
    private void setSortCol(TableColumn col, GridFsField sortField)
    {
        this.colComparator.setSortField(sortField);
        this.dirTable.setSortColumn(col);
        this.dirTable.setSortDirection(this.colComparator.getDirection());
        this.dirTableViewer.refresh();
    }
    
    /**
     * MOD1+F selects the criterion text and moves focus to it, provided the editor exists.
     */
    protected void processCommonKeyShortcuts(KeyEvent e)
    {
        if (e.keyCode == 'f' && (e.stateMask & SWT.MOD1) > 0)
        {
            e.doit = false;
            if (this.criteriaEditor != null)
            {
                this.criteriaEditor.getText().selectAll();
                this.criteriaEditor.getText().setFocus();
            }
        }
    }

    /**
     * Add always applies; remove and save apply with any selection; rename applies with exactly
     * one row. View and edit metadata apply only when that one row holds a GridFsFile.
     */
    public MenuItemStates determineMenuOptions()
    {
        MenuItemStates states = new MenuItemStates();
        
        TableItem[] sel = dirTable.getSelection();
        if (sel != null && sel.length > 0)
        {
            states.mnExportFiles = true;
            states.mnRemoveFiles = true;
        }
        
        // multiple item options
        states.mnAddFiles = true;

        // single item options
        if (sel != null && sel.length == 1)
        {
            states.mnRenameFile = true;
            states.mnEditMetaData = sel[0].getData() instanceof GridFsFile;
            if (sel[0].getData() instanceof GridFsFile)
                states.mnOpenFile = true;
        }
        
        return states;
    }
    
    /**
     * Adds entries in a fixed order driven by determineMenuOptions, then always appends Refresh
     * View, a separator and Copy.
     */
    public void fillPopupMenu(Menu menu)
    {
        MenuItemStates states = determineMenuOptions();
        
        boolean sep = false;
        
        if (states.mnAddFiles)
        {
            sep = true;
            MenuItem item = new AccMenuItem(menu, SWT.NONE);
            item.setText("Add Files...");
            item.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    addFiles();
                }
            });
        }
        
        if (states.mnRemoveFiles)
        {
            sep = true;
            MenuItem item = new AccMenuItem(menu, SWT.NONE);
            item.setText("Remove File(s)");
            item.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
            item.setAccelerator(SWT.DEL);
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    removeFiles();
                }
            });
        }
        
        if (states.mnExportFiles)
        {
            sep = true;
            MenuItem item = new AccMenuItem(menu, SWT.NONE);
            item.setText("Save To Disk ...");
            item.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/disk.png"));
            item.setAccelerator(SWT.MOD1 + 'S');
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    writeOutFiles();
                }
            });
        }
        
        if (states.mnRenameFile)
        {
            sep = true;
            MenuItem item = new AccMenuItem(menu, SWT.NONE);
            item.setText("Rename File...");
            item.setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
            item.setAccelerator(SWT.F2);
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    renameFile();
                }
            });
        }
        
        if (states.mnOpenFile)
        {
            sep = true;
            MenuItem item = new AccMenuItem(menu, SWT.NONE);
            item.setText("View File");
            item.setImage(ImageSource.getImage("/t3/utils/fc/gridfs/16x16/magnifier.png"));
            item.setAccelerator(SWT.F3);
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    viewFile();
                }
            });
        }
        
        if (states.mnEditMetaData)
        {
            sep = true;
            MenuItem item = new AccMenuItem(menu, SWT.NONE);
            item.setText("Edit Meta Data...");
            item.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
            item.setAccelerator(ACCELERATOR_EDIT_META_DATA);
            item.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    editMetaData();
                }
            });
        }

        // Add Files is always offered, so sep is true here and exactly one separator precedes
        // Refresh View.
        if (sep)
        {
            sep = false;
            new MenuItem(menu, SWT.SEPARATOR);
        }
        
        if (sep)
            new MenuItem(menu, SWT.SEPARATOR);
        
        MenuItem item = new AccMenuItem(menu, SWT.NONE);
        item.setText("Refresh View");
        item.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
        item.setAccelerator(SWT.MOD1 + 'R');
        item.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                refreshView();
            }
        });
        
        new MenuItem(menu, SWT.SEPARATOR);

        // Copy is offered even without a selection; copyValues then returns without touching the
        // clipboard.
        item = new AccMenuItem(menu, SWT.NONE);
        item.setText("Copy");
        item.setAccelerator(SWT.MOD1 + 'C');
        item.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy.png"));
        item.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                copyValues();
            }
        });
    }
    
    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Actions                                                                                                                     */
    /* --------------------------------------------------------------------------------------------------------------------------- */
    
    public void renameFile()
    {
        // Opens the name cell editor on column 0 for the single selected file. The activation
        // strategy accepts this because it is a programmatic activation with one row selected.
        TableItem[] selItems = dirTable.getSelection();
        if (selItems == null || selItems.length != 1)
            return;
        
        if (selItems[0].getData() instanceof GridFsFile)
            this.dirTableViewer.editElement(selItems[0].getData(), 0);
    }
    
    /**
     * Opens the JSON metadata dialog for the single selected file and sends the edited text to the
     * controller. The dialog reopens until the text parses, keeping the edit and placing the
     * cursor at the parse error.
     */
    public void editMetaData()
    {
        if (this.isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        
        TableItem[] selItems = dirTable.getSelection();
        if (selItems == null || selItems.length != 1)
            return;
        
        if (!(selItems[0].getData() instanceof GridFsFile))
            return;
        
        GridFsFile file = (GridFsFile) selItems[0].getData();
        Document metaDataDoc = file.getMetaData();
        String json;

	    // A file without metadata starts from an empty object.
	    if (metaDataDoc == null) {
	        json = "{ }";
        } else {
	        json = this.dbValueConverter.getJsonSerializer().serialize(file.getMetaData(), SerializationOption.NONE).text;
        }

        // Cursor range for the next dialog: 0 on the first opening, then the position of the last
        // parse error.
        int cursorStart = 0;
        int cursorEnd = 0;
        while (true) {
            // The dialog also gets a check that treats a text as valid when validateJson returns
            // non-null.
            JsonDocEditorDialog editor = new GridFsMetaDataEditor(getShell(),
                    j -> uiActionHandler.validateJson(j) != null, cursorStart, cursorEnd);
            editor.setTitle(file.getName()+" - Meta Data");
            editor.setOkTitle("Update");
            editor.setContent(json);
            int res = editor.open();
            if (res == IDialogConstants.OK_ID) {
                // The content is kept before validating, so a reopened dialog shows the user's
                // edit rather than the original.
                json = editor.getContent();
                try {
                    uiActionHandler.validateJson(json);
                    break; // LOOP EXIT
                } catch (JsonParseException e) {
                    MessageDialog.openInformation(getShell(),
                            "JSON Parse Error",
                            e.getMessage() + " at line " + e.getErrRow() + ", col " + e.getErrCol());
                    // For example, a parse error at offset 42 reopens the dialog with the cursor
                    // range 42..42, right at the error.
                    cursorStart = cursorEnd = e.getErrPos();
                }

            } else if (res == 3) {
                // Button id 3 leaves the loop with json set to null, so updateMetaData receives
                // null instead of text.
                json = null;
                break; // LOOP EXIT
            } else {
                // Cancel, or closing the dialog, ends without any request.
                return; // ABORT and closing the dialog
            }
        }

        // Status is shown only when the controller accepted the request; the update cannot be
        // cancelled from the status bar.
        if (this.uiActionHandler.updateMetaData(this.connection, this.database, this.bucket, this, file, json))
            showOperationStatus("Update meta data...", false);
    }
    
    public void setDatabase(String database)
    {
        this.database = database;
    }
    
    /**
     * The bucket name serves as the collection name for this view.
     */
    @Override
    public String getCollection()
    {
        return this.bucket;
    }
    
    public void setBucket(String bucket)
    {
        this.bucket = bucket;
    }
    
    /**
     * Asks for a target directory and hands the selected files to the controller. One selected
     * file with an empty or missing name aborts the whole save before the controller is called.
     */
    public void writeOutFiles()
    {
        if (this.isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        
        TableItem[] sel = dirTable.getSelection();
        if (sel == null || sel.length == 0)
            return;
        
        DirectoryDialog dlg = new DirectoryDialog(getShell(), SWT.NONE);
        dlg.setText("Save To Disk");
        dlg.setMessage("Select the target directory");
        
        String dir = dlg.open();
        if (dir == null)
            return;
        
        // Rows that are not GridFsFile are skipped.
        ArrayList<GridFsFile> files = new ArrayList<GridFsFile>();
        for (TableItem item: sel)
        {
            Object data = item.getData();
            if (data instanceof GridFsFile)
            {
                GridFsFile file = (GridFsFile) data;
                
                if (Strings.isNullOrEmpty(file.getName()))
                {
                    MessageDialog.openInformation(getShell(), "Save To Disk", "A file in your selection does not have a file name.\n\n" +
                        "Please rename it first.");
                    return;
                }
                
                files.add(file);
            }
        }
        
        this.uiActionHandler.writeOutFiles(this.connection, this.database, this.bucket, this, files, dir);
    }
    
    public void removeFiles()
    {
        if (this.isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        
        TableItem[] sel = dirTable.getSelection();
        if (sel == null || sel.length == 0)
            return;
        
        // Index 0 is Remove files; Cancel or closing the dialog gives another value and aborts.
        int res = MessageDialogs.openDialog(getShell(), "Remove files", "Remove selected file(s) ?", MessageDialog.QUESTION,
            "&Remove files", "&Cancel", false);
        if (res != 0)
            return;
        
        ArrayList<GridFsFile> files = new ArrayList<GridFsFile>();
        for (TableItem item: sel)
        {
            Object data = item.getData();
            if (data instanceof GridFsFile)
                files.add((GridFsFile) data);
        }
        
        // Removal can be cancelled from the status bar.
        this.uiActionHandler.removeFiles(this.connection, this.database, this.bucket, this, files);
        showOperationStatus("Removing files", true);
    }

    /**
     * Get the add options for adding new files
     * @return (pathOptionId, replaceOptionId), null if the operation is aborted
     */
    private Pair<Integer, Integer> getAddOptions() {
        // The first question decides path handling; the second decides whether same-named files
        // are replaced. Both are don't-ask-again dialogs keyed by the settings the settings menu
        // edits.
        int pathButtonId = MessageDialogs.openDontAskAgainDialog(getShell(), "Add Files",
                "Add file(s) with absolute paths?",
                MessageDialog.QUESTION, "gridfs_add_abs_path",
                "Add without path", "Add with path",
                IDialogConstants.CANCEL_LABEL, true,
                2);
        // Any answer other than the first two buttons, such as Cancel, aborts the add.
        if (pathButtonId != ADD_NAME_ONLY_ID && pathButtonId != ADD_WITH_PATH_ID) return null;

        int replaceButtonId = MessageDialogs.openDontAskAgainDialog(getShell(), "Add Files",
                "MongoDB allows you to store multiple files of the same name.\n\n" +
                        "Do you want to replace existing files with the same name?",
                MessageDialog.QUESTION, "gridfs_replace",
                "Add as new files", "Replace existing files",
                IDialogConstants.CANCEL_LABEL, true,
                2);
        if (replaceButtonId != ADD_NEW_FILES_ID && replaceButtonId != REPLACE_FILES_ID) return null;

        // Pair of button indices; callers compare them with ADD_WITH_PATH_ID and REPLACE_FILES_ID.
        return new Pair<>(pathButtonId, replaceButtonId);
    }
    
    /**
     * Lets the user pick one or more files, asks the add options, then starts the upload. Any
     * exception from the dialogs or the controller call is caught, shown as a generic error and
     * logged.
     */
    public void addFiles()
    {
        if (this.isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        try
        {
            FileDialog dlg = new FileDialog(this.getShell(), SWT.OPEN | SWT.MULTI);
            dlg.setOverwrite(true);
            dlg.setText("Add Files");
            dlg.setFilterExtensions(new String[] { "*.*" });
            dlg.setFilterNames(new String[] { "All files" });
            // Starts in the folder of the previous add. The field is static, so all tabs share it;
            // it stays null until the first confirmed add.
            dlg.setFilterPath(mostRecentPath);
            if (dlg.open() == null)
                return;
            
            Pair<Integer, Integer> addOptions = getAddOptions();
            if (addOptions == null)
                return;
            
            // Remembered only after the options were confirmed, so a cancelled add leaves the
            // folder unchanged.
            mostRecentPath = dlg.getFilterPath();
            String[] fileNames = dlg.getFileNames();
            
            ArrayList<File> inFiles = new ArrayList<File>();
            for (String fileName: fileNames)
            {
                // SWT's getFileNames returns bare names, so each one is joined with the chosen
                // folder.
                File in = new File(mostRecentPath, fileName);
                inFiles.add(in);
            }
            
            uiActionHandler.addFiles(this.connection, this.database, this.bucket, this, inFiles,
                    addOptions.getFirst() == ADD_WITH_PATH_ID,
                    addOptions.getSecond() == REPLACE_FILES_ID);
            showOperationStatus("Adding files", true);
        }
        catch (Throwable t)
        {
            MessageDialog.openError(this.getShell(), "Execution Error", "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }
    
    /**
     * Opens the single selected file with the default viewer through the controller, after an
     * optional confirmation.
     */
    public void viewFile()
    {
        if (this.isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        
        TableItem[] sel = this.dirTable.getSelection();
        if (sel == null || sel.length != 1)
            return;
        
        if (!(sel[0].getData() instanceof GridFsFile))
            return;
        
        GridFsFile file = (GridFsFile) sel[0].getData();
        
        // Button 0 is View file. The settings menu can set or remove an answer stored under
        // gridfs_confirm_view.
        int buttonId = MessageDialogs.openDontAskAgainDialog(getShell(), "View File",
            file.getName() + "\n\nOpen with default viewer?", MessageDialog.QUESTION, "gridfs_confirm_view",
            "View file", IDialogConstants.CANCEL_LABEL, true, 1);
        if (buttonId != 0)
            return;
        
        this.uiActionHandler.openFile(this.connection, this.database, this.bucket, this, file);
        // Opening a file cannot be cancelled from the status bar.
        showOperationStatus("Opening file", false);
    }
    
    /**
     * Leaves the status alone while busy, so selection changes do not overwrite the operation
     * message from showOperationStatus.
     */
    private void showStatus(String statusMsg)
    {
        if (this.isBusy)
            return;
        
        this.lblStatus.setText(statusMsg);
        this.bottomStatusBar.layout(true, true);
    }
    
    private void showSelectedFileStatus()
    {
        TableItem[] selItems = dirTable.getSelection();
        if (selItems == null || selItems.length == 0)
            return;
        
        // For example, three selected rows show "3 file(s) selected", while a single non-file row
        // shows nothing.
        if (selItems.length == 1)
        {
            if (selItems[0].getData() instanceof GridFsFile)
            {
                GridFsFile file = (GridFsFile) selItems[0].getData();
                showStatus(file.getName());
            }
        }
        else
        {
            showStatus(String.format("%d file(s) selected", selItems.length));
        }
    }
    
    /**
     * Copies the focused column's values for all selected rows as newline-separated text. For
     * example, rows a.txt and b.png with focus in Name give a.txt, a newline, then b.png.
     */
    public void copyValues()
    {
        TableItem[] selItems = dirTable.getSelection();
        if (selItems == null || selItems.length == 0)
            return;
        
        // Gives -1 when no cell has focus; then no case matches and only separators are appended.
        int selColIndex = getSelectedColumnIndex();
        StringBuilder values = new StringBuilder();
        
        boolean isFirst = true;
        for (TableItem selItem: selItems)
        {
            // The separator is added before the type check, so a non-file row still leaves an
            // empty line.
            if (isFirst)
                isFirst = false;
            else
                values.append('\n');
                
            if (!(selItem.getData() instanceof GridFsFile))
                continue;

            GridFsFile file = (GridFsFile) selItem.getData();

            switch (selColIndex)
            {
                case 0: values.append(file.getName()); break;
                case 1: values.append(this.dbValueConverter.convertValueToString(file.getSize())); break;
                case 2: values.append(file.getType()); break;
                case 3: values.append(this.dbValueConverter.convertValueToString(file.getUploadDate())); break;
                case 4: values.append(file.getMD5()); break;
                case 5: values.append(this.dbValueConverter.convertValueToString(file.getId())); break;
                // Metadata is copied in the mongo shell JSON format, not the mongoexport format
                // shown in the cell.
                case 6: values.append(this.dbValueConverter.getSerializer(ExportFormat.JSON_MONGO_SHELL).serialize(file.getMetaData()).text); break;
                default: break;
            }
        }
        
        // The clipboard is set only when the first selected row is a file.
        if (selItems[0].getData() instanceof GridFsFile)
        {
            try
            {
                TextTransfer textTransfer = TextTransfer.getInstance();
                Clipboard cb = new Clipboard(this.getDisplay());
                try
                {
                    cb.setContents(new Object[] { values.toString() }, new Transfer[] { textTransfer });
                }
                finally
                {
                    // A Clipboard holds native resources, so it is disposed even when setting the
                    // contents fails.
                    cb.dispose();
                }
            }
            catch (Throwable t)
            {
                // Failures are reported with the exception message instead of propagating out of
                // the key or menu handler.
                MessageDialog.openInformation(getShell(), "Copy Value", "Could not copy value:\n\n" + t.getMessage());
            }
        }
    }
    
    /**
     * Column index of the viewer's focus cell, which moves with keys and clicks; -1 when there is
     * none.
     */
    private int getSelectedColumnIndex()
    {
        ViewerCell cell = this.dirTableViewer.getColumnViewerEditor().getFocusCell();
        if (cell == null)
            return -1;
        
        return cell.getColumnIndex();
    }
    
    /**
     * Marks the tab busy and starts a thread that shows the status only if the operation still
     * runs after 500 ms, then updates progress every 250 ms. Operations that end within 500 ms
     * never show the bar, because operationDone advances currDelayedStatusId first.
     */
    private void showOperationStatus(String status, boolean isCancelable)
    {
        // Only one presenter runs at a time; the previous one is stopped.
        if (this.currDelayedStatusPresenter != null)
            this.currDelayedStatusPresenter.interrupt();
        
        // Clears progress from the previous operation, so the new bar starts empty.
        this.currPercentageDone = 0;
        this.progressBar.setSelection(0);
        
        final Display display = this.getDisplay();
        // Captured for this operation; any later start or operationDone changes the field and
        // retires this thread.
        final int myId = ++this.currDelayedStatusId;
        Runnable statusPresenter = new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during either sleep lands in the catch below and ends the
                    // thread.
                    Thread.sleep(500);

                    // These checks catch interrupts that arrive between sleeps.
                    if (Thread.currentThread().isInterrupted()) {
                        Logger.debug("Status thread terminated");
                        return;
                    }

                    if (currDelayedStatusId != myId) {
                        Logger.debug("Status thread terminated");
                        return;
                    }

                    // Widgets may only be touched on the UI thread, so changes are posted with
                    // asyncExec.
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // A posted runnable can run after disposal or after the operation
                            // ended, so both are checked again on the UI thread.
                            if (isDisposed())
                                return;

                            if (currDelayedStatusId == myId) {
                                progressBar.setVisible(true);

                                lblStatus.setText(status);

                                cancelBtn.setVisible(true);
                                // The cancel button is always shown, but it is enabled only for
                                // cancelable operations.
                                cancelBtn.setEnabled(isCancelable);

                                bottomStatusBar.layout(true);
                            }
                        }
                    });

                    // Polls until interrupted or retired, copying currPercentageDone into the bar.
                    // A value of 0 is never written, so the bar stays at its reset value until
                    // progress is reported.
                    while (true) {
                        Thread.sleep(250);
                        if (Thread.currentThread().isInterrupted()) {
                            Logger.debug("Status thread terminated");
                            return;
                        }

                        if (currDelayedStatusId != myId) {
                            Logger.debug("Status thread terminated");
                            return;
                        }

                        display.asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                if (isDisposed())
                                    return;

                                if (currDelayedStatusId == myId && currPercentageDone > 0)
                                    progressBar.setSelection(currPercentageDone);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    Logger.debug("Status thread terminated");
                    return;
                }
            }
        };
        
        // Set before returning, so an action started right away is refused even though the status
        // is not visible yet.
        this.isBusy = true;
        this.currDelayedStatusPresenter = new Daemon3TThread(statusPresenter, "DelayedStatusPresenter-GridFS " + myId);
        this.currDelayedStatusPresenter.start();
    }
    
    /**
     * Cancel requests are forwarded only while an operation is running.
     */
    private void cancelOperation()
    {
        if (this.isBusy)
            uiActionHandler.cancelGridFSOperation(this);
    }
    
    /**
     * Package-private; sends a new name for the file to the controller and ignores a null file.
     * Renaming cannot be cancelled from the status bar.
     */
    void renameFile(GridFsFile file, String newName)
    {
        if (this.isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        
        if (file == null)
            return;
        
        this.uiActionHandler.renameFile(this.connection, this.database, this.bucket, this, file, newName);
        showOperationStatus("Renaming file", false);
    }
    
    /**
     * Sends a new content type for the file; unlike renaming, this operation is shown as
     * cancelable.
     */
    void setFileType(GridFsFile file, String mimeType)
    {
        if (this.isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        
        uiActionHandler.changeContentType(this.connection, this.database, this.bucket, this, file, mimeType);
        showOperationStatus("Changing content type", true);
    }
    
    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* GridFsViewControllerCallbacks implementation                                                                                */
    /* --------------------------------------------------------------------------------------------------------------------------- */
    
    public void operationDone()
    {
        // Ignored after disposal, since the status widgets no longer exist.
        if (isDisposed() || this.isDisposing)
            return;
        
        if (this.currDelayedStatusPresenter != null)
            this.currDelayedStatusPresenter.interrupt();
        // Advancing the id retires the presenter even before it sees the interrupt, and makes
        // pending posted updates skip their changes.
        this.currDelayedStatusId++;
        
        lblStatus.setText("");
        progressBar.setVisible(false);
        this.cancelBtn.setVisible(false);
        this.bottomStatusBar.layout(true);
        // Busy is cleared last, so actions are accepted again only after the status bar has been
        // reset.
        this.isBusy = false;
    }
    
    /**
     * Displays a finished search: stores the result, refreshes the info bar and writes the
     * result's offset and limit back into the paging fields. After a last-page request with skip
     * -1, the field shows the offset the result reports.
     */
    public void showResult(GridFsResult result)
    {
        if (isDisposed() || this.isDisposing)
            return;
        
        this.result = result;
        this.lblHost.setText(this.connection.getShortString());
        this.lblDB.setText(this.database);
        this.lblBucket.setText(this.bucket);
        this.databaseInfoBar.layout(true, true);
        
        this.txtSkip.setText(String.valueOf(result.from));
        this.txtLimit.setText(String.valueOf(result.limit));
        
        // The input is the result's file list itself, which addFile and removeFile later change in
        // place.
        this.dirTableViewer.setInput(result.files);
        this.dirTable.setFocus();
    }
    
    /**
     * Adds an uploaded file to the current result; with replace, files with the same name are
     * first removed through the result. Nothing happens before the first result arrives, and the
     * table changes only at the next updateView.
     */
    public void addFile(GridFsFile file, boolean replace)
    {
        if (this.result == null)
            return;
        
        // possibly remove existing entry
        if (replace)
            this.result.removeFile(file.getName());

        // add the file
        this.result.files.add(file);
    }
    
    /**
     * Refreshes with updateLabels set to true, so changed names, types and metadata of existing
     * rows are redrawn, not only added or removed rows.
     */
    public void updateView()
    {
        if (isDisposed() || this.isDisposing)
            return;
        
        this.dirTableViewer.refresh(true);
    }

    /**
     * Refreshes, then selects and reveals the given file if there is one.
     */
    public void updateView(GridFsFile select) {
        updateView();

        if (select != null) {
            this.dirTableViewer.setSelection(new StructuredSelection(select), true);
        }
    }
    
    /**
     * Reads the skip field and searches with it; the validated value becomes the fallback for the
     * next read.
     */
    public void refreshView()
    {
        int skip = Validator.checkIntegerInput(this.txtSkip, this.lastSkip);
        this.lastSkip = skip;    // may have been adapted by the method
        
        refreshView(skip);
    }
    
    /**
     * Entry point for Refreshable; behaves like pressing the run button.
     */
    @Override
    public void refresh()
    {
        refreshView();
    }
    
    /**
     * Calls the controller query that matches the current search type, passing the criterion text,
     * skip, limit, sortField and sortOrder. If the controller rejects the criterion, a message
     * appears, focus returns to the criterion and the tab stays idle. Otherwise the cancelable
     * status starts.
     */
    private void refreshView(int skip)
    {
        if (this.isBusy)
        {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }
        
        // Stored as the fallback for the next read, like lastSkip in refreshView().
        int limit = Validator.checkIntegerInput(this.txtLimit, this.lastLimit);
        this.lastLimit = limit;

        if (this.searchType == SearchType.ID)
        {
            boolean res = uiActionHandler.retrieveFilesById(
                this.connection, this.database, this.bucket, this, this.criteriaEditor.getText().getText(),
                skip, limit, this.sortField, this.sortOrder);
            if (!res)
            {
                MessageDialog.openInformation(getShell(), "Find Files", "Invalid file object id.");
                this.criteriaEditor.getText().setFocus();
                return;
            }
        }
        else
        if (this.searchType == SearchType.UPLOADED_AFTER || this.searchType == SearchType.UPLOADED_BEFORE)
        {
            // The flag is true for Uploaded after and false for Uploaded before.
            boolean res = uiActionHandler.retrieveFilesByDate(
                this.connection, this.database, this.bucket, this, this.criteriaEditor.getText().getText(),
                this.searchType == SearchType.UPLOADED_AFTER, skip, limit, this.sortField, this.sortOrder);
            if (!res)
            {
                MessageDialog.openInformation(getShell(), "Find Files", "Invalid date format");
                this.criteriaEditor.getText().setFocus();
                return;
            }
        }
        else
        if (this.searchType == SearchType.SMALLER || this.searchType == SearchType.LARGER)
        {
            // The flag is true for File size larger and false for File size smaller.
            boolean res = uiActionHandler.retrieveFilesBySize(
                this.connection, this.database, this.bucket, this, this.criteriaEditor.getText().getText(),
                this.searchType == SearchType.LARGER, skip, limit, this.sortField, this.sortOrder);
            if (!res)
            {
                MessageDialog.openInformation(getShell(), "Find Files", "Invalid file size format");
                this.criteriaEditor.getText().setFocus();
                return;
            }
        }
        else
        if (this.searchType == SearchType.TYPE)
        {
            boolean res = uiActionHandler.retrieveFilesByType(
                this.connection, this.database, this.bucket, this, this.criteriaEditor.getText().getText(), skip,
                limit, this.sortField, this.sortOrder);
            if (!res)
            {
                MessageDialog.openInformation(getShell(), "Find Files", "Invalid file type.");
                this.criteriaEditor.getText().setFocus();
                return;
            }
        }
        else
        if (this.searchType == SearchType.MD5)
        {
            boolean res = uiActionHandler.retrieveFilesByMD5(
                this.connection, this.database, this.bucket, this, this.criteriaEditor.getText().getText(), skip,
                limit, this.sortField, this.sortOrder);
            if (!res)
            {
                MessageDialog.openInformation(getShell(), "Find Files", "Invalid MD5.");
                this.criteriaEditor.getText().setFocus();
                return;
            }
        }
        else
        {
            // FILE_NAME searches by name.
            boolean res = uiActionHandler.retrieveFilesByName(
                this.connection, this.database, this.bucket, this, this.criteriaEditor.getText().getText(),
                skip, limit, this.sortField, this.sortOrder);
            if (!res)
            {
                MessageDialog.openInformation(getShell(), "Find Files", "Invalid partial filename.");
                this.criteriaEditor.getText().setFocus();
                return;
            }
        }
        
        showOperationStatus("Retrieving files...", true);
    }
    
    /**
     * Only stores the value and touches no widget; the status thread copies it to the progress bar
     * every 250 ms.
     */
    public void updateProgress(int percentageDone)
    {
        this.currPercentageDone = percentageDone;
    }
    
    /**
     * Removes the file from the current result. Like addFile, it does nothing before the first
     * result, and the table shows the change only after updateView.
     */
    public void removeFile(GridFsFile file) {
        if (this.result == null)
            return;
        
        this.result.files.remove(file);
    }
    
    /* --------------------------------------------------------------------------------------------------------------------------- */
    /* Properties                                                                                                                  */
    /* --------------------------------------------------------------------------------------------------------------------------- */

    @Override
    public Connection getConnection()
    {
        return this.connection;
    }

    @Override
    public String getDatabase()
    {
        return this.database;
    }
}
