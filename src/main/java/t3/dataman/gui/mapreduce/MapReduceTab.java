/*
 * Builds a composite for composing, checking, running and previewing map-reduce jobs on one
 * connection, database and input collection. The upper folder holds parameter sub-tabs, each
 * registered by name in parametersTabMap. The lower folder holds closable result tabs. A run or
 * preview passes a shared options map through the chosen tabs' getErrorsAndSetOptionsIn, checks
 * that map and reduce are present, and hands the map to the MapReduceController along with a new
 * OutputTab that receives the job callbacks. The whole state round-trips through shell command
 * text via currentStateToString and loadStateFromString, which back save, open, copy and paste.
 * Construction must create the connection bar, then the toolbar, then the tabs, because tab setup
 * touches toolbar items.
 */
package t3.dataman.gui.mapreduce;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.utils.Connected;
import t3.utils.OperatingSystem;
import t3.utils.QueryResult;
import t3.utils.ScriptableControl;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.IExportable;
import t3.utils.docsview.LiveCollectionView;
import t3.utils.docsview.StaticDocumentsView;
import t3.utils.document.Document;
import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.mapreduce.MapReduceController;
import t3.utils.mapreduce.MapReduceOptions;
import t3.utils.mapreduce.MapReduceOptions.OutAction;
import t3.utils.mapreduce.MapReduceUIResultController;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Tab for composing, running and previewing map-reduce jobs.
 *
 * The upper part holds one tab per ParametersTab subclass, the lower part
 * holds the closable result tabs.
 */
public class MapReduceTab extends Composite implements Connected, ScriptableControl, IExportable {

    public static final String ACTIONNAME = "Open Map-Reduce";
    public static final String TABNAME = "Map-Reduce";

    /**
     * Used by getInlineViewLimit when the "Preview limit" field does not parse. For example, an
     * empty field or "abc" gives 50. This matches the field's initial text "50".
     */
    public static final int DEFAULT_INLINE_LIMIT = 50; // fallback limit for the preview jobs

    /**
     * Supplies the MapReduceController, the application toolbar that handleFocusGained enables,
     * and the shell used for save-error dialogs.
     */
    protected AppWindow appWindow;

    /**
     * Taken from appWindow.controller in the constructor. It validates functions and JSON, submits
     * jobs and previews, and converts job state to and from shell command text.
     */
    protected MapReduceController controller;

    protected Connection connection;
    /**
     * Fixed for the life of the tab. Loading a job saved for another database only triggers a
     * warning; the jobs still run on this database.
     */
    protected final String database;
    /**
     * Never null after construction because of nullToEmpty. The collectionText modify listener
     * keeps it in step with the text, and loadStateFromString can replace it.
     */
    protected String collection;
    protected Text collectionText;
    /**
     * Stays excluded from the layout unless the connection reports a non-empty user name.
     */
    protected Label lblUser;

    /**
     * Both items are created in createToolBar and are enabled only while the selected parameter
     * tab is Previewable. makeTabs and handleTabSelection dereference them, so createToolBar must
     * run first.
     */
    protected ToolItem showInputToSelectedStageToolItem;
    protected ToolItem showOutputFromSelectedStageToolItem;

    /////////////////////////////////////////////////////////////////////////////////////////

    protected String savedFilePath = null;

    /////////////////////////////////////////////////////////////////////////////////////////

    protected CTabFolder parameterTabFolder; // the top
    /**
     * Receives OutputTab results and the live input views from makeLiveCollectionViewTab.
     * isExportable and exportDocuments look only at its selected item.
     */
    protected CTabFolder dataViewTabFolder;  // the bottom, which can be closed

    // A Map<String, ParametersTab> with one tab per existing name
    protected Map<String, ParametersTab> parametersTabMap = new Hashtable<>();

    /////////////////////////////////////////////////////////////////////////////////////////

    /** Opens the tab for map-reduce jobs.
     */
    public MapReduceTab(Composite parent,
                        AppWindow appWindow,
                        Connection connection,
                        String database,
                        String collection,
                        String query, String sort, String limit) {
        // Stacks three rows in a one-column grid with no spacing: connection bar, toolbar, then
        // the sash with both tab folders.
        super(parent, SWT.NONE);
        setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        this.appWindow = appWindow;
        this.connection = connection;
        // The controller belongs to the application window, so every map-reduce tab shares it.
        this.controller = appWindow.controller.getMapReduceController();
        this.database = database;
        // An empty string rather than null lets OptionsTab test collection.isEmpty() without a
        // null check.
        this.collection = Strings.nullToEmpty(collection);

        // Order matters: makeTabs disables the preview tool items, which only exist after
        // createToolBar.
        createConnectionBar(this);
        createToolBar(this);
        makeTabs(this);

        // Any given query, sort or limit pre-fills the input tab and selects it. makeTabs has
        // already created a DataInTab, so the setters normally run. They ignore null arguments.
        // For example, query "{a:1}" with sort null leaves the sort at its default "{ }".
        if (query != null || sort != null || limit != null) {
            DataInTab dataInTab = getParameterTab(DataInTab.class);
            if (dataInTab == null) {
                dataInTab = new DataInTab(query, sort, limit);
            } else {
                dataInTab.setQuery(query);
                dataInTab.setSort(sort);
                dataInTab.setLimit(limit);
            }
            parameterTabFolder.setSelection(dataInTab.tabItem);
        } else {
            // With no input arguments the Options tab opens first.
            parameterTabFolder.setSelection(getParameterTab(OptionsTab.class).tabItem);
        }

        // Passing false syncs the preview buttons and the application toolbar without moving
        // keyboard focus into the sub-tab.
        handleTabSelection(false);
    }

    protected void createConnectionBar(Composite parent) {
        // The row has eight columns: user icon and name, server icon and description, database
        // icon and name, collection icon and editable collection name.
        Composite connectionStatusBarComposite = new Composite(parent, SWT.NONE);
        connectionStatusBarComposite.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).spacing(2, 5).create());
        connectionStatusBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

        Label userImage = new Label(connectionStatusBarComposite, SWT.NONE);
        userImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/user.png"));
        // Excluded until the user name is known. The block below clears exclude on both user
        // widgets only when a name exists.
        userImage.setLayoutData(DpiGridDataFactory.fillDefaults().exclude(true).create());

        lblUser = new Label(connectionStatusBarComposite, SWT.NONE);
        lblUser.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).exclude(true).create());

        // getUserName returns "" when there is no connection or current user, so both widgets then
        // stay hidden.
        if (!(this.getUserName().isEmpty())) {
            lblUser.setText(this.getUserName());
            ((GridData) userImage.getLayoutData()).exclude = false;
            ((GridData) lblUser.getLayoutData()).exclude = false;
        }

        Label connectionImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        connectionImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));


        // Server and database labels are shortened in the middle to this many characters, and the
        // tooltip keeps the full text.
        int maxLabelTextLength = 22;

        Label connectionDescriptionLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        connectionDescriptionLabel.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 2).create());
        String connDesc = connection.getShortString();
        connectionDescriptionLabel.setToolTipText(connDesc);
        connDesc = StringHelpers.redactMiddle(connDesc, maxLabelTextLength);
        connectionDescriptionLabel.setText(connDesc);

        Label dbImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        dbImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

        Label dbNameLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        dbNameLabel.setLayoutData(DpiGridDataFactory.fillDefaults().indent(0, 2).create());
        dbNameLabel.setToolTipText(database);
        dbNameLabel.setText(StringHelpers.redactMiddle(database, maxLabelTextLength));

        Label collImageLabel = new Label(connectionStatusBarComposite, SWT.NONE);
        collImageLabel.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));

        // Grabs the remaining horizontal space, so long collection names stay editable in full.
        collectionText = new Text(connectionStatusBarComposite, SWT.BORDER);
        collectionText.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(4, -1).create());
        collectionText.setText(collection);
        // Every keystroke updates the collection field, so the next run, preview or save uses the
        // typed name. Redrawing the parent repaints the title of the tab holding this composite.
        collectionText.addModifyListener(e -> {
            collection = collectionText.getText();
            getParent().redraw(); // redraws the tab title
        });
    }

    /**
     * Runs on construction, on parameter tab selection and after loading. For a Previewable tab it
     * copies that tab's messages into the two preview tooltips, and it enables both items exactly
     * when the tab is Previewable. It lets the sub-tab move focus into its main widget, then
     * reports focus to the application window. A null selection does nothing.
     */
    protected void handleTabSelection(boolean doSetFocus) {
        // React to the tab being selected
        CTabItem item = parameterTabFolder.getSelection();
        if (item != null) {
            Control ctrl = item.getControl();
            boolean isPreviewable = ctrl instanceof Previewable;
            if (isPreviewable) {
                Previewable pre = (Previewable) ctrl;
                showInputToSelectedStageToolItem.setToolTipText(pre.inputMessage());
                showOutputFromSelectedStageToolItem.setToolTipText(pre.outputMessage());
            }
            showInputToSelectedStageToolItem.setEnabled(isPreviewable);
            showOutputFromSelectedStageToolItem.setEnabled(isPreviewable);
            if (ctrl instanceof BaseSubTab) {
                ((BaseSubTab) ctrl).gotSelected(doSetFocus);
            }
            handleFocusGained();
        }
    }

    /* Called from the various focus and selection events of the tab folders and views.
     */
    protected void handleFocusGained() {
        // Every focus and selection handler in this class funnels here, so the application toolbar
        // switches to the map-reduce view whenever any part of the tab is used.
        appWindow.enableToolbarMapReduceView();
    }

    /** Creates the tabbed UI in the given container.
     * @param parent
     */
    protected void makeTabs(Composite parent) {
        // Synthesize a sash form for vertical resizing

        DpiSashForm sashForm = new DpiSashForm(parent, SWT.SMOOTH | SWT.VERTICAL);
        // The sash splits the vertical space between the parameter folder on top and the result
        // folder below.
        sashForm.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        sashForm.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

        parameterTabFolder = new CTabFolder(sashForm, SWT.BORDER);
        parameterTabFolder.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0, 0).create());
        parameterTabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        // A user selection passes true, so the newly shown sub-tab takes keyboard focus. The
        // constructor and loadStateFromString call handleTabSelection themselves.
        parameterTabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                handleTabSelection(true);
            }
        });
        parameterTabFolder.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                handleFocusGained();
            }
        });

        // Result tabs get close buttons through this helper; the parameter folder has none.
        dataViewTabFolder = SwtUtils.createCTabFolderWithCloseTabSupport(sashForm);
        dataViewTabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        dataViewTabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                handleFocusGained();
            }
        });
        dataViewTabFolder.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                handleFocusGained();
            }
        });


        // Weights 2 and 3 give the parameter folder 2/5 of the height and the results 3/5.
        sashForm.setWeights(new int[]{2,3});

        // Each constructor adds its own CTabItem and registers itself in parametersTabMap, so tab
        // order follows these lines.
        new OptionsTab();
        new DataInTab();
        new MapFunctionTab();
        new ReduceFunctionTab();
        new FinalizeTab();
        new ScopeTab();
        // Finalize and scope start disabled. Their titles read "finalize() [disabled]" and "Global
        // scope [disabled]", and asyncRunJob and currentStateToString skip them.
        getParameterTab(FinalizeTab.class).setUseInJob(false);
        getParameterTab(ScopeTab.class).setUseInJob(false);

        // Both stay disabled until handleTabSelection sees a Previewable tab.
        showInputToSelectedStageToolItem.setEnabled(false);
        showOutputFromSelectedStageToolItem.setEnabled(false);
    }

    protected void createToolBar(Composite parent) {
        Composite toolBarComposite = new Composite(parent, SWT.NONE);
        toolBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        // The five columns hold the toolbar and the documentation link; the other cells stay
        // empty.
        toolBarComposite.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(5).spacing(0, 0).extendedMargins(0, 0, 0, 3).create());

        // Width of the separator items between tool groups.
        int spacerWidth = 16;

        ToolBar toolBar = new ToolBar(toolBarComposite, SWT.FLAT);
        toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().create());

        // Open
        ToolItem openScriptToolItem = new ToolItem(toolBar, SWT.PUSH);
        openScriptToolItem.setToolTipText("Load map-reduce file...");
        openScriptToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
        openScriptToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                openScript();
            }
        });

        // This popup is shown only by the arrow part of the save drop-down. Clicking the item body
        // saves directly.
        Menu openSaveMenu = new Menu(getShell(), SWT.POP_UP);
        AccMenuItem saveMapReduceMenuItem = new AccMenuItem(openSaveMenu, SWT.PUSH);
        saveMapReduceMenuItem.setText("Save map-reduce file");
        saveMapReduceMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveScript();
            }
        });

        AccMenuItem saveAsMapReduceMenuItem = new AccMenuItem(openSaveMenu, SWT.PUSH);
        saveAsMapReduceMenuItem.setText("Save map-reduce file as...");
        saveAsMapReduceMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveScriptAs();
            }
        });

        // Save
        ToolItem saveMapReduceToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        saveMapReduceToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
        saveMapReduceToolItem.setToolTipText("Save map-reduce file");
        saveMapReduceToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT reports a click on the drop-down arrow with detail ARROW. The menu is placed
                // at the item's bottom-left corner. For bounds x=40, y=0, height=22 the point
                // (40,22) in toolbar coordinates is converted to display coordinates for
                // setLocation.
                if (e.detail == SWT.ARROW) {
                    Rectangle bounds = saveMapReduceToolItem.getBounds();
                    Point p = new Point(bounds.x, bounds.y + bounds.height);
                    p = toolBar.toDisplay(p);
                    openSaveMenu.setLocation(p.x, p.y);
                    openSaveMenu.setVisible(true);
                } else {
                    // Saving with no remembered path falls back to the save-as dialog inside
                    // saveScript.
                    saveScript();
                }
            }
        });

        // Small spacer
        ToolItem spacer1 = new ToolItem(toolBar, SWT.SEPARATOR);
        // A separator can carry a control. A disabled zero-size label fills it so only the set
        // width shows as a gap.
        spacer1.setWidth(spacerWidth);
        Label dummyLabel1 = new Label(toolBar, SWT.NONE);
        dummyLabel1.setEnabled(false);
        dummyLabel1.setSize(0,0);
        spacer1.setControl(dummyLabel1);


        // Execute
        ToolItem startToolItem = new ToolItem(toolBar, SWT.PUSH);
        startToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
        startToolItem.setToolTipText("Validate and execute the map-reduce job");
        startToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                // The boolean result is ignored here; asyncRunJob reports problems in its own
                // dialogs.
                asyncRunJob();

            }
        });

        // Show input to selected stage (enabled where the stage is previewable)
        showInputToSelectedStageToolItem = new ToolItem(toolBar, SWT.PUSH);
        showInputToSelectedStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_input_tn.png"));
        showInputToSelectedStageToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The selection is read again at click time, because the tab may have changed
                // since the item was enabled.
                CTabItem selected = parameterTabFolder.getSelection();
                if (selected != null) {
                    Control ctrl = selected.getControl();
                    if (ctrl instanceof Previewable) {
                        ((Previewable) ctrl).showInput();
                    }
                }
            }
        });

        // Show output from selected stage (enabled where the stage is previewable)
        showOutputFromSelectedStageToolItem = new ToolItem(toolBar, SWT.PUSH);
        showOutputFromSelectedStageToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/show_output_tn.png"));
        showOutputFromSelectedStageToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CTabItem selected = parameterTabFolder.getSelection();
                if (selected != null) {
                    Control ctrl = selected.getControl();
                    if (ctrl instanceof Previewable) {
                        ((Previewable) ctrl).showOutput();
                    }
                }
            }
        });

        // Close all result tabs
        ToolItem clearResultsToolItem = new ToolItem(toolBar, SWT.PUSH);
        clearResultsToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/clear_result_tabs_gt.png"));
        clearResultsToolItem.setToolTipText("Clear Result Tabs");
        clearResultsToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Closes every tab in the result folder, including the live input views.
                SwtUtils.closeAllTabs(dataViewTabFolder);
            }
        });

        // Small spacer
        ToolItem spacer3 = new ToolItem(toolBar, SWT.SEPARATOR);
        spacer3.setWidth(spacerWidth);
        Label dummyLabel3 = new Label(toolBar, SWT.NONE);
        dummyLabel3.setEnabled(false);
        dummyLabel3.setSize(0, 0);
        spacer3.setControl(dummyLabel3);

        // Copy the map-reduce job as a shell command to the clipboard
        ToolItem copyToolItem = new ToolItem(toolBar, SWT.PUSH);
        // Copies the same shell command text that saving writes, as built by currentStateToString.
        copyToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/copy.png"));
        copyToolItem.setToolTipText("Copies the current map-reduce job to the clipboard");
        copyToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                copyScriptToClipboard();
            }
        });

        // Paste the entire map-reduce command
        ToolItem pasteToolItem = new ToolItem(toolBar, SWT.PUSH);
        // Replaces all parameter tabs after a confirmation, through pasteScriptFromClipboard.
        pasteToolItem.setImage(ImageSource.getImage("/t3/utils/fc/16x16/paste.png"));
        pasteToolItem.setToolTipText("Pastes a map-reduce job from the clipboard");
        pasteToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                pasteScriptFromClipboard();
            }
        });

        Link mapReduceDocsLink = new Link(toolBarComposite, SWT.NONE);
        // The vertical indent differs on macOS so the link text lines up with the toolbar icons.
        mapReduceDocsLink.setLayoutData(DpiGridDataFactory.fillDefaults()
                .align(SWT.BEGINNING, SWT.CENTER)
                .indent(17, OperatingSystem.isMac() ? 4 : 2)
                .create());
        mapReduceDocsLink.setText("<a>Map-Reduce Documentation</a>");
        mapReduceDocsLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Program.launch hands the address to the system's default handler.
                Program.launch("http://docs.example/map-reduce/manual/");
            }
        });
    }

    /**
     * Stores the path that saveScript reuses, then updates the title of the enclosing CTabItem on
     * the UI thread. asyncExec makes it callable from the file-write callback. The cast requires
     * this composite to sit directly in a CTabFolder. For "/work/jobs/../x.js" the tooltip becomes
     * "/work/x.js" and the title "x.js".
     */
    protected void setSavedFilePath(String filePath) {
        this.savedFilePath = filePath;
        Display.getDefault().asyncExec(() -> {
            // The asyncExec may run after the tab has closed, so disposed widgets are skipped.
            if (!this.isDisposed()) {
                Path path = Paths.get(filePath);
                // Show the file name on the tab holding this control
                CTabFolder parent = (CTabFolder) this.getParent();
                for (CTabItem item : parent.getItems()) {
                    if (item.getControl() == this) {
                        item.setToolTipText(path.normalize().toString());
                        item.setText(path.getFileName().toString());
                    }
                }
            }
        });
    }

    /**
     * Collects options from every registered tab that is not disposed and has useInJob set, and
     * joins all their errors into one dialog. It returns true as soon as the job is handed to the
     * controller, not when the job succeeds. Any exception is logged and shown, and false is
     * returned. The new OutputTab copies the options map, so later edits do not change the
     * submitted job.
     */
    protected boolean asyncRunJob() {

        try {
            // Hashtable rejects null keys and values. A null put by any tab throws and lands in
            // the catch below.
            Map<String, Object> jobOptions = new Hashtable<>();
            List<String> errors = new ArrayList<>();
            parametersTabMap.forEach((name, tab) -> {
                if (!tab.isDisposed() && tab.getUseInJob()) {
                    errors.addAll(tab.getErrorsAndSetOptionsIn(jobOptions));
                }
            });
            if (!errors.isEmpty()) {
                showError("Options missing or invalid:\n\n" + String.join("\n", errors));
                return false;
            }

            Logger.debug("MapReduceTab.asyncRunJob(): options:\n\t" + jobOptions);
            // Validation failures have already returned above. These checks cover a map or reduce
            // tab that is missing from parametersTabMap, so its key was never written.
            if (!jobOptions.containsKey("map")) {
                showError("A valid map() function is missing");
                return false;
            }
            if (!jobOptions.containsKey("reduce")) {
                showError("A valid reduce(key, values) function is missing");
                return false;
            }
            // Map and reduce are passed both separately and inside jobOptions.
            controller.asyncMapReduceJob(connection, database, collection,
                    (String) jobOptions.get("map"), (String) jobOptions.get("reduce"), jobOptions,
                    new OutputTab(jobOptions));
            return true;
        } catch (Exception ex) {
            Logger.error(ex);
            showError(ex.toString());
            return false;
        }
    }

    /** Runs an inline map-reduce job with the current functions and options and
     * shows a preview of the output, limited to the inline view limit.
     * @param tabTitle The title it will show
     * @param includeFinalize Whether finalize() is added in the job
     * @return
     */
    protected boolean asyncJobPreview(String tabTitle, boolean includeFinalize) {
        // Unlike asyncRunJob, the Options tab is always skipped, so output settings never apply,
        // and finalize is included only when asked. Input data and scope join only when enabled.
        // Map and reduce are always included. The run is then forced to INLINE with the preview
        // limit. A DataInTab limit of 1000 and a preview limit of 50 give a job limited to 50,
        // because the later put replaces "limit".
        try {
            Map<String, Object> jobOptions = new Hashtable<>();
            List<String> errors = new ArrayList<>();
            parametersTabMap.forEach((name, tab) -> {
                if (!tab.isDisposed() && !(tab instanceof OptionsTab)
                        && !(tab instanceof FinalizeTab  && !includeFinalize)
                        && !(tab instanceof DataInTab && !tab.getUseInJob())
                        && !(tab instanceof ScopeTab && !tab.getUseInJob())) {
                    errors.addAll(tab.getErrorsAndSetOptionsIn(jobOptions));
                }
            });
            if (!errors.isEmpty()) {
                showError("Options missing or invalid:\n\n" + String.join("\n", errors));
                return false;
            }

            Logger.debug("MapReduceTab.asyncRunJob(): options:\n\t" + jobOptions);
            if (!jobOptions.containsKey("map")) {
                showError("A valid map() function is missing");
                return false;
            }
            if (!jobOptions.containsKey("reduce")) {
                showError("A valid reduce(key, values) function is missing");
                return false;
            }

            jobOptions.put("outAction", MapReduceOptions.OutAction.INLINE);
            jobOptions.put("limit", getInlineViewLimit());
            controller.asyncMapReduceJob(connection, database, collection,
                    (String) jobOptions.get("map"), (String) jobOptions.get("reduce"), jobOptions, new OutputTab(jobOptions, tabTitle));
            return true;
        } catch (Exception ex) {
            Logger.error(ex);
            showError(ex.toString());
            return false;
        }
    }

    /**
     * Runs only the map stage as a preview. Reduce, finalize and options tabs are skipped, so only
     * map() is required. Because OptionsTab is skipped, the input collection and database are
     * written here directly. includeExtraInfo is passed to the controller unchanged: map() output
     * previews pass true and reduce() input previews pass false.
     */
    protected boolean asyncRunMapPreviewJob(String tabTitle, boolean includeExtraInfo) {

        try {
            Map<String, Object> jobOptions = new Hashtable<>();
            List<String> errors = new ArrayList<>();
            parametersTabMap.forEach((name, tab) -> {
                if (!(tab instanceof ReduceFunctionTab || tab instanceof FinalizeTab || tab instanceof OptionsTab)
                        && !tab.isDisposed()
                        && tab.getUseInJob()) {
                    errors.addAll(tab.getErrorsAndSetOptionsIn(jobOptions));
                }
            });
            if (!errors.isEmpty()) {
                showError("Options missing or invalid:\n\n" + String.join("\n", errors));
                return false;
            }
            jobOptions.put("outAction", MapReduceOptions.OutAction.INLINE);
            jobOptions.put("mapReduce", collection);
            jobOptions.put("inputDB", database);

            Logger.debug("MapReduceTab.asyncRunPreviewJob(): options:\n\t" + jobOptions);
            if (!jobOptions.containsKey("map")) {
                showError("A valid map() function is missing");
                return false;
            }
            jobOptions.put("limit", getInlineViewLimit());
            controller.asyncMapPreviewJob(connection, database, collection,
                    (String) jobOptions.get("map"), jobOptions, new OutputTab(jobOptions, tabTitle), includeExtraInfo);
            return true;
        } catch (Exception ex) {
            Logger.error(ex);
            showError(ex.toString());
            return false;
        }
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public String getDatabase() {
        return database;
    }

    @Override
    public String getCollection() {
        return collection;
    }

    @Override
    public void openScript() {
        // The file is read asynchronously. Both callbacks first check for disposal, then switch to
        // the UI thread with asyncExec. The path is remembered only when loadStateFromString
        // accepts the contents, so a rejected file leaves the previous save target in place.
        String title = "Load map-reduce from file";
        try {
            SwtUtils.asyncOpenFile(getShell(), title, new String[]{"*.js", "*.txt", "*.*"},
                    new String[]{"JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)"},
                    exception -> {
                        if (this.isDisposed()) {
                            return;
                        }
                        getDisplay().asyncExec(() -> showError("Could not open script:\n\n" + exception.getMessage(), title));
                    },
                    (filePath, fileContents) -> {
                        if (this.isDisposed()) {
                            return;
                        }
                        getDisplay().asyncExec(() -> {
                            if (loadStateFromString(fileContents)) {
                                setSavedFilePath(filePath);
                            }
                        });
                    });
        } catch (Throwable t) {
            // Covers failures while starting the open dialog itself; read failures arrive through
            // the error callback above.
            showError("Could not execute the operation. Please try again.", "Execution Error");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    @Override
    public void saveScript() {
        // The first save of an unsaved job goes through the file dialog, and later saves write
        // back silently to the remembered path.
        if (savedFilePath != null) {
            asyncSaveToFile(savedFilePath);
        } else {
            saveScriptAs();
        }
    }

    protected String getFilePathWithFileDialog() {
        // Returns null when the user cancels. setOverwrite(true) makes the dialog ask before
        // replacing an existing file. The remembered path, which is null before the first save,
        // pre-fills the name.
        FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
        fileDialog.setText("Save map-reduce settings to file");
        fileDialog.setOverwrite(true);
        fileDialog.setFilterExtensions(new String[]{"*.js", "*.txt", "*.*"});
        fileDialog.setFilterNames(new String[]{"JavaScript File (*.js)", "Text File (*.txt)", "All Files (*.*)"});
        fileDialog.setFileName(savedFilePath);
        return fileDialog.open();
    }

    @Override
    public void saveScriptAs() {
        try {
            // A cancelled dialog returns without writing and without changing savedFilePath.
            String scriptPath = getFilePathWithFileDialog();
            if (scriptPath == null) {
                return;
            }
            asyncSaveToFile(scriptPath);
        } catch (Throwable t) {
            MessageDialog.openError(getShell(), "Execution Error",
                    "Could not execute the operation. Please try again.");
            Logger.error(t, "Could not execute the operation. Please try again.");
        }
    }

    protected void asyncSaveToFile(String filename) {
        // The state is turned into text on the calling thread before the asynchronous write
        // starts, so edits made while writing do not reach this file. On success the path becomes
        // the new save target and the tab title shows the file name.
        String script = currentStateToString();
        StringHelpers.asyncWriteToFile(
                filename,
                script,
                () -> setSavedFilePath(filename),
                exception -> {
                    Logger.debug(exception);
                    // The error dialog uses the application window's shell and only opens while
                    // that shell and this tab still exist.
                    if (this.isDisposed()) {
                        return;
                    }
                    getDisplay().asyncExec(() -> {
                        if (appWindow != null && appWindow.getShell() != null && !appWindow.getShell().isDisposed()) {
                            MessageDialog.openError(appWindow.getShell(),
                                    "Save map-reduce settings to file",
                                    "Could not save map-reduce settings:\n\n" + exception.getMessage());
                        }
                    });
                }, "MapReduce");
    }

    protected String currentStateToString() {
        // Builds two maps. goodData receives only the values that enabled tabs validated and
        // wrote. badData receives the raw field text of every enabled tab. Keys found in goodData
        // are then removed from badData, so badData keeps only raw text that failed validation. If
        // map() is valid and reduce() has a syntax error, "map" ends up in goodData and the raw
        // reduce text in badData. Disabled tabs add nothing, so loading the text later turns them
        // off again.
        Map<String, Object> goodData = new HashMap<>();
        Map<String, Object> badData = new HashMap<>();
        badData.put("inputDB", database);
        badData.put("mapReduce", collection);

        goodData.put("mapReduce", collection);
        for (ParametersTab tab : parametersTabMap.values()) {
            if (!tab.getUseInJob()) continue;
            // The error list is ignored here. OptionsTab may move focus to the collection field
            // when the collection is empty, even during a save or copy.
            tab.getErrorsAndSetOptionsIn(goodData);
            if (tab instanceof MapFunctionTab) {
                badData.put("map", ((MapFunctionTab) tab).mapFunction.getDocument().get());
            } else if (tab instanceof ReduceFunctionTab) {
                badData.put("reduce", ((ReduceFunctionTab) tab).reduceFunction.getDocument().get());
            } else if (tab instanceof FinalizeTab) {
                badData.put("finalize", ((FinalizeTab) tab).finalizeFunction.getDocument().get());
            } else if (tab instanceof DataInTab) {
                DataInTab dataInTab = (DataInTab) tab;
                badData.put("query", dataInTab.queryField.getText());
                badData.put("sort", dataInTab.sortField.getText());
                badData.put("limit", dataInTab.limitField.getText());
            } else if (tab instanceof ScopeTab) {
                badData.put("scope", ((ScopeTab) tab).scopeJson.getDocument().get());
            } else if (tab instanceof OptionsTab) {
                OptionsTab optionsTab = (OptionsTab) tab;
                badData.put("out", optionsTab.outField.getText());
                badData.put("outAction", optionsTab.outAction);
                badData.put("db", optionsTab.getSelectedOutDB());
                badData.put("sharded", optionsTab.outShardedCheckbox.getSelection());
                badData.put("nonAtomic", optionsTab.outNonAtomicCheckbox.getSelection());
            }
        }
        // Runs after all tabs are processed, so a key is dropped from badData no matter which tab
        // wrote it into goodData.
        goodData.keySet().forEach(key -> badData.remove(key));
        return controller.generateShellCommand(goodData, badData);
    }

    protected void copyScriptToClipboard() {
        // The state is built before the clipboard is opened. The clipboard is disposed in finally
        // even if setContents throws. The confirmation dialog uses a fixed don't-ask-again key,
        // and failures are only logged.
        String script = currentStateToString();
        try {
            TextTransfer textTransfer = TextTransfer.getInstance();
            Clipboard cb = new Clipboard(this.getDisplay());
            try {
                cb.setContents(new Object[]{script}, new Transfer[]{textTransfer});
            } finally {
                cb.dispose();
            }

            MessageDialogs.openDontAskAgainDialog(getShell(),
                    "Copy Map-Reduce Script",
                    "Your map-reduce script has been copied to the clipboard.",
                    MessageDialog.INFORMATION,
                    "MapReduceTab.copyStrict.success",
                    IDialogConstants.OK_LABEL,
                    true);
        } catch (Throwable t) {
            Logger.error(t, "Failed to copy map-reduce command script to clipboard");
        }
    }

    protected void pasteScriptFromClipboard() {
        // Index 0 is the "Yes" button. Any other answer, including closing the dialog, leaves the
        // current settings untouched.
        if (MessageDialogs.openDontAskAgainDialog(getShell(),
                "Map-Reduce",
                "Pasting map-reduce job from clipboard. All current settings will be replaced/lost.\n\nAre you sure you want to continue?",
                MessageDialog.CONFIRM,
                "MapReduceTab.pasteFromClipboard.areYouSure",
                "Yes",
                "No",
                true,
                1) != 0) {
            return;
        }

        try {
            TextTransfer textTransfer = TextTransfer.getInstance();
            Clipboard cb = new Clipboard(this.getDisplay());

            // The clipboard is released right after reading. Non-text contents, or an empty
            // clipboard, return silently without a message.
            Object rawContents = cb.getContents(textTransfer);
            cb.dispose();
            if (!(rawContents instanceof String)) {
                return;
            }
            // CRLF pairs become plain LF before parsing, so Windows clipboard text parses the same
            // way as text from a file.
            String script = StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds((String) rawContents);
            if (this.isDisposed()) {
                return;
            }
            loadStateFromString(script);
        } catch (Throwable t) {
            MessageDialog.openInformation(getShell(),
                    "Paste map-reduce query",
                    "Could not paste map-reduce query:\n\n" + t.getMessage());
        }
    }

    protected boolean loadStateFromString(String fromString) {
        // Rebuilds every parameter tab from a shell command string and returns false, leaving the
        // tabs untouched, when nothing parses or the user declines the database warning. On
        // success it closes all parameter tabs and recreates them in the fixed order of makeTabs.
        // Each tab is then filled from the parsed keys, its use flag is set from key presence, and
        // a tab of the previously selected class is selected again.
        Map<String, Object> state = controller.loadFromShellCommand(fromString);
        StringBuilder state_debug = new StringBuilder("Loading state:\n");
        state.forEach((key, value) -> state_debug.append("\tkey=" + key + "   value=("+value.getClass() +") " + value.toString() + "\n"));
        Logger.debug(state_debug.toString());

        // An empty result means the controller found no usable job in the text.
        if (state.isEmpty()) {
            showError("No valid map-reduce job found");
            return false;
        }

        // Warn if the job was made for a different database
        if (!StringHelpers.nullToEmpty(state.get("mapReduce")).isEmpty()
                && state.containsKey("inputDB")
                && !database.equals(state.get("inputDB"))) {
            Logger.warn("Loading/pasting for different database");
            String message = "Job was for database '" +
                    state.get("inputDB") + "' while this job will run on database '" + database + "'\n\n"
                    + "Do you want to continue?";

            if (MessageDialogs.openDontAskAgainDialog(getShell(), "Warning", message, MessageDialog.INFORMATION,
                    "MapReduceTab.loadStateFromString.different_database", "Yes", "No", true, 1) != 0) {
                return false;
            }
        }

        // Only the class is kept, such as MapFunctionTab, because the instance is disposed below.
        // getParameterTab finds the new instance of that class later.
        Class selectedTab = parameterTabFolder.getSelection().getControl().getClass();

        // Remove all tabs
        for (ParametersTab tab : new ArrayList<>(parametersTabMap.values())) {
            tab.close();
        }

        // Recreate all tabs
        // Options
        OptionsTab optionsTab = new OptionsTab();
        // Input
        DataInTab dataInTab = new DataInTab(
                StringHelpers.nullToEmpty(state.get("query")),
                StringHelpers.nullToEmpty(state.get("sort")),
                StringHelpers.nullToEmpty(state.get("limit"))
        );
        // map()
        MapFunctionTab mapFunctionTab = new MapFunctionTab();
        // reduce()
        ReduceFunctionTab reduceFunctionTab = new ReduceFunctionTab();
        // finalize()
        FinalizeTab finalizeTab = new FinalizeTab();
        // Scope
        ScopeTab scopeTab = new ScopeTab();

        // A loaded collection name also updates collectionText, whose modify listener writes the
        // same value back to the collection field.
        if (state.containsKey("mapReduce")) {
            collection = StringHelpers.nullToEmpty(state.get("mapReduce"));
            collectionText.setText(collection);
        }
        if (state.containsKey("map")) {
            mapFunctionTab.mapFunction.getDocument().set(StringHelpers.nullToEmpty(state.get("map")));
        }
        if (state.containsKey("reduce")) {
            reduceFunctionTab.reduceFunction.getDocument().set(StringHelpers.nullToEmpty(state.get("reduce")));
        }
        // A missing "outAction" is inferred inside setOutAction. State {"out":"results"} gives
        // MERGE with "results" in the field, and state without "out" gives INLINE.
        optionsTab.setOutAction((MapReduceOptions.OutAction)state.get("outAction"), StringHelpers.nullToEmpty(state.get("out")));
        if (state.containsKey("db")) {
            optionsTab.setSelectedOutputDB(StringHelpers.nullToEmpty(state.get("db")));
        }
        if (state.containsKey("sharded")) {
            // parseBoolean of toString accepts both Boolean values and strings. Only a
            // case-insensitive "true" checks the box.
            optionsTab.outShardedCheckbox.setSelection(Boolean.parseBoolean(state.get("sharded").toString()));
        }
        if (state.containsKey("nonAtomic")) {
            optionsTab.outNonAtomicCheckbox.setSelection(Boolean.parseBoolean(state.get("nonAtomic").toString()));
        }

        if (state.containsKey("finalize")) {
            finalizeTab.setFinalizeFunction(StringHelpers.nullToEmpty(
                    state.get("finalize")));
        }

        if (state.containsKey("scope")) {
            scopeTab.setScopeJson(StringHelpers.nullToEmpty(
                    state.get("scope")));
        }

        // Key presence drives the use flags. currentStateToString writes no keys for disabled
        // tabs, so a save and reload keeps each tab's enabled state.
        dataInTab.setUseInJob(state.containsKey("query") || state.containsKey("sort") || state.containsKey("limit"));
        finalizeTab.setUseInJob(state.containsKey("finalize"));
        scopeTab.setUseInJob(state.containsKey("scope"));

        // Reselect the same kind of tab as before
        parameterTabFolder.setSelection(getParameterTab(selectedTab).tabItem);
        // Passing true moves focus into the reselected tab's main widget.
        handleTabSelection(true);
        return true;
    }


    public int getInlineViewLimit() {
        // Parses the trimmed preview limit. Any exception, including a non-number or a missing
        // options tab, returns DEFAULT_INLINE_LIMIT. " 20 " gives 20 and "" gives 50.
        try {
            return Integer.parseInt(getParameterTab(OptionsTab.class).sampleLimit.getText().trim());
        } catch (Exception ex) {
            return DEFAULT_INLINE_LIMIT;
        }
    }

    /** Creates a new LiveCollectionView in a closable tab of dataViewTabFolder.
     *
     * @param title The title of the tab item that will be shown in dataViewTabFolder
     * @return
     */
    protected LiveCollectionView makeLiveCollectionViewTab(String title) {
        // Opens a new closable result tab showing a live collection view, and returns it for the
        // caller to load. The anonymous subclass drops the view's own toolbar and keeps only the
        // copy, expand, collapse and refresh entries of the popup menu. Update/remove, paste and
        // add are forced off, so the menu offers no way to change documents from here. The new tab
        // is selected at once.
        LiveCollectionView liveCollectionView = new LiveCollectionView(
                dataViewTabFolder,
                appWindow.controller,
                AppProperties.INSTANCE.getDefaultCollectionView()) {

            protected void createToolBar() {
            }

            @Override
            protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
                DocsView.MenuItemStates newStates = new DocsView.MenuItemStates();
                newStates.mnCollectionCopyValue = states.mnCollectionCopyValue;
                newStates.mnCollectionCopyMultiple = states.mnCollectionCopyMultiple;
                newStates.mnExpand = states.mnExpand;
                newStates.mnExpandRecursive = states.mnExpandRecursive;
                newStates.mnCollapse = states.mnCollapse;
                newStates.mnCollectionRefresh = states.mnCollectionRefresh;
                newStates.mnUpdateRemoveDialog = false;
                newStates.mnPasteDocument = false;
                newStates.mnAddDocument = false;
                super.fillPopupMenu(menu, newStates);
            }
        };

        CTabItem newItem = SwtUtils.createControlDisposingCTabItem(dataViewTabFolder, SWT.NONE);
        newItem.setText(title);
        newItem.setShowClose(true);
        newItem.setControl(liveCollectionView);
        liveCollectionView.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        dataViewTabFolder.setSelection(newItem);
        return liveCollectionView;
    }

    public boolean isExportable() {
        // Only a finished, successful OutputTab counts. Live input tabs from
        // makeLiveCollectionViewTab are not OutputTabs, so they report false.
        CTabItem selection = dataViewTabFolder != null ? dataViewTabFolder.getSelection() : null;
        if (selection != null) {
            Control ctrl = selection.getControl();
            if (ctrl instanceof OutputTab) {
                OutputTab outputTab = (OutputTab) ctrl;
                return !outputTab.running && outputTab.success;
            }
        }
        return false;
    }

    @Override
    public boolean exportDocuments() {
        // Delegates to the selected OutputTab, which chooses between its inline and collection
        // views. It returns false for any other selection.
        CTabItem selection = dataViewTabFolder != null ? dataViewTabFolder.getSelection() : null;
        if (selection != null) {
            Control ctrl = selection.getControl();
            if (ctrl instanceof OutputTab) {
                OutputTab outputTab = (OutputTab) ctrl;
                return outputTab.exportDocuments();
            }
        }
        return false;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Nested classes

    protected interface Previewable {
        /**
         * Backs the two preview toolbar items. The default messages become their tooltips unless a
         * tab overrides them.
         */
        void showInput();
        void showOutput();
        default String inputMessage() {
            return "Show input...";
        }
        default String outputMessage() {
            return "Show output...";
        }
    }

    // Base class - everything fills up, as it is a unit usually based on Composite
    protected abstract class BaseSubTab extends Composite {

        /**
         * The folder that holds this sub-tab's item; OutputTab.refresh selects its own item
         * through it.
         */
        protected CTabFolder tabFolder;
        protected CTabItem tabItem;

        /**
         * Creates its own CTabItem in the given folder and attaches itself as the item's control.
         * getTabTitle runs here, before subclass field initializers, so overrides see default
         * field values. OutputTab's title at this point is "..." because tabTitle is still null
         * and running is still false, and its refresh later sets the real title.
         */
        public BaseSubTab(CTabFolder tabFolder) {
            super(tabFolder, SWT.NONE);

            this.tabFolder = tabFolder;
            setLayout(DpiGridLayoutFactory.fillDefaults().margins(5,5).spacing(0,0).create());
            setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

            tabItem = SwtUtils.createControlDisposingCTabItem(tabFolder, SWT.NONE);
            tabItem.setShowClose(false);
            tabItem.setControl(this);
            tabItem.setText(getTabTitle());
        }

        // Gets notified when tab gets selected
        public void gotSelected(boolean doSetFocus) {
        }

        /**
         * For a ParametersTab, disposing the item fires runOnClose, which unregisters the tab.
         */
        public void close() {
            this.tabItem.dispose();
        }

        public abstract String getTabTitle();
    }

    // One of the top pane tabs containing a map-reduce parameter per class
    // The constructor opens the tab and registers it in parametersTabMap,
    // closing any existing tab with the same name
    protected abstract class ParametersTab extends BaseSubTab {

        /**
         * Controls whether asyncRunJob and currentStateToString include this tab. It also adds "
         * [disabled]" to the title.
         */
        protected boolean useInJob = true;
        /**
         * Stays null for tabs that never call makeUseItButton, so setUseInJob checks for null
         * before updating it.
         */
        protected Button useItSelectionButton;

        /**
         * The base constructor has already built the item. A tab already registered under the same
         * name is closed first and an error is logged, which keeps one tab per name. The new tab
         * then takes the name and hooks its unregistering to the item's disposal.
         * setUseInJob(true) runs before the subclass builds any content, so only the title is
         * updated here.
         */
        public ParametersTab() {
            super(parameterTabFolder);

            if (parametersTabMap.containsKey(getTabName())) {
                Logger.error("MapReduceTab: " + getTabName() + ": Opening a new tab while the other still exists");
                ParametersTab tab = parametersTabMap.get(getTabName());
                tab.close();
            }
            parametersTabMap.put(getTabName(), this);
            tabItem.addDisposeListener(event -> runOnClose());
            setUseInJob(true);
        }

        protected JsonEditor createEditor(Composite parent) {
            // All editors report focus to the application window, so clicking into code counts as
            // using this tab.
            JsonEditor editor = new JsonEditor(parent, SWT.NONE, 13);
            editor.addFocusListenerToTextWidget(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    handleFocusGained();
                }
            });
            return editor;
        }

        /**
         * Each tab writes only its valid values into jobOptions and returns one message per
         * problem, prefixed with the tab name. An empty list means no errors. Job runs, previews
         * and currentStateToString all call it, the last one ignoring the errors.
         */
        protected abstract List<String> getErrorsAndSetOptionsIn(Map<String,Object> jobOptions);

        private void runOnClose() {
            // The two-argument remove only unregisters while the map still points at this
            // instance. A stale tab closing late therefore cannot remove a newer tab of the same
            // name.
            if (parametersTabMap.remove(this.getTabName(), this)) {
                Logger.debug(this.getTabName() + " was removed from the map<String, ParametersTab>");
            }
        }

        public abstract Image getTabIconImage();

        public void setUseInJob(boolean enabled) {
            // Keeps the flag, the checkbox and the tab title in step. Programmatic calls such as
            // the ones in makeTabs and loadStateFromString go through here too.
            useInJob = enabled;
            if (useItSelectionButton != null) {
                useItSelectionButton.setSelection(enabled);
            }
            tabItem.setText(getTabTitle());
        }
        public boolean getUseInJob() {
            return useInJob;
        }


        protected Button makeUseItButton(Composite parent, String buttonText) {
            // The checkbox starts from the current flag, and toggling it calls setUseInJob, which
            // also retitles the tab. One checkbox per tab is expected, because the field keeps
            // only the last one created.
            useItSelectionButton = new Button(parent, SWT.CHECK);
            useItSelectionButton.setText(buttonText);
            useItSelectionButton.setSelection(getUseInJob());
            useItSelectionButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    super.widgetSelected(e);
                    setUseInJob(useItSelectionButton.getSelection());
                }
            });
            return useItSelectionButton;
        }


        // e.g. "map()", "reduce()", "Input data"
        public abstract String getTabName();

        @Override
        public String getTabTitle() {
            // Guards calls made while or after the tab is disposed, where child widgets may be
            // gone.
            if (isDisposed()) {
                return "(disposed)";
            }

            // For example, a disabled "finalize()" tab shows "finalize() [disabled]".
            return getTabName() + (getUseInJob() ? "" : " [disabled]");
        }
    }

    // search for the entire list in order to find the entry
    protected <T extends ParametersTab> T getParameterTab(Class<T> clazz) {
        // Scans the registered tabs and returns the first one that is an instance of the class,
        // subclasses included, or null if none match. The cast matches the isInstance check just
        // made.
        for (ParametersTab tab : parametersTabMap.values()) {
            if (clazz.isInstance(tab)) {
                return (T)tab;
            }
        }
        return null;
    }


    /** Tab holding the map() function.
     */
    protected class MapFunctionTab extends ParametersTab implements Previewable {

        /**
         * Holds the map() source; its raw document text is what gets validated and submitted.
         */
        protected JsonEditor mapFunction;

        public MapFunctionTab() {
            // The base constructor registers and titles the tab before makeContent builds the
            // editor.
            super();
            tabItem.setToolTipText("Set the map() function");
            makeContent(this);
        }

        @Override
        public Image getTabIconImage() {
            return ImageSource.getImage("/t3/utils/fc/16x16/map_go.png");
        }

        @Override
        public String getTabName() {
            return "map()";
        }

        protected void makeContent(Composite parent) {
            // The header row pairs a label with an info icon whose text comes from a bundled
            // resource. The editor starts with a template body loaded the same way.
            Composite description = new Composite(parent, SWT.NONE);
            description.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).create());
            description.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            new Label(description, SWT.NONE).setText("map() function:");
            SwtUtils.createInformationIcon(description, StringHelpers.readTextFileFromResources(MapReduceTab.class, "/t3/dataman/infotext/map_function_info.txt"));

            mapFunction = createEditor(parent);
            mapFunction.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
            mapFunction.getDocument().set(StringHelpers.readTextFileFromResources(MapReduceTab.class, "/t3/dataman/infotext/map_function_template.txt"));
        }

        protected List<String> getErrorsAndSetOptionsIn(Map<String,Object> jobOptions) {
            List<String> errors = new ArrayList<>(1);
            // The controller returns null for valid code. Only then is the untrimmed editor text
            // stored under "map".
            String mapErr = controller.validateMapFunction(mapFunction.getDocument().get());
            if (mapErr == null) {
                jobOptions.put("map", mapFunction.getDocument().get());
            } else {
                errors.add("["+getTabName()+"] " + mapErr);
            }
            return errors;
        }

        @Override
        public void showInput() {
            // With the input tab enabled, this opens its filtered view. Otherwise it opens the
            // whole input collection. The input tab is expected to exist here.
            DataInTab dataInTab = getParameterTab(DataInTab.class);
            // Without filter/sort/limit in use, show the plain input collection
            if (dataInTab.getUseInJob()) {
                dataInTab.showOutput();
            } else {
                dataInTab.showInput();
            }
        }

        @Override
        public void showOutput() {
            // Map previews pass true for extra info, unlike the reduce input preview, which runs
            // the same kind of job.
            asyncRunMapPreviewJob("map() sample output", true);
        }

        @Override
        public String outputMessage() {
            // The limit is read when the tooltip is set, on tab selection. A changed preview limit
            // shows after the tab is selected again.
            return "Sample the output of the map() function per document input.\n\nA custom map-reduce job will be submitted to the server with a limit of " + getInlineViewLimit();
        }

        @Override
        public String inputMessage() {
            DataInTab dataInTab = getParameterTab(DataInTab.class);
            // Falls back to the interface default when no input tab is registered.
            if (dataInTab == null) {
                return Previewable.super.inputMessage();
            }
            if (dataInTab.getUseInJob()) {
                return "Show the documents that will be processed by the map function";
            }
            return dataInTab.inputMessage();
        }

        @Override
        public void gotSelected(boolean doSetFocus) {
            super.gotSelected(doSetFocus);
            if (doSetFocus) {
                mapFunction.getViewer().getControl().setFocus();
            }
        }
    }

    /** Tab holding the reduce() function.
     */
    protected class ReduceFunctionTab extends ParametersTab implements Previewable {
        /**
         * Holds the reduce(key, values) source, validated and submitted as raw document text.
         */
        protected JsonEditor reduceFunction;

        public ReduceFunctionTab() {
            super();
            tabItem.setToolTipText("Set the reduce(key, values) function");
            makeContent(this);
        }

        @Override
        public Image getTabIconImage() {
            return ImageSource.getImage("/t3/utils/fc/16x16/table_select_all.png");
        }

        @Override
        public String getTabName() {
            return "reduce()";
        }

        /**
         * Same layout as the map() tab: a header with an info icon and an editor filled with a
         * bundled template.
         */
        protected void makeContent(Composite parent) {
            Composite description = new Composite(parent, SWT.NONE);
            description.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).create());
            description.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            new Label(description, SWT.NONE).setText("reduce(key, values) function:");
            SwtUtils.createInformationIcon(description, StringHelpers.readTextFileFromResources(MapReduceTab.class, "/t3/dataman/infotext/reduce_function_info.txt"));

            reduceFunction = createEditor(parent);
            reduceFunction.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
            reduceFunction.getDocument().set(StringHelpers.readTextFileFromResources(MapReduceTab.class, "/t3/dataman/infotext/reduce_function_template.txt"));
        }

        /**
         * Stores the untrimmed text under "reduce" only when the controller reports no error.
         */
        protected List<String> getErrorsAndSetOptionsIn(Map<String,Object> jobOptions) {
            List<String> errors = new ArrayList<>(1);
            String reduceErr = controller.validateReduceFunction(reduceFunction.getDocument().get());
            if (reduceErr == null) {
                jobOptions.put("reduce", reduceFunction.getDocument().get());
            } else {
                errors.add("["+getTabName()+"] " + reduceErr);
            }
            return errors;
        }

        /**
         * The input to reduce() is the output of map(), so this reuses the map preview job,
         * without extra info.
         */
        public void showInput() {
            // Inline preview job, limited to the inline view limit
            asyncRunMapPreviewJob("reduce() sample input", false);
        }

        /**
         * Runs the full inline preview without finalize, so the rows shown are exactly what
         * reduce() produced.
         */
        public void showOutput() {
            // Inline preview job, limited to the inline view limit
            asyncJobPreview("reduce() sample output", false);
        }
        @Override
        public String inputMessage() {
            return "Sample the data fed into the reduce() function.\n\nA custom map-reduce job will be submitted to the server with a limit of " + getInlineViewLimit();
        }

        @Override
        public String outputMessage() {
            return "Sample the output of the reduce() function.\n\nA custom map-reduce job will be submitted to the server with a limit of " + getInlineViewLimit();
        }

        @Override
        public void gotSelected(boolean doSetFocus) {
            super.gotSelected(doSetFocus);
            if (doSetFocus) {
                // Moves focus into the reduce editor when the user selects the tab.
                reduceFunction.getViewer().getControl().setFocus();
            }
        }
    }

    /** Tab with the output and preview options.
     */
    protected class OptionsTab extends ParametersTab {

        /**
         * makeContent applies this action through setOutAction when the tab is built.
         */
        public final OutAction defaultOutAction = OutAction.INLINE;
        public final boolean defaultSharded = false;
        public final boolean defaultNonAtomic = false;

        /**
         * The action in force. The combo listener and setOutAction update it, and
         * activateOutFields reads it.
         */
        protected OutAction outAction;
        protected Label outputCollectionLabel; // can become enabled/disabled
        protected Text outField;

        /**
         * Read by getInlineViewLimit, which falls back to 50 when the text does not parse.
         */
        Text sampleLimit;
        Combo outTypeCombo;

        /**
         * Kept parallel to the combo items, so combo index i maps to outActionList.get(i).
         */
        protected List<OutAction> outActionList = new ArrayList<>();

        protected Label outputDatabaseLabel; // can become enabled/disabled
        protected Combo databaseChooser; // can get disabled
        /**
         * Sorted database names, in the same order as the items of databaseChooser, so indexOf
         * gives the combo index.
         */
        protected List<String> dbNameList;


        protected Button outShardedCheckbox;
        protected Button outNonAtomicCheckbox;

        public OptionsTab() {
            // makeContent must run before anything reads the widgets; setOutAction inside it needs
            // the combo and fields.
            super();
            makeContent(this);
            tabItem.setToolTipText("Set the various options");
        }

        @Override
        public Image getTabIconImage() {
            return ImageSource.getImage("/t3/utils/fc/16x16/settings_tools.png");
        }

        @Override
        public String getTabName() {
            return "Options";
        }

        /** Makes the scrollable content of the options tab.
         *
         * @param parent
         */
        protected void makeContent(Composite parent) {

            // Scrollable container holding all options
            ScrolledComposite scrollableContainer = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
            // The scrolled composite shows scrollbars once the tab is smaller than the minimum
            // size. That size is computed below, after all options exist.
            scrollableContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

            Composite container = new Composite(scrollableContainer, SWT.NONE);
            container.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
            container.setLayout(DpiGridLayoutFactory.fillDefaults().create());

            // Builds all widgets first, so setOutAction can select the combo item and enable or
            // disable the fields.
            makeOptionsContent(container);

            // Fill out values and set everything appropriately based on attributes
            setOutAction(defaultOutAction, null);

            scrollableContainer.setContent(container);
            scrollableContainer.setExpandHorizontal(true);
            scrollableContainer.setExpandVertical(true);
            // computeSize must follow the content build; computed earlier, it would measure an
            // empty container.
            scrollableContainer.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        }

        protected void makeOptionsContent(Composite parent) {
            Composite outputOptions = new Composite(parent, SWT.NONE);
            // Three columns per row: a label, the control, and an info icon.
            outputOptions.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(3).create());
            outputOptions.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

            new Label(outputOptions, SWT.NONE).setText("Output action:");
            outTypeCombo = new Combo(outputOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
            outTypeCombo.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

            // Populate the selection box with options
            for (OutAction action : OutAction.values()) {
                outTypeCombo.add(action.toString());
                outActionList.add(action);
            }
            outTypeCombo.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    super.widgetSelected(e);
                    // Turns the chosen index back into an action, then enables or disables the
                    // dependent fields.
                    outAction = outActionList.get(outTypeCombo.getSelectionIndex());
                    activateOutFields();
                }
            });

            // Adds the tooltip inline to show all text
            String comboInfo = (String)
                    Arrays.asList(OutAction.values()).stream()
                            .map(action -> action.toString().toUpperCase() + ": " + action.getHelp())
                            .reduce((s,s2) -> s == null ? s2 : s + "\n\n" + s2).get();
            // comboInfo joins each action's upper-cased name and help text with blank lines.
            // String.join of a single string returns it unchanged. activateOutFields later
            // replaces this tooltip with the current action's help only, while the info icon keeps
            // the full list.
            outTypeCombo.setToolTipText(String.join("\n\n", comboInfo));
            SwtUtils.createInformationIcon(outputOptions, comboInfo);

            outputCollectionLabel = new Label(outputOptions, SWT.NONE);
            outputCollectionLabel.setText("Output collection:");
            outField = new Text(outputOptions, SWT.BORDER);
            // The placeholder is pre-selected so typing replaces it.
            outField.setText("<collection_name>");
            outField.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            outField.selectAll();
            SwtUtils.createInformationIcon(outputOptions, "The collection to export the results. Will be created if it does not already exist.");

            outputDatabaseLabel = new Label(outputOptions, SWT.NONE);
            outputDatabaseLabel.setText("Output database:");
            databaseChooser = new Combo(outputOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
            databaseChooser.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            SwtUtils.createInformationIcon(outputOptions, "The name of the database that you want the map-reduce operation to write its output.\n\nBy default this will be the same database as the input collection.");
            // Lists the connection's databases in sorted order and preselects the input database,
            // so output goes to the same database by default.
            dbNameList = new ArrayList<>(connection.getDatabaseNames());
            Collections.sort(dbNameList);
            dbNameList.forEach(databaseChooser::add);
            // The same database by default.
            databaseChooser.select(dbNameList.indexOf(database));

            Composite checkComp = new Composite(outputOptions, SWT.NONE);
            // Eight columns fit one row: sharded checkbox, its icon, a spacer label, non-atomic
            // checkbox, its icon, an empty label, the preview-limit composite, and that
            // composite's icon, which makeViewOptions adds to this parent.
            checkComp.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(8).create());
            checkComp.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(3,1).create());
            outShardedCheckbox = new Button(checkComp, SWT.CHECK);
            outShardedCheckbox.setText("Sharded output");
            outShardedCheckbox.setSelection(false);
            SwtUtils.createInformationIcon(checkComp, "If checked *and* you have enabled sharding on output database, the map-reduce operation will shard the output collection using the _id field as the shard key.");
            new Label(checkComp, SWT.NONE).setText("   ");
            outNonAtomicCheckbox = new Button(checkComp, SWT.CHECK);
            outNonAtomicCheckbox.setText("Non-atomic");
            outNonAtomicCheckbox.setSelection(false);
            SwtUtils.createInformationIcon(checkComp, "By default unchecked. The map-reduce operation locks the database during post-processing. If checked, the post-processing step prevents MongoDB from locking the database: during this time, other clients will be able to read intermediate states of the output collection.\n\nThis applies only to the merge and reduce output modes, which may take minutes to execute.");
            new Label(checkComp, SWT.NONE).setLayoutData(DpiGridDataFactory.fillDefaults().create());
            makeViewOptions(checkComp);
        }

        protected void makeViewOptions(Composite parent) {
            Composite input = new Composite(parent, SWT.NONE);
            input.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
            input.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            Label lbl = new Label(input, SWT.NONE);
            lbl.setText("Preview limit:");
            lbl.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).create());
            // Starts at "50", the same as DEFAULT_INLINE_LIMIT.
            sampleLimit = new Text(input, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
            sampleLimit.setText("50");
            sampleLimit.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            SwtUtils.createInformationIcon(parent, "Number of documents to show when viewing intermediate steps of the map-reduce process.\n\nThese are inline results of custom map-reduce jobs which are limited to maximum BSON document size");
        }

        public void setOutAction(OutAction outAction, String outText) {
            // A null action is inferred from the text: empty gives INLINE, any text gives MERGE.
            // setOutAction(null, "stats") selects MERGE and puts "stats" in the field. The combo,
            // the field and the enabled states are then brought in line.
            outText = Strings.nullToEmpty(outText);
            if (outAction == null) {
                if (outText.isEmpty()) {
                    outAction = OutAction.INLINE;
                } else {
                    outAction = OutAction.MERGE; // default when an output collection is given
                }
            }
            outTypeCombo.select(outActionList.indexOf(outAction));
            this.outAction = outAction;
            outField.setText(outText);
            activateOutFields();
        }

        protected void activateOutFields() {
            // The tooltip shows only the current action's help, and is empty when no action is
            // set.
            outTypeCombo.setToolTipText(outAction != null ? SwtUtils.formatToolTip(outAction.getHelp()) : "");
            // INLINE turns off the collection, database and sharded controls. Non-atomic is
            // enabled only for MERGE and REDUCE, so for INLINE every output control is disabled.
            outputCollectionLabel.setEnabled(outAction != OutAction.INLINE);
            outField.setEnabled(outAction != OutAction.INLINE);
            outputDatabaseLabel.setEnabled(outAction != OutAction.INLINE);
            databaseChooser.setEnabled(outAction != OutAction.INLINE);
            outShardedCheckbox.setEnabled(outAction != OutAction.INLINE);
            outNonAtomicCheckbox.setEnabled(outAction == OutAction.MERGE || outAction == OutAction.REDUCE);
        }

        public void setSelectedOutputDB(String db) {
            // Selects by position in the sorted name list.
            databaseChooser.select(dbNameList.indexOf(db));
        }

        public String getSelectedOutDB() {
            // Reads the item at the current selection index.
            return databaseChooser.getItem(databaseChooser.getSelectionIndex());
        }

        @Override
        public void gotSelected(boolean doSetFocus) {
            super.gotSelected(doSetFocus);
            if (doSetFocus) {
                outTypeCombo.setFocus();
            }
        }

        @Override
        protected List<String> getErrorsAndSetOptionsIn(Map<String, Object> jobOptions) {
            // The action, input database and input collection are written even when errors are
            // found, so currentStateToString always sees them. An empty collection adds an error
            // and moves focus to the collection field.
            jobOptions.put("outAction", outAction);
            jobOptions.put("inputDB", database);
            jobOptions.put("mapReduce", collection);

            List<String> errors = new ArrayList<>(1);

            if (collection.isEmpty()) {
                errors.add("[Map-Reduce] Input collection required");
                collectionText.setFocus();
            }


            // Inline output needs no collection or database, so those keys stay absent from the
            // options.
            if (outAction == OutAction.INLINE) {
                return errors;
            }

            // Checks run in order and report only the first match. "$x" fails on '$',
            // "system.logs" on the system prefix and ".tmp" on the leading dot. Only a name
            // passing all checks is stored as "out".
            String coll = outField.getText().trim();
            if (coll.isEmpty()) {
                errors.add("["+getTabName()+"] Output collection missing");
            } else if (coll.startsWith("$")) {
                errors.add("["+getTabName()+"] Collection name cannot start with '$'");
            } else if (coll.startsWith("system.")) {
                errors.add("["+getTabName()+"] Collection name cannot start with 'system.'");
            } else if (coll.startsWith(".")) {
                errors.add("["+getTabName()+"] Collection name cannot start with '.'");
            } else {
                jobOptions.put("out", coll);
            }

            // The output database is written for every non-inline action.
            jobOptions.put("db", getSelectedOutDB());

            // The checkbox enabled states from activateOutFields decide which flags are sent.
            // MERGE sends both, while actions other than INLINE, MERGE and REDUCE send only
            // "sharded".
            if (outShardedCheckbox.isEnabled()) {
                jobOptions.put("sharded", outShardedCheckbox.getSelection());
            }
            if (outNonAtomicCheckbox.isEnabled()) {
                jobOptions.put("nonAtomic", outNonAtomicCheckbox.getSelection());
            }
            return errors;
        }

    }

    /** Tab with the query, sort and limit of the input data.
     */
    protected class DataInTab extends ParametersTab implements Previewable {

        /**
         * Raw texts read by getErrorsAndSetOptionsIn, and by currentStateToString when values fail
         * validation.
         */
        protected Text queryField;
        protected Text sortField;
        protected Text limitField;

        protected ModifyListener setDetailsTooltipListener = e -> setDetailsTooltip();

        /**
         * The setters ignore null arguments, so missing values keep the defaults "{ }", "{ }" and
         * an empty limit.
         */
        public DataInTab(String query, String sort, String limit) {
            super();
            tabItem.setToolTipText("Query/Sort/Limit (configure && optimize input data)");
            makeContent(this);
            setQuery(query);
            setSort(sort);
            setLimit(limit);
        }

        public DataInTab() {
            this(null,null,null);
        }

        @Override
        public Image getTabIconImage() {
            return ImageSource.getImage("/t3/utils/fc/16x16/mrt_datain.png");
        }

        // Builds the query/sort/limit call chain, or throws with the validation errors
        protected List<ShellMethodCall> makeCallChain() throws Exception {
            // Reuses the tab's own validation. Valid values become a query/sort/limit call list,
            // with 0 passed when no limit is set. Otherwise all errors are joined into the
            // exception message, which the callers show.
            Map<String, Object> options = new HashMap<>();
            List<String> errors = getErrorsAndSetOptionsIn(options);
            if (errors.isEmpty()) {
                return controller.makeShellMethodCallList(
                        StringHelpers.nullOrToString(options.get("query")),
                        StringHelpers.nullOrToString(options.get("sort")),
                        options.containsKey("limit") ? (int) options.get("limit") : 0);
            }
            throw new Exception(String.join("\n", errors));
        }

        @Override
        public void showInput() {
            // Show the whole input collection in a live view
            LiveCollectionView liveCollectionView = makeLiveCollectionViewTab("Input collection");
            try {
                liveCollectionView.showQueryResult(connection, database, collection, controller.makeShellMethodCallList("{}", "{}", 0));
            } catch (Exception ex) {
                Logger.debug(ex);
                showError(ex.getMessage());
            }
        }

        @Override
        public void showOutput() {
            // Show the filtered input in a live view
            int limit = 0;
            try {
                limit = Integer.parseInt(limitField.getText().trim());
            } catch (NumberFormatException ex) {
                // not a number; ignored
            }
            LiveCollectionView liveCollectionView = makeLiveCollectionViewTab("Filtered input data");
            try {
                liveCollectionView.showQueryResult(connection, database, collection, makeCallChain());
            } catch (Exception ex) {
                Logger.debug(ex);
                showError(ex.getMessage());
            }
        }

        @Override
        public String inputMessage() {
            return "Show input collection";
        }

        @Override
        public String outputMessage() {
            return "Show filtered input data";
        }

        @Override
        public String getTabName() {
            return "Input data";
        }

        protected void makeContent(Composite parent) {
            // Four columns: label, a field spanning two cells, and an info icon. The use checkbox
            // spans a full row above them.
            Composite content = new Composite(parent, SWT.NONE);
            content.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).create());
            content.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

            Composite useItCmp = new Composite(content, SWT.NONE);
            useItCmp.setLayout(DpiGridLayoutFactory.fillDefaults().create());
            useItCmp.setLayoutData(DpiGridDataFactory.fillDefaults().span(4,1).create());
            makeUseItButton(useItCmp, "Use filter/sort/limit");

            Label queryLabel = new Label(content, SWT.NONE);
            queryLabel.setText("Query:");
            queryField = new Text(content, SWT.BORDER);
            queryField.setText("{ }");
            queryField.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2,1).create());
            SwtUtils.createInformationIcon(content, "Optional. Filter the data that will be part of this map-reduce job");

            Label sortLabel = new Label(content, SWT.NONE);
            sortLabel.setText("Sort:");
            sortField = new Text(content, SWT.BORDER);
            sortField.setText("{ }");
            sortField.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2,1).create());
            SwtUtils.createInformationIcon(content, "Optional. Sort the data before they are fed to this map-reduce job. Must be in an existing index for this collection. Will only affect performance.");

            Label limitLabel = new Label(content, SWT.NONE);
            limitLabel.setText("Limit:");
            limitField = new Text(content, SWT.BORDER);
            limitField.setText("");
            limitField.setLayoutData(DpiGridDataFactory.fillDefaults().span(2,1).create());
            SwtUtils.createInformationIcon(content, "Optional. Specifies a maximum number of documents for the input into the map function. Leave it blank to use all documents.");

            // Enter in any of the fields shows the filtered input data
            KeyListener showCurrentQueryOnEnterListener = new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                        showOutput();
                    }
                }
            };

            queryField.addKeyListener(showCurrentQueryOnEnterListener);
            sortField.addKeyListener(showCurrentQueryOnEnterListener);
            limitField.addKeyListener(showCurrentQueryOnEnterListener);

            queryField.addModifyListener(setDetailsTooltipListener);
            sortField.addModifyListener(setDetailsTooltipListener);
            limitField.addModifyListener(setDetailsTooltipListener);
            setDetailsTooltip();
        }

        /**
         * Null arguments leave the current text; the constructor relies on this to keep the
         * defaults.
         */
        public void setQuery(String query) {
            if (query != null) {
                queryField.setText(query);
            }
        }
        public void setSort(String sort) {
            if (sort != null) {
                sortField.setText(sort);
            }
        }
        public void setLimit(String limit) {
            if (limit != null) {
                limitField.setText(limit);
            }
        }

        public void setDetailsTooltip() {
            StringBuilder tooltip = new StringBuilder();
            String query = queryField.getText().trim();
            if (!query.isEmpty()) {
                tooltip.append("Query: ");
                tooltip.append(query);
            }
            String sort = sortField.getText().trim();
            if (!sort.isEmpty()) {
                tooltip.append("\n\nSort: ");
                tooltip.append(sort);
            }
            String limit = limitField.getText().trim();
            if (!limit.isEmpty()) {
                tooltip.append("\n\nLimit: ");
                tooltip.append(limit);
            }
        }

        @Override
        public void gotSelected(boolean doSetFocus) {
            // A disabled tab focuses its checkbox instead of the query field.
            super.gotSelected(doSetFocus);
            if (doSetFocus) {
                if (getUseInJob()) {
                    queryField.setFocus();
                } else {
                    useItSelectionButton.setFocus();
                }
            }
        }

        @Override
        protected List<String> getErrorsAndSetOptionsIn(Map<String, Object> jobOptions) {
            List<String> errors = new ArrayList<>(3);

            String query = queryField.getText().trim();
            if (!query.isEmpty()) {
                String queryErr = controller.validateJsonString(query);
                if (queryErr == null) {
                    jobOptions.put("query", query);
                } else {
                    errors.add("[" + getTabName() + "] Query: " + queryErr);
                }
            }

            String sort = sortField.getText().trim();
            if (!sort.isEmpty()) {
                String sortErr = controller.validateJsonString(sort);
                if (sortErr == null) {
                    jobOptions.put("sort", sort);
                } else {
                    errors.add("["+getTabName()+"] Sort: " + sortErr);
                }
            }

            if (!limitField.getText().trim().isEmpty()) {
                try {
                    Integer limit = Integer.decode(limitField.getText().trim());
                    if (limit > 0) {
                        jobOptions.put("limit", limit);
                    } else {
                        errors.add("["+getTabName()+"] Limit: Must be greater than 0");
                    }
                } catch (NumberFormatException nfe) {
                    errors.add("["+getTabName()+"] Limit: Cannot parse number out of '"+limitField.getText()+"'");
                }
            }
            return errors;
        }
    }

    /** Tab holding the optional finalize() function.
     */
    protected class FinalizeTab extends ParametersTab implements Previewable {
        /**
         * Holds the finalize source; loadStateFromString fills it through setFinalizeFunction.
         */
        protected JsonEditor finalizeFunction;

        public FinalizeTab() {
            super();
            makeContent(this);
            tabItem.setToolTipText("Set the finalize(key, value) function");
        }

        @Override
        public Image getTabIconImage() {
            return ImageSource.getImage("/t3/utils/fc/16x16/flag_finish.png");
        }

        @Override
        public String getTabName() {
            return "finalize()";
        }

        protected void makeContent(Composite parent) {
            // The header row holds the label, an info icon and the "Use finalize" checkbox; the
            // editor below fills the rest.
            Composite content = new Composite(parent, SWT.NONE);
            content.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).create());
            content.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

            new Label(content, SWT.NONE).setText("finalize(key, reducedValue) function:");
            SwtUtils.createInformationIcon(content, StringHelpers.readTextFileFromResources(MapReduceTab.class, "/t3/dataman/infotext/finalize_function_info.txt"));

            makeUseItButton(content, "Use finalize");
            finalizeFunction = createEditor(parent);
            finalizeFunction.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
            setFinalizeFunction(StringHelpers.readTextFileFromResources(MapReduceTab.class, "/t3/dataman/infotext/finalize_function_template.txt"));
            finalizeFunction.getDocument().addDocumentListener(new IDocumentListener() {
                @Override
                public void documentAboutToBeChanged(DocumentEvent event) {
                }
                @Override
                public void documentChanged(DocumentEvent event) {
                    setDetailsTooltip();
                }
            });
        }

        /**
         * Replaces the whole document; loadStateFromString and makeContent both use it.
         */
        public void setFinalizeFunction(String text) {
            finalizeFunction.getDocument().set(text);
            setDetailsTooltip();
        }

        protected List<String> getErrorsAndSetOptionsIn(Map<String, Object> jobOptions) {
            List<String> errors = new ArrayList<>(1);
            // Stores the untrimmed text under "finalize" only when the controller finds no error.
            String finalizeErr = controller.validateFinalizeFunction(finalizeFunction.getDocument().get());
            if (finalizeErr == null) {
                jobOptions.put("finalize", finalizeFunction.getDocument().get());
            } else {
                errors.add("["+getTabName()+"] " + finalizeErr);
            }
            return errors;
        }

        public void showInput() {
            // The input to finalize() is the reduce output, so this is the inline preview with
            // finalize left out.
            asyncJobPreview("finalize() sample input", false);
        }

        public void showOutput() {
            // The same preview with finalize included, so the two tabs can be compared row by row.
            asyncJobPreview("finalize() sample output", true);
        }

        @Override
        public String inputMessage() {
            return "Sample input to the finalize() function.\n\nA custom map-reduce job will be submitted to the server with a limit of " + getInlineViewLimit();
        }

        @Override
        public String outputMessage() {
            return "Sample output of the finalize() function.\n\nA custom map-reduce job will be submitted to the server with a limit of " + getInlineViewLimit();
        }

        public void setDetailsTooltip() {
            StringBuilder tooltip = new StringBuilder();
            String finalize = finalizeFunction.getDocument().get().trim();
            if (!finalize.isEmpty()) {
                tooltip.append(finalize);
            }
        }

        @Override
        public void gotSelected(boolean doSetFocus) {
            super.gotSelected(doSetFocus);
            // A disabled tab focuses its checkbox, and an enabled one its editor.
            if (doSetFocus) {
                if (getUseInJob()) {
                    finalizeFunction.getViewer().getControl().setFocus();
                } else {
                    useItSelectionButton.setFocus();
                }
            }
        }

    }

    /** Tab holding the optional global scope.
     */
    protected class ScopeTab extends ParametersTab {

        /**
         * Holds the global scope JSON shared by all functions.
         */
        protected JsonEditor scopeJson;

        public ScopeTab() {
            super();
            makeContent(this);
            tabItem.setToolTipText("Set a global scope for all functions");
        }

        @Override
        public Image getTabIconImage() {
            return ImageSource.getImage("/t3/utils/fc/16x16/globe_place.png");
        }

        @Override
        public String getTabName() {
            return "Global scope";
        }

        protected void makeContent(Composite parent) {
            // Same header pattern as the finalize tab: label, info icon and a "Use scope" checkbox
            // above the editor.
            Composite content = new Composite(parent, SWT.NONE);
            content.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).create());
            content.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            new Label(content, SWT.NONE).setText("Set scope parameter:");
            SwtUtils.createInformationIcon(content, StringHelpers.readTextFileFromResources(MapReduceTab.class, "/t3/dataman/infotext/scope_info.txt"));

            makeUseItButton(content, "Use scope");
            scopeJson = createEditor(parent);
            scopeJson.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
            setScopeJson(StringHelpers.readTextFileFromResources(MapReduceTab.class, "/t3/dataman/infotext/scope_template.txt"));
            scopeJson.getDocument().addDocumentListener(new IDocumentListener() {
                @Override
                public void documentAboutToBeChanged(DocumentEvent event) {
                }
                @Override
                public void documentChanged(DocumentEvent event) {
                    setDetailsTooltip();
                }
            });
        }

        protected List<String> getErrorsAndSetOptionsIn(Map<String, Object> jobOptions) {
            List<String> errors = new ArrayList<>(1);
            // Scope is validated as a JSON string, and the untrimmed text is stored under "scope"
            // only when valid.
            String scopeErr = controller.validateJsonString(scopeJson.getDocument().get());
            if (scopeErr == null) {
                jobOptions.put("scope", scopeJson.getDocument().get());
            } else {
                errors.add("["+getTabName()+"] " + scopeErr);
            }
            return errors;
        }

        public void setDetailsTooltip() {
            StringBuilder tooltip = new StringBuilder();
            String scope = scopeJson.getDocument().get().trim();
            if (!scope.isEmpty()) {
                tooltip.append(scope);
            }
        }

        /**
         * Replaces the editor content; loadStateFromString calls it with the saved scope.
         */
        public void setScopeJson(String text) {
            scopeJson.getDocument().set(text);
            setDetailsTooltip();
        }

        @Override
        public void gotSelected(boolean doSetFocus) {
            super.gotSelected(doSetFocus);
            // A disabled tab focuses its checkbox, and an enabled one its editor.
            if (doSetFocus) {
                if (getUseInJob()) {
                    scopeJson.getViewer().getControl().setFocus();
                } else {
                    useItSelectionButton.setFocus();
                }
            }
        }

    }

    /** One for each map-reduce command executed
     */
    protected class OutputTab extends BaseSubTab implements MapReduceUIResultController, IExportable {

        /**
         * The title shown once the job has finished; running jobs show "Running...".
         */
        protected final String tabTitle;

        /**
         * Starts true, and setRunning(false) clears it. isExportable and exportDocuments require
         * running false and success true.
         */
        protected boolean running = true;
        protected boolean success = false;

        /**
         * These fields record what the controller reports about the output. A null outputDatabase
         * makes refresh fall back to this tab's database.
         */
        protected OutAction outAction = null;
        protected String outputDatabase = null;
        protected String outputCollection = null;
        protected boolean outputSharded = false;
        protected boolean outputNonAtomic = false;

        /**
         * The executing placeholder, disposed when setRunning(false) is called.
         */
        protected Composite progressContainer;

        /**
         * Set at construction so a duration can be computed even when the controller never reports
         * a start.
         */
        protected Date startDate = new Date();
        protected Date finishDate;
        /**
         * -1 means not reported. getDuration prefers a positive value here over the start and
         * finish dates.
         */
        protected long durationMillis = -1;

        /**
         * -1 means not reported. The details dialog shows "-" for any count that is not positive.
         */
        protected long inputCount = -1;
        protected long outputCount = -1;
        protected long emitCount = -1;

        /**
         * Created on first use by getContentContainer and shared by the error field and the result
         * views.
         */
        protected Composite contentContainer = null;
        /**
         * Stays null until the first error. Any entry makes getTabTitle add the "[error]" prefix.
         */
        protected List<String> messages = null;
        protected List<Document> inlineResults = null;

        // Result views, created on demand
        protected Text errField = null;
        /**
         * Result views are created on demand and rebuilt by refresh.
         */
        protected StaticDocumentsView inlineSDView = null;
        protected LiveCollectionView liveCollectionView = null;
        /**
         * An immutable copy of the submitted options, shown by the details dialog.
         */
        protected final Map<String, Object> jobOptions;

        /**
         * Adds a "Show details" button to a result view's toolbar row. It raises the row's column
         * count by one so the button does not wrap to a new line. The views call this before their
         * own createViewOptions, so the button is created ahead of the standard options.
         */
        protected Consumer<Composite> addShowMeDetails = new Consumer<Composite>() {
            @Override
            public void accept(Composite toolBar) {
                GridLayout layout = (GridLayout)toolBar.getLayout();
                toolBar.setLayout(DpiGridLayoutFactory.createFromDpiAwareLayout(toolBar)
                        .numColumns(layout.numColumns + 1)
                        .create());
                Button showMeOptions = new Button(toolBar, SWT.PUSH);
                showMeOptions.setText("Show details");
                showMeOptions.setLayoutData(DpiGridDataFactory.fillDefaults()
                        .align(SWT.LEFT, SWT.CENTER)
                        .create());
                showMeOptions.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        super.widgetSelected(e);
                        showJobOptionsDialog(getShell());
                    }
                });
            }
        };

        /**
         * The tab title is assigned after the base constructor, which is why the first title is
         * replaced during refresh. The options are copied into an unmodifiable map, so later edits
         * in the parameter tabs leave this tab's details unchanged. refresh then shows
         * "Running..." and selects this tab.
         */
        public OutputTab(Map<String, Object> options, String tabTitle) {
            super(dataViewTabFolder);
            this.tabTitle = tabTitle;
            setLayout(DpiGridLayoutFactory.fillDefaults().spacing(0,0).create());
            setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
            jobOptions = Collections.unmodifiableMap(new HashMap<>(options));
            tabItem.setShowClose(true);
            // The cancel action asks for confirmation under a fixed warning key, then closes the
            // result tab.
            progressContainer = SwtUtils.createExecutingPlaceholder(this, true, () -> {
                if (this.isDisposed()) {
                    return;
                }
                if (SwtUtils.showCancelWarning(getShell(), "cancel_warning_mapreduce")) {
                    tabItem.dispose();
                }
            });
            progressContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
            refresh();
        }

        /**
         * Used by asyncRunJob, so full runs are titled "Finished job".
         */
        public OutputTab(Map<String,Object> options) {
            this(options, "Finished job");
        }

        protected Composite getContentContainer() {
            // Created once and reused by all views in this tab.
            if (contentContainer != null) {
                return contentContainer;
            }
            contentContainer = new Composite(this, SWT.BORDER);
            contentContainer.setLayout(DpiGridLayoutFactory.fillDefaults().create());
            contentContainer.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
            return contentContainer;
        }

        protected LiveCollectionView getLiveCollectionView(boolean reset) {
            // Returns the existing view unless a reset is requested or the view is disposed. In
            // that case it disposes the old one and builds a fresh view in the content container.
            // The subclass adds the details button, stamps the job's duration on every result,
            // drops the toolbar, restricts the popup menu like makeLiveCollectionViewTab, and
            // reports focus to the enclosing tab.
            if (liveCollectionView != null) {
                if (reset || liveCollectionView.isDisposed()) {
                    liveCollectionView.dispose();
                } else {
                    return liveCollectionView;
                }
            }
            liveCollectionView = new LiveCollectionView(getContentContainer(),
                    appWindow.controller,
                    AppProperties.INSTANCE.getDefaultCollectionView()) {

                @Override
                protected void createViewOptions() {
                    addShowMeDetails.accept(toolbarRow);
                    super.createViewOptions();
                }

                @Override
                public void showResult(QueryResult result, boolean displayDocsCount) {
                    // The shown duration is the job's duration, not the time of the follow-up
                    // query; it may be null if no timing was reported.
                    if (result != null) {
                        result.setDuration(OutputTab.this.getDuration());
                    }
                    super.showResult(result, displayDocsCount);
                }

                protected void createToolBar() {
                }

                @Override
                protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
                    DocsView.MenuItemStates newStates = new DocsView.MenuItemStates();
                    newStates.mnCollectionCopyValue = states.mnCollectionCopyValue;
                    newStates.mnCollectionCopyMultiple = states.mnCollectionCopyMultiple;
                    newStates.mnExpand = states.mnExpand;
                    newStates.mnExpandRecursive = states.mnExpandRecursive;
                    newStates.mnCollapse = states.mnCollapse;
                    newStates.mnCollectionRefresh = states.mnCollectionRefresh;
                    newStates.mnUpdateRemoveDialog = false;
                    newStates.mnPasteDocument = false;
                    newStates.mnAddDocument = false;
                    super.fillPopupMenu(menu, newStates);
                }

                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    MapReduceTab.this.handleFocusGained();
                }
            };
            liveCollectionView.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,true).create());
            liveCollectionView.setActivateExport(true);
            liveCollectionView.setExportText("Map-Reduce job results");
            return liveCollectionView;
        }

        protected StaticDocumentsView getInlineSDView(boolean reset) {
            // Same reuse-or-rebuild rule as getLiveCollectionView. This view shows the inline
            // result documents, with the details button and the job's duration added.
            if (inlineSDView != null) {
                if (reset || inlineSDView.isDisposed()) {
                    inlineSDView.dispose();
                } else {
                    return inlineSDView;
                }
            }
            inlineSDView = new StaticDocumentsView(getContentContainer(),
                    appWindow.controller,
                    AppProperties.INSTANCE.getDefaultCollectionView(),
                    true) {

                @Override
                protected void createViewOptions() {
                    addShowMeDetails.accept(toolbarRow);
                    super.createViewOptions();
                }

                @Override
                public void showResult(QueryResult result, boolean displayDocsCount) {
                    if (result != null) {
                        result.setDuration(OutputTab.this.getDuration());
                    }
                    super.showResult(result, displayDocsCount);
                }

                @Override
                public void gotOverallFocus() {
                    super.gotOverallFocus();
                    MapReduceTab.this.handleFocusGained();
                }
            };
            inlineSDView.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,true).create());
            inlineSDView.setActivateExport(true);
            inlineSDView.setExportText("Map-Reduce job results");
            return inlineSDView;
        }

        protected Text getErrField(boolean reset) {
            // Same reuse-or-rebuild rule. The field is read-only and wraps. moveAbove(null) makes
            // it the first child, so errors show above any result view.
            if (errField != null) {
                if (reset || errField.isDisposed()) {
                    errField.dispose();
                } else {
                    return errField;
                }
            }
            errField = new Text(getContentContainer(), SWT.BORDER | SWT.WRAP | SWT.MULTI);
            errField.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,true).create());
            errField.setEditable(false);
            errField.moveAbove(null);
            return errField;
        }

        protected Duration getDuration() {
            // A reported duration wins. Otherwise the dates give the span: a start at 1000 ms and
            // a finish at 3500 ms yield 2500 ms. Without both dates the result is null.
            if (durationMillis > 0) {
                return Duration.ofMillis(durationMillis);
            }
            if (startDate != null && finishDate != null) {
                return Duration.ofMillis(finishDate.getTime() - startDate.getTime());
            }
            return null;
        }

        @Override
        public String getTabTitle() {
            String title;
            if (running) {
                title = "Running...";
            } else {
                title = tabTitle == null ? "..." : tabTitle;
            }
            if (messages != null && !messages.isEmpty()) {
                return "[error] " + title;
            }
            return title;
        }

        public void setInlineResults(List<Document> results) {
            // Copies the list, so later changes to the caller's list do not affect the display.
            inlineResults = new ArrayList<>(results);
        }

        public void refresh() {
            // Does nothing on a disposed tab. The refresh rebuilds the error field and the inline
            // view whenever their data exists. The live collection view appears only when an
            // output collection is set and the job finished successfully. The tab is then laid out
            // and selected, and it reports focus only if it already had it.
            if (this.isDisposed()) {
                return;
            }

            Runnable doRefresh = () -> {
                tabItem.setText(getTabTitle());

                if (messages != null) {
                    getErrField(true).setText(String.join("\n\n", messages));
                }
                // For inline results, keep the documents
                if (inlineResults != null) {
                    getInlineSDView(true).showDocuments(inlineResults);
                }
                // For results written in a collection, show the entire collection in a normal collection view
                if (outputCollection != null && !running && success) {
                    try {
                        getLiveCollectionView(true).showQueryResult(connection, outputDatabase == null ? database : outputDatabase, outputCollection, controller.makeShellMethodCallList("{}", "{}", 0));
                    } catch (Exception ex) {
                        Logger.error(ex);
                        // A failed collection query is appended to the error field, reusing an
                        // existing field or creating one.
                        getErrField(false).append("\n\n" + ex.getMessage());
                    }
                }

                // This is needed in order for the newly show content to actually show.
                getContentContainer().layout();

                // Every refresh selects this result tab, so the latest update comes to the front.
                tabFolder.setSelection(tabItem);
                if (tabFolder.isFocusControl() || tabItem.getControl().isFocusControl()) {
                    handleFocusGained();
                }
            };
            try {
                // checkWidget throws SWTException when called off the UI thread, and on a disposed
                // widget. The refresh then goes to asyncExec, so controller threads can call
                // refresh directly.
                checkWidget();
                doRefresh.run();
            } catch (SWTException ex) {
                Display.getDefault().asyncExec(doRefresh);
            }
        }

        @Override
        public boolean exportDocuments() {
            // Inline results win over an output collection. A finished successful job with neither
            // is only logged.
            if (!running && success) {
                if (inlineResults != null) {
                    return getInlineSDView(false).exportDocuments();
                } else if (outputCollection != null) {
                    return getLiveCollectionView(false).exportDocuments();
                } else {
                    Logger.error("Job has successfully finished but no result references exist.");
                }
            }

            return false;
        }

        //////////////////////////////////////////////////////////////////////////////////////
        // Callback

        // When the job stops running, the progress placeholder is removed
        public void setRunning(boolean running) {
            // Ignored once the tab is disposed. The finish date is taken on the first stop unless
            // setFinishDate already set it. The placeholder is removed later on the UI thread, and
            // layout(true, true) lets the results take its space. No refresh happens here;
            // notifyError and the controller call it.
            if (this.isDisposed()) {
                return;
            }
            this.running = running;
            if (!running && finishDate == null) {
                finishDate = new Date();
            }
            if (!running) {
                getDisplay().asyncExec(() -> {
                    if (this.isDisposed()) {
                        return;
                    }
                    progressContainer.dispose();
                    layout(true, true);
                });
            }
        }

        // A fatal error ends the job: setRunning(false) and refresh. Otherwise the message is only collected.
        public void notifyError(String errMsg, boolean isFatal) {
            // A null message is stored as "Error". Non-fatal messages wait for the next refresh. A
            // fatal one stops the job and refreshes at once, which also adds "[error]" to the
            // title.
            if (messages == null) {
                messages = new ArrayList<>();
            }
            if (errMsg != null) {
                messages.add(errMsg);
            } else {
                messages.add("Error");
            }
            if (isFatal) {
                setRunning(false);
                refresh();
            }
        }

        /**
         * The counts are only stored; the details dialog shows them.
         */
        public void setInputCount(long count) {
            inputCount = count;
        }

        public void setOutputCount(long count) {
            outputCount = count;
        }

        public void setEmitCount(long count) {
            emitCount = count;

        }
        /**
         * A positive value takes priority over the dates in getDuration.
         */
        public void setDuration(long millis) {
            durationMillis = millis;
        }

        /**
         * A non-null name lets refresh show the output collection once the job has succeeded.
         */
        public void setOutputCollection(String name) {
            outputCollection = name;
        }
        public void setOutputDatabase(String name) {
            outputDatabase = name;
        }

        public void setStartDate(Date date) {
            startDate = date;
        }

        public void setFinishDate(Date date)  {
            finishDate = date;
        }

        /**
         * Together with running, this decides whether results can be exported and the collection
         * view shown.
         */
        public void setSuccess(boolean wasSuccessful) {
            success = wasSuccessful;
        }

        public void setAction(OutAction action) {
            outAction = action;
        }

        public void setSharded(boolean sharded) {
            outputSharded = sharded;
        }

        public void setNonAtomic(boolean nonAtomic) {
            outputNonAtomic = nonAtomic;
        }

        // Remove the result tab
        public void closeResultTab() {
            // Closing runs on the UI thread later, so the controller can call this from any
            // thread.
            getDisplay().asyncExec(() -> this.close());
        }

        // Blocks until the user has answered on the UI thread
        public boolean userPermits(String question) {
            // syncExec blocks the calling thread until the dialog is answered. The one-element
            // array carries the answer out of the lambda. The don't-ask-again key includes the
            // question text, so each distinct question is remembered on its own. "Yes", index 0,
            // returns true.
            Boolean[] answer = { false };
            getDisplay().syncExec(() ->
                    answer[0] = MessageDialogs.openDontAskAgainDialog(
                            getShell(),
                            "Map-Reduce Job",
                            question,
                            MessageDialog.CONFIRM,
                            "MapReduceJobs_userPermits_" + question,
                            "Yes",
                            "No",
                            true, 1) == 0);
            return answer[0];
        }



        // Shows the statistics, options and functions of the job
        protected void showJobOptionsDialog(Shell parent) {
            // create() must come before open() so the dialog's shell title is set before it is
            // shown.
            SmartSizeDialogBase dlg = new JobOptionsDialog(parent);
            dlg.create();
            dlg.open();
        }

        protected class JobOptionsDialog extends SmartSizeDialogBase {

            /**
             * Each text field starts with this value, and updateContents replaces it with the real
             * content.
             */
            protected static final String INITVALUE = "1234567890123456789012324567890"; // placeholder text set before the real content
            protected TabFolder dialogTabFolder;

            /**
             * The dialog's only button; pressing it closes the dialog.
             */
            int BUTTON_ID_OK = 1;

            /**
             * Filled while the dialog area is built and run by updateContents after the base class
             * is done.
             */
            protected List<Runnable> contentUpdaters = new ArrayList<>();

            public JobOptionsDialog(Shell parent) {
                super(parent);
            }

            protected boolean isResizable() {
                return true;
            }

            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                createButton(parent, BUTTON_ID_OK, "OK", true);
            }

            @Override
            protected void buttonPressed(int buttonId) {
                if (buttonId == BUTTON_ID_OK) {
                    close();
                }
            }

            @Override
            public void create() {
                // The shell only exists after super.create(), so the title is set afterwards.
                super.create();
                setShellText("Parameters");
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                // Builds an information tab, then one editor tab for each of map, reduce, finalize
                // and scope that appears in the job options.
                parent = (Composite) super.createDialogArea(parent);
                parent.setLayout(DpiGridLayoutFactory.fillDefaults().margins(5,5).create());
                parent.setLayoutData(DpiGridDataFactory.fillDefaults().indent(5,5).grab(true,true).create());

                new Label(parent, SWT.NONE).setText("Parameters submitted to this job");

                dialogTabFolder = new TabFolder(parent, SWT.NONE);
                dialogTabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,true).create());

                createInfoTab();

                createJsonTab("map", "map()", "The map() function used");
                createJsonTab("reduce", "reduce()", "The reduce() function used");
                createJsonTab("finalize", "finalize()", "The finalize() function used");
                createJsonTab("scope", "Global scope", "Global scope for all functions");

                return dialogTabFolder;
            }

            protected TabItem createInfoTab() {
                // Timings go in the left column and counts in the right. Option lines appear only
                // when at least one known key is present. Two blank labels leave space at the
                // bottom.
                TabItem infoTab = new TabItem(dialogTabFolder, SWT.NONE);
                Composite infoTabArea = new Composite(dialogTabFolder, SWT.NONE);
                infoTabArea.setLayout(DpiGridLayoutFactory.fillDefaults().margins(5, 5).create());
                infoTabArea.setLayoutData(DpiGridDataFactory.fillDefaults().create());

                infoTab.setControl(infoTabArea);
                infoTab.setText("Information");

                Composite columnedArea = new Composite(infoTabArea, SWT.NONE);
                columnedArea.setLayout(DpiGridLayoutFactory.fillDefaults().equalWidth(true).numColumns(2).create());
                columnedArea.setLayoutData(DpiGridDataFactory.fillDefaults().create());

                Composite leftColumn = new Composite(columnedArea, SWT.NONE);
                leftColumn.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
                leftColumn.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(5,5).create());

                Composite rightColumn = new Composite(columnedArea, SWT.NONE);
                rightColumn.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
                rightColumn.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(5,5).create());

                createStatLine(leftColumn, "Status:", running ? "in progress" : "finished");
                createStatLine(leftColumn, "Started:", startDate == null ? "-" : startDate.toString());
                createStatLine(leftColumn, "Finished:", finishDate == null ? "-" : finishDate.toString());
                Duration durationObj = getDuration();
                String duration;
                if(durationObj != null) {
                    duration = StringHelpers.durationToString(durationObj);
                } else {
                    duration = "-";
                }
                createStatLine(leftColumn, "Duration:", duration);

                // Zero and the -1 default both show "-". An emit count of 0 therefore reads the
                // same as an unreported one.
                createStatLine(rightColumn, "Input count:", inputCount > 0 ? inputCount + "" : "-");
                createStatLine(rightColumn, "Emit count:", emitCount > 0 ? emitCount + "" : "-");
                createStatLine(rightColumn, "Output count:", outputCount > 0 ? outputCount + "" : "-");

                // A one-element array, because the lambda below cannot assign a local variable.
                final boolean[] haveInfo = {false};
                // Set to true if any of the info keys is present
                Arrays.asList("out", "outAction", "db", "query", "sort", "limit", "nonAtomic", "sharded", "inputDB", "mapReduce").forEach(key -> {
                    if (jobOptions.containsKey(key)) {
                        haveInfo[0] = true;
                    }
                });
                if (haveInfo[0]) {
                    Composite textAreas = new Composite(infoTabArea, SWT.NONE);
                    textAreas.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(3).create());
                    textAreas.setLayoutData(DpiGridDataFactory.fillDefaults().indent(5, 5).grab(true, false).create());

                    createInfoLine(textAreas, "inputDB", "Input database:", "The database containing the input collection");
                    createInfoLine(textAreas, "mapReduce", "Input collection:", "The collection with the input documents");
                    createInfoLine(textAreas, "query", "Input filter query:", "The query filtering input documents before map()");
                    createInfoLine(textAreas, "sort", "Input sort:", "The query sorting input documents before map()");
                    createInfoLine(textAreas, "limit", "Input limit:", "The max number of input documents used");
                    createInfoLine(textAreas, "outAction", "Output:", "How the output is produced");
                    createInfoLine(textAreas, "db", "Output database:", "The database for the output collection");
                    createInfoLine(textAreas, "out", "Output collection:", "The output collection for the results");
                    createInfoLine(textAreas, "sharded", "Sharded output:", "Whether the output collection is sharded (if option is already supported)");
                    createInfoLine(textAreas, "nonAtomic", "Non-atomic output:", "Whether the output database is locked during post-processing");
                }

                new Label(infoTabArea, SWT.NONE).setText("    ");
                new Label(infoTabArea, SWT.NONE).setText("    ");

                return infoTab;
            }

            protected void createStatLine(Composite parent, String title, String content) {
                // Adds a label and a read-only text. The real content is applied later by an
                // updater, with null turned into an empty string.
                Label titleLbl = new Label(parent, SWT.NONE);
                titleLbl.setLayoutData(DpiGridDataFactory.swtDefaults().create());
                titleLbl.setText(title);

                Text text = new Text(parent, SWT.SINGLE | SWT.READ_ONLY | SWT.H_SCROLL);
                text.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,false).align(SWT.FILL, SWT.CENTER).create());
                text.setText(INITVALUE);
                contentUpdaters.add(() -> text.setText(Strings.nullToEmpty(content).trim())); // in case of a null String
            }

            protected void createInfoLine(Composite parent, String key, String title, String tooltip) {
                // Keys that are absent or blank add no row. Multi-line values get a multi-line
                // text with vertical scrolling. Each row fills the three grid columns with a
                // label, the text, and either an info icon or an empty label, so the rows stay
                // aligned.
                String txt = StringHelpers.nullToEmpty(jobOptions.get(key)).trim();
                if (!txt.isEmpty()) {

                    Label titleLbl = new Label(parent, SWT.NONE);
                    titleLbl.setText(title);
                    titleLbl.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).create());
                    int style = SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL;
                    if (!txt.contains("\n")) {
                        style |= SWT.SINGLE;
                    } else {
                        style |= SWT.V_SCROLL | SWT.MULTI;
                    }
                    Text text = new Text(parent, style);
                    text.setText(INITVALUE);
                    contentUpdaters.add(() -> text.setText(txt));
                    text.setLayoutData(DpiGridDataFactory.fillDefaults()
                            .grab(true, false)
                            .align(SWT.FILL, SWT.CENTER)
                            .create());

                    if (tooltip.isEmpty()) {
                        new Label(parent, SWT.NONE);
                    } else {
                        SwtUtils.createInformationIcon(parent, tooltip);
                    }
                }
            }

            @Override
            protected void updateContents() {
                // Runs the base update first, then replaces every placeholder in the order the
                // lines were created.
                super.updateContents();
                contentUpdaters.forEach(Runnable::run);
            }

            protected TabItem createJsonTab(String key, String title, String tooltip) {
                // Adds a tab only for keys in the job options, trimming the value's text into an
                // editor. It returns null when the key is absent.
                if (jobOptions.containsKey(key)) {
                    TabItem jsonTab = new TabItem(dialogTabFolder, SWT.NONE);

                    JsonEditor editor = new JsonEditor(dialogTabFolder, SWT.NONE, 21);
                    jsonTab.setControl(editor);
                    editor.getDocument().set(jobOptions.get(key).toString().trim());
                    editor.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());

                    if (title != null) {
                        jsonTab.setText(title);
                    }
                    if (tooltip != null) {
                        jsonTab.setToolTipText(tooltip);
                    }
                    return jsonTab;
                }
                return null;
            }
        }
    }


    private String getUserName() {
        // Returns "" when there is no connection or no current user, which keeps the user widgets
        // hidden.
        String userName = "";
        if ((connection != null) && (connection.getCurrentUser() != null)) {
            userName = connection.getCurrentUser().getName();
        }

        return userName;
    }

    protected void showError(String errMSg, String title) {
        // Errors appear in an information dialog under the given title.
        MessageDialog.openInformation(getShell(), title, errMSg);
    }

    protected void showError(String errMsg) {
        // Default title for the one-argument form.
        showError(errMsg, "Error");
    }

}
