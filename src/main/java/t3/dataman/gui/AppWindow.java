package t3.dataman.gui;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.ui.CompareSyncController;
import t3.datacomp.ui.ComparisonSet;
import t3.datacomp.ui.ComparisonTab;
import t3.datacomp.ui.ResultsTab;
import t3.dataman.gui.collection.AddCollectionDialog;
import t3.dataman.gui.collection.EditValidatorDialog;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.mapreduce.MapReduceTab;
import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.dataman.gui.statsview.AllCollectionStatsTab;
import t3.dataman.gui.statsview.CollectionStatsTab;
import t3.dataman.gui.statsview.DatabaseStatsTab;
import t3.dataman.gui.statsview.ExplainTab;
import t3.dataman.gui.statsview.IndexPropertiesTab;
import t3.dataman.gui.statsview.ServerBuildInfoTab;
import t3.dataman.gui.statsview.ServerStatusChartsTab;
import t3.dataman.gui.statsview.ServerStatusTab;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.storedjs.StoredJSManager;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.dataman.gui.welcometab.WelcomeTabFactory;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.gui.AnalysisController;
import t3.schemaexplorer.gui.AnalysisTab;
import t3.utils.ArrayHelpers;
import t3.utils.Connected;
import t3.utils.Edition;
import t3.utils.HandlesFocus;
import t3.utils.Index.IndexInfo;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.PathScanner;
import t3.utils.QueryResult;
import t3.utils.Refreshable;
import t3.utils.ScriptableControl;
import t3.utils.TreeScanner;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.backgroundoperationui.BackgroundOperationTree;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connectiontreemodel.ReplicaMemberNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionPool;
import t3.utils.connman.ProgressTrackerDialog;
import t3.utils.connman.RecentConnection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.IExportable;
import t3.utils.document.SyncType;
import t3.utils.export.CopyCollectionDialog;
import t3.utils.export.CopyMode;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportCollectionsDialog;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.export.ImportCollectionsDialog;
import t3.utils.export.ImportDocumentsWizard;
import t3.utils.export.ImportWizardDialog;
import t3.utils.export.JsonOptions;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.AboutDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.gui.dialogs.VersionChooserDialog;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.gui.osx.CocoaUIEnhancer;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutableNotFoundException;
import t3.utils.properties.ShellExecutablePath.Source;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.ssh.SshException;
import t3.utils.swt.ColorPickerUtils;
import t3.utils.swt.Colored;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;
import t3.utils.userrolemanagement.UserManagementController;

/**
 * Owns the shell and all global widgets; getNotificationBar satisfies NotificationHost by
 * returning the bar built in createContents. Its methods are called by OpenConnectionsTree, the
 * tabs and the controller, and the ones that touch widgets must run on the display thread, as SWT
 * requires; callbacks that may arrive from elsewhere are posted with asyncExec before they touch
 * widgets.
 */
public class AppWindow implements NotificationHost
{
	/**
	 * Which kind of tab the toolbar Export and Import buttons act on. The enableToolbar* profiles
	 * set it, and _export, _import, disableExportButton and enableCollectionMenu read it; None
	 * sends export and import to the connection tree instead of to a tab.
	 */
	public static enum ExportTab {
		CollectionView, AggregationView, IntelliShellView, MapReduceView, None
	}

    // The application main window.
    private final Shell shell;

    /**
     * Assigned by setController after construction. Menu, toolbar and tab actions call it without
     * a null check, so it must be set before the window takes input, and open() also calls it when
     * the preference to show the connection manager at startup is on.
     */
    public DatabaseController controller;

    /**
     * Created in createBackgroundOperationTree. Its cancel callback passes the task id stored on
     * an operation to controller.cancelTask, and every export, import and copy in this class
     * registers its operations here.
     */
    public BackgroundOperationController backgroundOperationController;

    /**
     * Set by setAnalysisController, which also registers the callback that opens a documents tab
     * for an analysis result; createAnalysisResultTab hands it to each AnalysisTab.
     */
    public AnalysisController analysisController;

    /**
     * Icons loaded through ImageSource in the constructor and reused by the toolbar; unlike
     * appIcons, the shell's dispose listener in this class does not dispose them.
     */
    final Image   iconConn16x16;

    final Image   iconConn24x24;

    final Image   iconDB16x16;

    final Image   iconColl16x16;

    final Image   iconFind24x24;

    final Image   iconImport24x24;

    final Image   iconExport24x24;

    final Image   iconAggregation24x24;

    final Image   iconIntelliShell24x24;

    final Image   iconUsers24x24;

    final Image   iconRoles24x24;

    final Image   iconSE24x24;

    final Image   iconDCS24x24;

    final Image   iconFeedback24x24;

    final Image   iconExecute24x24;

    /**
     * Seven application icons created from descriptors, one per size in the constructor's file
     * list, in order from 16 to 256 pixels. They are installed as the JFace default images and
     * disposed by the shell's dispose listener.
     */
    final List<Image> appIcons;

    /**
     * Help menu item for the license manager, created in createHelpMenu; it stays enabled in every
     * profile.
     */
    MenuItem      mnShowLicenseManager;

    /**
     * Menu items kept as fields so the enable* methods and the profiles can switch them as the
     * selected tab changes; items that only a menu's own menuShown listener touches are kept as
     * locals instead.
     */
    private AccMenuItem mnFileOpenIntelliShell;

    private AccMenuItem mnFileOpenScript;

    private AccMenuItem mnFileSaveScript;

    private AccMenuItem mnFileSaveScriptAs;

    private AccMenuItem mnFileAddDatabase;

    private AccMenuItem mnFileShowServerStatusCharts;

    private AccMenuItem mnFileShowServerStatus;

    private AccMenuItem mnFileShowServerBuildInfo;

    private AccMenuItem mnDatabaseAddCollection;

    private AccMenuItem mnDatabaseUsers;

    private AccMenuItem mnCollectionOpen;

    private AccMenuItem mnCollectionOpenAggregation;

    private AccMenuItem mnCollectionOpenMapReduce;

    private AccMenuItem mnCollectionQueryBuilder;

    /**
     * Document-level collection items: enableCollectionMenu turns Add Document on only when a
     * collection tab is the context, and the Collection menu's menuShown listener uses its state
     * to enable the Update, Remove and Import items.
     */
    protected AccMenuItem mnCollectionAddDoc;

    protected AccMenuItem mnCollectionAddValidator;

    private AccMenuItem mnIndexModify;

    /**
     * Enabled only by enableGridFSMenu, which the GridFS profile and the tree selection code call.
     */
    AccMenuItem           mnGridFSOpen;

    /**
     * Refresh View keeps a permanent accelerator; each profile decides whether it is enabled, and
     * the View menu's menuShown listener leaves its state untouched.
     */
    protected AccMenuItem mnRefreshView;

    protected AccMenuItem mnTreeView;

    protected AccMenuItem mnTableView;

    protected AccMenuItem mnJsonView;

    protected AccMenuItem mnCloseTab;

    protected AccMenuItem mnNextTab;

    protected AccMenuItem mnPrevTab;

    protected AccMenuItem mnSplitVertical;

    protected AccMenuItem mnSplitHorizontal;

    protected AccMenuItem mnSearchQueryHistory;

    /**
     * Toolbar buttons created in createContents. Except Connect, Compare and Feedback they start
     * disabled, and the profiles and enable* methods switch them as the selection changes.
     */
    private ToolItem      tbitNewConn;

    private ToolItem      tbitAggregation;

    private ToolItem      tbitMapReduce;

    private ToolItem      tbitIntelliShell;

    private ToolItem      tbitImport;

    private ToolItem      tbitExport;

    private ToolItem      tbitUsers;

    private ToolItem      tbitRoles;

    /**
     * Created only in the Pro and Enterprise editions and null otherwise, which is why the code
     * touches it through SwtUtils.enable rather than calling setEnabled directly.
     */
    private ToolItem tbitSE = null;

    /**
     * Also null outside the Pro and Enterprise editions. No method in this class disables it, so
     * once created it stays enabled in every profile.
     */
    private ToolItem      tbitDCS                     = null;

    /**
     * Sits between the toolbar and the main sash as the second row of the shell's one-column grid.
     */
    private NotificationBar notificationBar;

    // Global UI elements and controllers
    private DTabFolderComposite splitViewFolders;

    /**
     * Null after closeWelcomeTab. The item-moved callback set in showWelcomeTab keeps this field
     * pointing at the replacement DTabItem when the Welcome tab is moved.
     */
    private DTabItem            welcomeTabItem;

  /**
   * Most actions read its getConnTree() selection and use only sel[0], even when several nodes are
   * selected; the drop, clear and copy actions use its getActionable* lists instead.
   */
  private OpenConnectionsTree openConnectionsTree = null;

    /**
     * Non-null only while the preferences dialog is open. A second request brings that dialog
     * forward instead of opening another, and a finally block clears the field however the dialog
     * ends.
     */
    private PropertiesDialog preferencesDialog;

    /**
     * Starts as None, so until a profile runs, Export and Import go to the connection tree.
     */
    private ExportTab exportTab = ExportTab.None;

    /**
     * One-line bar shown below the tree while the operations pane is minimized. minimizeTaskBar
     * and maximizeTaskBar toggle its heightHint between SWT.DEFAULT and 0 together with its
     * visibility.
     */
    private Composite minimizedTaskBar;

    /* background operation elements - begin */
    private BackgroundOperationTree backgroundOperationTree;

    /**
     * Label in the minimized bar. The operation controller's update listener rewrites it with the
     * number of running operations.
     */
    private              Label lblMinimizedBar                    = null;

    /**
     * Grid holding lhsSplitView above minimizedTaskBar. Its verticalSpacing is set to the sash
     * width while the pane is minimized and to 0 while it is shown, so the gap between tree and
     * bar matches the sash gap.
     */
    private Composite lhsContainer;

    /**
     * Vertical sash with the connection tree on top and the operations pane below, weighted 70 to
     * 30. Minimizing the pane maximizes the tree control, which hides the pane without disposing
     * it.
     */
    private DpiSashForm lhsSplitView;

    /**
     * Loads the icon set, creates the shell and all its contents, then restores the saved window
     * geometry. The shell is not shown here, open() does that, and setController must be called
     * before the window is used.
     */
    public AppWindow(Display display)
    {
        // Capacity seven matches the seven files loaded below.
        appIcons = new ArrayList<>(7);

        // Picks the icon folder: mac on macOS and windows on every other system, Linux included.
        String os = "windows";
        if (OperatingSystem.isMac())
        {
            os = "mac";
        }

        // Picks the edition folder for the icons. Enterprise is tested before Pro, so an edition
        // that reports both gets the enterprise icons; any edition that is neither uses core.
        String edition;
        if (t3.utils.Edition.isEnterprise())
        {
            edition = "enterprise";
        }
        else if (t3.utils.Edition.isPro())
        {
            edition = "";
        }
        else
        {
            edition = "core";
        }

        String[] files = {"16.png", "24.png", "32.png", "40.png", "48.png", "128.png", "256.png"};
        for (String file : files)
        {
            // createImage allocates a native image for each file; these are the images the shell's
            // dispose listener releases.
            appIcons.add(ImageDescriptor.createFromFile(
                AppWindow.class, String.format("/t3/dataman/icons/%s/%s/%s", os, edition, file)).createImage());
        }

        // The JFace default images apply to every Window opened later, so dialogs show the same
        // icon set as the shell. Indexing 0 to 6 needs all seven images in the list.
        Window.setDefaultImages(new Image[]{
            appIcons.get(0),
            appIcons.get(1),
            appIcons.get(2),
            appIcons.get(3),
            appIcons.get(4),
            appIcons.get(5),
            appIcons.get(6)
        });

        // A normal resizable top-level window with title, close, minimize and maximize controls.
        shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);

        // Reads back the defaults just installed, so the shell and the JFace dialogs share one set
        // of images.
        shell.setImages(Window.getDefaultImages());

        iconConn24x24 = ImageSource.getImage("/t3/utils/fc/24x24/connect.png");
        iconConn16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png");
        iconDB16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
        iconColl16x16 = ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png");
        iconFind24x24 = ImageSource.getImage("/t3/utils/fc/24x24/find.png");
        iconImport24x24 = ImageSource.getImage("/t3/utils/fc/24x24/import_tn.png");
        iconExport24x24 = ImageSource.getImage("/t3/utils/fc/24x24/export_tn.png");
        iconAggregation24x24 = ImageSource.getImage("/t3/utils/fc/24x24/aggregation_gt.png");
        iconIntelliShell24x24 = ImageSource.getImage("/t3/utils/fc/24x24/intellishell_gt.png");
        iconUsers24x24 = ImageSource.getImage("/t3/utils/fc/users/24x24/group_3t.png");
        iconRoles24x24 = ImageSource.getImage("/t3/utils/fc/roles/24x24/script_key_3t.png");
        iconSE24x24 = ImageSource.getImage("/t3/utils/fc/24x24/chart_pie.png");
        iconDCS24x24 = ImageSource.getImage("/t3/utils/fc/24x24/edit_diff.png");
        iconFeedback24x24 = ImageSource.getImage("/t3/utils/fc/24x24/feedback.png");
        iconExecute24x24 = ImageSource.getImage("/t3/utils/fc/se/24x24/run.png");

        // Must run after the icons are loaded, because the toolbar items are given these images
        // while they are built.
        createContents();
        // Called once the contents exist; the saved size, location and maximized state are kept
        // under keys starting with AppWindow.shell.
        SwtUtils.enableRememberSizeLocationMaximized(shell, "AppWindow.shell.");
        // Sets up the SyncType colours against this window's display.
        SyncType.initColours(display);
    }

    public Shell getShell()
    {
        return shell;
    }

    /**
     * Shows the shell. When the preference asks for the connection manager at startup,
     * controller.connect() is queued with asyncExec, so it runs on a later pass of the event loop,
     * after the shell is visible and this method has returned.
     */
    public void open()
    {
        shell.open();

        if (AppProperties.INSTANCE.isShowConnectionManagerOnStartup())
        {
            shell.getDisplay().asyncExec(() -> controller.connect());
        }
    }

    /**
     * Repaints the tab area, which reruns the paint listeners that draw the coloured strips above
     * the tabs.
     */
    public void redrawTabs()
    {
        splitViewFolders.redraw();
    }

    /**
     * Create contents of the window.
     */
    protected void createContents()
    {
        // Read once and passed to the menu builders, which use it to place About, Preferences and
        // Exit differently on macOS.
        final boolean isMacOSX = OperatingSystem.isMac();

        // One column with no spacing or margins; its rows are the toolbar, the notification bar
        // and the main sash, in creation order.
        shell.setLayout(DpiGridLayoutFactory.swtDefaults()
                                            .numColumns(1)
                                            .equalWidth(false)
                                            .spacing(0, 0)
                                            .margins(0, 0)
                                            .extendedMargins(0, 0, 0, 0)
                                            .create());

        // Menus are built before the toolbar and the panes, so the menu item fields already exist
        // when any enable* method runs.
        Menu menuBar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menuBar);

        createFileMenu(menuBar, isMacOSX);
        createEditMenu(menuBar);
        createDatabaseMenu(menuBar);
        createCollectionMenu(menuBar);
        createIndexMenu(menuBar);
        createDocumentMenu(menuBar);
        createGridFSMenu(menuBar);
        createViewMenu(menuBar);
        createHelpMenu(menuBar, isMacOSX);

        // Shell.getToolBar() returns a platform-provided toolbar where one exists and null
        // otherwise; in that case a flat ToolBar is created as the first row of the grid.
        ToolBar toolBar = shell.getShell().getToolBar();
        if (null == toolBar)
        {
            toolBar = new ToolBar(shell, SWT.FLAT);
        }

        toolBar.setLayoutData(DpiGridDataFactory.swtDefaults()
                                                .align(SWT.FILL, SWT.FILL)
                                                .span(1, 1)
                                                .grab(true, false)
                                                .create());

        tbitNewConn = new ToolItem(toolBar, SWT.DROP_DOWN);
        tbitNewConn.setText("Connect");
        tbitNewConn.setImage(iconConn24x24);
        // An effectively final copy of toolBar, which the listener below needs because toolBar
        // itself is reassigned above.
        ToolBar finalToolBar = toolBar;
        tbitNewConn.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // SWT.ARROW in the detail field means the drop-down arrow of the button was
                // clicked: that builds a popup of recent connections. A click on the button itself
                // opens the connection manager through controller.connect().
                if (e.detail == SWT.ARROW)
                {
                    Menu connectMenu = new Menu(shell, SWT.POP_UP);
                    // Each recent entry's id string is parsed into a UUID and looked up in the
                    // connection manager; entries whose connection no longer exists come back null
                    // and are filtered out. The ids must be UUID strings, since UUID.fromString
                    // rejects anything else with an IllegalArgumentException.
                    controller.getRecentConnections().stream()
                              .map(RecentConnection::getConnectionId)
                              .map(UUID::fromString)
                              .map(controller.getConnectionManager()::getConnectionInfo)
                              .filter(connectionInfo -> connectionInfo != null)
                              .forEach(connectionInfo -> {
                                  MenuItem miRecentConnect = new AccMenuItem(connectMenu, SWT.PUSH);
                                  miRecentConnect.setText(connectionInfo.getName());
                                  // A 16 by 16 tile in the connection's colour serves as the
                                  // item's icon.
                                  miRecentConnect.setImage(ImageSource.getColorTile(
                                      connectionInfo.getColorStore().getColor(), 16, 16));

                                  miRecentConnect.addSelectionListener(new SelectionAdapter()
                                  {
                                      @Override
                                      public void widgetSelected(SelectionEvent e)
                                      {
                                          // Connects directly to the stored connection; the null
                                          // third argument means no particular replica member, as
                                          // opposed to replicaMemberDirectConnect.
                                          controller.connectTo(connectionInfo,
                                                               new ProgressTrackerDialog(getShell()),
                                                               null);
                                      }
                                  });
                              });

                    // Places the popup just below the button: the bounds are in toolbar
                    // coordinates, so the bottom-left point (x, y + height) is converted with
                    // toDisplay. For example bounds (40, 0, 60, 32) give the toolbar point (40,
                    // 32) before conversion.
                    Rectangle rect = tbitNewConn.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);

                    pt = finalToolBar.toDisplay(pt);
                    connectMenu.setLocation(pt.x, pt.y);
                    // The popup is built anew on each click and handed to a helper that shows it
                    // and disposes it afterwards.
                    SwtUtils.showPopupMenuAutoDispose(connectMenu);
                }
                else
                {
                    controller.connect();
                }
            }
        });

        // On macOS a separator follows the Connect button.
        if (isMacOSX)
        {
            new ToolItem(toolBar, SWT.SEPARATOR);
        }

        // Enabled only through enableIntelliShell; a click opens a shell for whatever the
        // connection tree has selected.
        tbitIntelliShell = new ToolItem(toolBar, SWT.PUSH);
        tbitIntelliShell.setText("IntelliShell");
        tbitIntelliShell.setImage(iconIntelliShell24x24);
        tbitIntelliShell.setEnabled(false);
        tbitIntelliShell.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                openConnectionsTree.openIntelliShell();
            }
        });

        // Enabled through enableAggregationScreen, together with the matching Collection menu
        // item.
        tbitAggregation = new ToolItem(toolBar, SWT.PUSH);
        tbitAggregation.setText("Aggregate");
        tbitAggregation.setImage(iconAggregation24x24);
        tbitAggregation.setEnabled(false);
        tbitAggregation.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                openConnectionsTree.openAggregationScreen();
            }
        });

        // Unlike Aggregate and IntelliShell, this button calls openMapReduceTab directly, which
        // reads the tree selection itself.
        tbitMapReduce = new ToolItem(toolBar, SWT.PUSH);
        tbitMapReduce.setText("Map-Reduce");
        tbitMapReduce.setImage(ImageSource.getImage("/t3/utils/fc/24x24/map_reduce_tz.png"));
        tbitMapReduce.setEnabled(false);
        tbitMapReduce.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                openMapReduceTab();
            }
        });

        tbitExport = new ToolItem(toolBar, SWT.PUSH);
        if (OperatingSystem.isWindows())
        {
            tbitExport.setText(new String(new char[] {})
                               + "Export" + new String(new char[] {}));
        }
        else
        {
            tbitExport.setText("Export");
        }
        tbitExport.setImage(iconExport24x24);
        tbitExport.setEnabled(false);

        // _export chooses between the selected tab and the connection tree by reading exportTab.
        tbitExport.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                _export();
            }
        });

        tbitImport = new ToolItem(toolBar, SWT.PUSH);
        if (OperatingSystem.isWindows())
        {
            tbitImport.setText(new String(new char[] {})
                               + "Import" + new String(new char[] {}));
        }
        else
        {
            tbitImport.setText("Import");
        }
        tbitImport.setImage(iconImport24x24);
        tbitImport.setEnabled(false);
        // _import imports into the selected collection tab only in the collection profile;
        // otherwise it asks the tree.
        tbitImport.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                _import();
            }
        });

        // enableDatabaseMenu switches this button together with the Manage Users menu item.
        tbitUsers = new ToolItem(toolBar, SWT.PUSH);
        if (OperatingSystem.isWindows())
        {
            tbitUsers.setText(new String(new char[] {})
                              + "Users" + new String(new char[] {}));
        }
        else
        {
            tbitUsers.setText("Users");
        }
        tbitUsers.setImage(iconUsers24x24);
        tbitUsers.setEnabled(false);
        tbitUsers.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                openUsersTab();
            }
        });

        // enableDatabaseMenu keeps this button off for the $external database, while Users stays
        // on there.
        tbitRoles = new ToolItem(toolBar, SWT.PUSH);
        if (OperatingSystem.isWindows())
        {
            tbitRoles.setText(new String(new char[] {})
                              + "Roles" + new String(new char[] {}));
        }
        else
        {
            tbitRoles.setText("Roles");
        }
        tbitRoles.setImage(iconRoles24x24);
        tbitRoles.setEnabled(false);
        tbitRoles.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                openRolesTab();
            }
        });

        // The Schema and Compare buttons exist only in the Pro and Enterprise editions; in the
        // others tbitSE and tbitDCS stay null.
        if (t3.utils.Edition.isPro() || t3.utils.Edition.isEnterprise())
        {
            tbitSE = new ToolItem(toolBar, SWT.PUSH);
            if (OperatingSystem.isWindows())
            {
                tbitSE.setText(new String(new char[] {})
                               + "Schema" + new String(new char[] {}));
            }
            else
            {
                tbitSE.setText("Schema");
            }
            tbitSE.setImage(iconSE24x24);
            tbitSE.setEnabled(false);
            tbitSE.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    initSchemaAnalysis();
                }
            });
        }

        if (Edition.isPro() || Edition.isEnterprise())
        {
            tbitDCS = new ToolItem(toolBar, SWT.PUSH);
            if (OperatingSystem.isWindows())
            {
                tbitDCS.setText(new String(new char[] {})
                                + "Compare" + new String(new char[] {}));
            }
            else
            {
                tbitDCS.setText("Compare");
            }
            tbitDCS.setImage(iconDCS24x24);
            // Compare is the only optional button that starts enabled; initCompareSync works with
            // whatever the tree has selected, or with nothing.
            tbitDCS.setToolTipText("Compare and synchronize collections");
            tbitDCS.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    initCompareSync();
                }
            });
        }

        // A separator 24 pixels wide whose control is a disabled zero-size label, placing a fixed
        // gap before the Feedback button.
        ToolItem tbitFeedbackSeparator = new ToolItem(toolBar, SWT.SEPARATOR);
        tbitFeedbackSeparator.setWidth(24);
        Label dummyLabel = new Label(toolBar, SWT.NONE);
        dummyLabel.setEnabled(false);
        dummyLabel.setSize(0, 0);
        tbitFeedbackSeparator.setControl(dummyLabel);

        ToolItem tbitFeedback = new ToolItem(toolBar, SWT.PUSH);
        tbitFeedback.setImage(iconFeedback24x24);
        tbitFeedback.setText("Feedback");
        tbitFeedback.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Program.launch hands the address to the operating system, which opens it in the
                // default browser.
                Program.launch("http://vendor.example/feedback");
            }
        });

        // Created after the toolbar, so it takes the grid row between the toolbar and the main
        // sash.
        notificationBar = new NotificationBar(shell, SWT.NONE);

        // The left/right sash: the connection pane on the left, the tab area on the right.
        DpiSashForm lhs_rhs_view = new DpiSashForm(shell, SWT.NONE);

        /* LHS views - start */
        lhsContainer = new Composite(lhs_rhs_view, SWT.NONE);
        lhsContainer.setLayout(DpiGridLayoutFactory.fillDefaults()
                                                   .margins(0, 0)
                                                   .extendedMargins(0, 0, 0, 0)
                                                   .spacing(0, 0)
                                                   .create());

        // The tree and the operations pane share this vertical sash, which fills all of
        // lhsContainer except the minimized bar row.
        lhsSplitView = new DpiSashForm(lhsContainer, SWT.VERTICAL);
        lhsSplitView.setLayoutData(
            DpiGridDataFactory.swtDefaults()
                              .align(SWT.FILL, SWT.FILL)
                              .grab(true, true)
                              .create());

        // The tree receives this window so its selection handlers can call the enable* methods and
        // the open* actions here.
        openConnectionsTree = new OpenConnectionsTree(lhsSplitView, this);

        // Order matters: the operations pane becomes the sash's second child, then the minimized
        // bar is added below the sash, and only then can minimizeTaskBar run, since it reads the
        // tree, lhsContainer and minimizedTaskBar.
        createBackgroundOperationTree(lhsContainer, lhsSplitView);
        createMinimizedTaskBar(lhsContainer, lhsSplitView);
        // The window starts with the operations pane collapsed into the one-line bar.
        minimizeTaskBar();

        // Two weights for the sash's two children, the tree and the operations pane; they take
        // effect whenever the pane is shown again.
        lhsSplitView.setWeights(new int[]{70, 30});
        /* LHS views - end */

        /* RHS views - start */
        splitViewFolders = new DTabFolderComposite(lhs_rhs_view, SWT.NONE);
        // Each factory takes a folder, or an item for the dispose listener, and returns a listener
        // bound to it, so every folder the composite holds gets its own selection, focus,
        // middle-click, context-menu and paint listeners.
        splitViewFolders.addFolderSelectionListenerFactory(this::tabSelectionListener);
        splitViewFolders.addFolderFocusListenerFactory(this::tabFocusListener);
        splitViewFolders.addFolderMouseListenerFactory(this::tabMiddleClickListener);
        splitViewFolders.addItemDisposeListenerFactory(this::tabDisposeListener);
        splitViewFolders.addFolderListenerFactory(SWT.MenuDetect, this::tabMenuListener);
        splitViewFolders.addFolderPaintListenerFactory(AppWindow::tabPaintListener);

        // At this point controller is still null; setController later passes it to the Welcome
        // tab.
        showWelcomeTab();
        /* RHS views - end */

        lhs_rhs_view.setLayoutData(
            DpiGridDataFactory.swtDefaults()
                              .align(SWT.FILL, SWT.FILL)
                              .indent(0, 0)
                              .span(1, 1)
                              .grab(true, true)
                              .create());

        // A 2:5 split gives the connection pane about 29 percent of the width.
        lhs_rhs_view.setWeights(new int[]{2, 5});
        // Called after setWeights, so the 2:5 split is in place when the helper starts tracking
        // this sash under keys starting with AppWindow.lhs_rhs_sash.
        SwtUtils.enableRememberSashWeights(shell, "AppWindow.lhs_rhs_sash.", lhs_rhs_view);
        shell.setText(MongoChef.getAppName() + " - Example Vendor");

        // A trial license appends a trial marker to the title, a non-commercial license appends
        // the license description, and other license types leave the title unchanged.
        LicenseStatus status = LicenseManager.getInstance().getLicenseStatus();
        if (status.getLicenseType().equals(LicenseStatus.LicenseTypes.TRIAL))
        {
            shell.setText(String.format("%s - TRIAL LICENSE", shell.getText()));
        }
        else if(status.getLicenseType().equals(LicenseStatus.LicenseTypes.NON_COMMERCIAL))
        {
            shell.setText(String.format("%s - %s", shell.getText(), status.getDescription()));
        }

        // Releases the seven application icons when the shell goes away; the null check skips any
        // entry that failed to load into the list.
        shell.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                for (Image icon : appIcons)
                {
                    if (icon != null)
                    {
                        icon.dispose();
                    }
                }
            }
        });
    }

	/**
	 * Builds the operations pane as the second child of the left sash: a title bar with the
	 * Operations label, a clear button and a minimize button, above a BackgroundOperationTree. It
	 * also creates backgroundOperationController, wires its cancel callback to
	 * controller.cancelTask and its update listener to the minimized bar's label, and links the
	 * controller and tree both ways.
	 */
	private void createBackgroundOperationTree(Composite lhsContainer, DpiSashForm parent) {
		Composite backgroundOpsContainer = new Composite(parent, SWT.BORDER);
		backgroundOpsContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(1)
				.equalWidth(false)
				.spacing(5,  0)
				.margins(0, 0)
				.extendedMargins(0, 0, 0, 0)
				.create());

		Composite titleBar = new Composite(backgroundOpsContainer, SWT.NONE);
		titleBar.setLayoutData(DpiGridDataFactory.swtDefaults()
				.align(GridData.FILL, SWT.CENTER).grab(true,  false).create());
		// Three columns: the title label, which grabs the spare width, then the clear and minimize
		// buttons.
		titleBar.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(3)
				.equalWidth(false)
				.margins(3, 1)
				.extendedMargins(0, 0, 1, 2)
				.create());

		Label lblTitleBar = new Label(titleBar, SWT.NONE);
		lblTitleBar.setText("Operations");
		lblTitleBar.setBackground(titleBar.getBackground());
		lblTitleBar.setLayoutData(DpiGridDataFactory.swtDefaults()
				.align(GridData.FILL, SWT.CENTER).grab(true, false).create());

		ToolBar clearBtn = new ToolBar(titleBar, SWT.FLAT);
		clearBtn.setBackground(titleBar.getBackground());
		ToolItem itmClear = new ToolItem(clearBtn, SWT.PUSH);
		itmClear.setToolTipText("Clears all finished operations");
		itmClear.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png"));
		itmClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A click is ignored when the widget's data holds the string exited.
				if("exited".equals(e.widget.getData())) return;

				backgroundOperationTree.clear();
			}
		});

		ToolBar hideBtn = new ToolBar(titleBar, SWT.FLAT);
		hideBtn.setBackground(titleBar.getBackground());
		ToolItem itmHide = new ToolItem(hideBtn, SWT.PUSH);
		itmHide.setToolTipText("Minimizes the operations pane");
		itmHide.setImage(ImageSource.getImage("/t3/utils/fc/16x16/small_arrow_down.png"));
		// Collapses the pane through minimizeTaskBar, the same method the constructor uses.
		itmHide.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if("exited".equals(e.widget.getData())) return;

				minimizeTaskBar();
			}
		});

		// The cancel callback receives a BackgroundOperation and cancels the controller task whose
		// id was stored on it with setTaskId. The Function interface needs a return value, hence
		// null.
		backgroundOperationController = new BackgroundOperationController(op -> {
			controller.cancelTask(op.getTaskId());
			return null;
		});
		// Keeps the minimized label in step with the running count; for example three running
		// operations give Operations (3 in progress...) and none gives Operations. The listener
		// reads lblMinimizedBar, which createMinimizedTaskBar assigns only later, so no update may
		// fire before that call; the isDisposed check covers updates that arrive after the window
		// is gone.
		backgroundOperationController.addUpdateListener(()-> {
			int running = backgroundOperationController.getNumberOfRunningBackgroundOperations();
			if(lblMinimizedBar.isDisposed()) return;
			if(running > 0) {
				lblMinimizedBar.setText(String.format("Operations (%d in progress...)", running));
			}
			else {
				lblMinimizedBar.setText("Operations");
			}
		});

		// The tree fills the rest of the pane below the title bar.
		backgroundOperationTree = new BackgroundOperationTree(backgroundOpsContainer,
				backgroundOperationController);
		backgroundOperationTree.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL)
				.grab(true, true).create());
		// Links the tree back to the controller that was passed into its constructor, so each side
		// can reach the other.
		backgroundOperationController.setBackgroundOperationTree(backgroundOperationTree);
	}

	/**
	 * Collapses the operations pane: maximizing the tree in lhsSplitView hides the pane, and the
	 * minimized bar gets its natural height and becomes visible. The container's vertical gap is
	 * set to the sash width so spacing matches the sash gap, and layout(true, true) recomputes all
	 * descendants so the height change shows.
	 */
	public void minimizeTaskBar() {
		lhsSplitView.setMaximizedControl(openConnectionsTree.getConnTree());
		GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
		lhsContainerLayout.verticalSpacing = lhsSplitView.getSashWidth();

		// The cast needs the GridData that createMinimizedTaskBar gave the bar.
		GridData gd = (GridData) minimizedTaskBar.getLayoutData();
		gd.heightHint = SWT.DEFAULT;
		minimizedTaskBar.setVisible(true);
		lhsContainer.layout(true, true);
	}

	/**
	 * The reverse of minimizeTaskBar: restores the sash to show both children and shrinks the
	 * minimized bar to height 0. Export, import and copy actions call it after starting work, so
	 * the new operation is in view.
	 */
	public void maximizeTaskBar() {
		lhsSplitView.setMaximizedControl(null);
		GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
		lhsContainerLayout.verticalSpacing = 0;

		GridData gd = (GridData) minimizedTaskBar.getLayoutData();
		gd.heightHint = 0;
		minimizedTaskBar.setVisible(false);
		lhsContainer.layout(true, true);
	}

	/**
	 * Builds the one-line bar shown while the operations pane is minimized. It starts hidden with
	 * height hint 0; minimizeTaskBar, which the constructor calls right after, makes it visible.
	 */
	private void createMinimizedTaskBar(final Composite lhsContainer,final DpiSashForm sashForm) {
		minimizedTaskBar = new Composite(lhsContainer, SWT.BORDER);
		minimizedTaskBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).hint(SWT.DEFAULT, 0).grab(true,  false).create());
		minimizedTaskBar.setLayout(DpiGridLayoutFactory.swtDefaults()
				.numColumns(3)
				.equalWidth(false)
				.spacing(5,  0)
				.margins(3, 1)
				.extendedMargins(0, 0, 1, 0)
				.create());

		// The only text in the bar; the operation controller's update listener keeps the count of
		// running operations in it.
		lblMinimizedBar = new Label(minimizedTaskBar, SWT.NONE);
		lblMinimizedBar.setText("Operations");
		lblMinimizedBar.setBackground(minimizedTaskBar.getBackground());
		lblMinimizedBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(GridData.FILL, SWT.CENTER).grab(true, false).create());

		// CLEAR button.
		ToolBar clearBtn = new ToolBar(minimizedTaskBar, SWT.FLAT);
		clearBtn.setBackground(minimizedTaskBar.getBackground());
		ToolItem itmClear = new ToolItem(clearBtn, SWT.PUSH);
		itmClear.setImage(ImageSource.getImage("/t3/utils/fc/16x16/draw_eraser.png"));
		itmClear.setToolTipText("Clears all finished operations");
		// Kept hidden, so the bar shows only the label and the show button.
		clearBtn.setVisible(false);

		// MAXIMIZE button.
		ToolBar showBtn = new ToolBar(minimizedTaskBar, SWT.FLAT);
		showBtn.setBackground(minimizedTaskBar.getBackground());
		ToolItem itmShow = new ToolItem(showBtn, SWT.PUSH);
		itmShow.setToolTipText("Show all operations");
		itmShow.setImage(ImageSource.getImage("/t3/utils/fc/16x16/small_arrow_up.png"));
		// Does the same steps as maximizeTaskBar, applied through the sashForm and lhsContainer
		// parameters, which createContents passes as lhsSplitView and the same container.
		itmShow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if("exited".equals(e.widget.getData())) return;
				
				sashForm.setMaximizedControl(null);
				GridLayout lhsContainerLayout = (GridLayout) lhsContainer.getLayout();
				lhsContainerLayout.verticalSpacing = 0;
				
				GridData gd = (GridData) minimizedTaskBar.getLayoutData();
				gd.heightHint = 0;
				minimizedTaskBar.setVisible(false);
				lhsContainer.layout(true, true);
			}
		});

		minimizedTaskBar.setVisible(false);
	}

	/**
	 * The single dispatcher run on tab selection, focus and disposal. It tests the selected tab's
	 * control against each tab type in turn and applies the first matching profile, so the order
	 * of the tests decides which profile wins for a control of more than one type. With no tab, or
	 * a type not listed here such as the Welcome, schema-analysis or results tabs, the else branch
	 * sets exportTab to None and disables nearly every item.
	 */
	private void enableToolbarForTab() {
		if(getSelectedCollectionTab() != null) {
			enableToolbarCollectionView();
		} else if (getSelectedGridFSViewTab() != null) {
			enableToolbarGridFSView();
		} else if (getSelectedTaskMonitorTab() != null) {
			enableToolbarTaskMonitor();
		} else if (getSelectedStatsTab() != null) {
			enableToolbarStatsView();
		} else if (getSelectedAggregationTab() != null) {
			enableToolbarAggregationView();
		} else if (getSelectedIntelliShellTab() != null) {
			enableToolbarIntelliShellView();
		} else if (getSelectedIndexTab() != null) {
			enableToolbarIndexTab();
		} else if (getSelectedUserTab() != null) {
			// User and role tabs share one profile.
			enableToolbarUserRoleTab();
		} else if (getSelectedRolesTab() != null) {
			enableToolbarUserRoleTab();
		} else if (getSelectedJSManagerTab() != null) {
			enableToolbarJSManagerView();
		} else if (getSelectedCompareSyncTab() != null) {
			enableToolbarCompareSyncTab();
		} else if (getSelectedMapReduceTab() != null) {
			enableToolbarMapReduceView();
		} else {
			// The fallback profile, also reached when the last tab closes and before the new
			// Welcome tab is selected.
			exportTab = ExportTab.None;
			enableFileMenu(false);
			enableServerStatusOptions(false);
			enableAggregationScreen(false);
			enableIntelliShell(false);
			enableMapReduce(false);
			enableScriptFileItems(false);
			enableDatabaseMenu(false);
			enableCollectionMenu(false, false);
			enableIndexMenu(false);
			enableGridFSMenu(false);

			// Each direct widget call is guarded by isDisposed because this also runs from dispose
			// listeners while the window is closing.
			if(!tbitExport.isDisposed()) tbitExport.setEnabled(false);

			if(!mnRefreshView.isDisposed())
				mnRefreshView.setEnabled(false);
			setTabActionsEnabled(false);

			if(!mnTreeView.isDisposed())
				mnTreeView.setEnabled(false);

			if(!mnTableView.isDisposed())
				mnTableView.setEnabled(false);

			if(!mnJsonView.isDisposed())
				mnJsonView.setEnabled(false);
		}
	}

	/**
	 * Enables every item of the menu except those listed, comparing by identity. menuShown
	 * listeners call it first and then disable whatever does not apply; exempt items keep the
	 * state the profiles gave them. With no exempt items every item is enabled.
	 */
	private void activateAllExcept(Menu menu, Object... exempted) {
		MenuItem[] items = menu.getItems();
		for(int i = 0; i < items.length; i++) {
			boolean doit = true;
			for(int j = 0; j < exempted.length; j++) {
				if(items[i]==exempted[j]) {
					doit = false;
					break;
				}
			}
			if(doit)
				items[i].setEnabled(true);
		}
	}

	/**
	 * Clears the accelerators of every item except the exempt ones. The menu listeners set most
	 * accelerators in menuShown and clear them here in menuHidden, so those keys are bound only
	 * while the menu is open; items that got a permanent accelerator when they were created are
	 * passed as exempt.
	 */
	private void resetAllAccelerators(Menu menu, Object...exempted) {
		MenuItem[] items = menu.getItems();
		for(int i = 0; i < items.length; i++) {
			boolean doit = true;
			for(int j = 0; j < exempted.length; j++) {
				if(items[i]==exempted[j]) {
					doit = false;
					break;
				}
			}
			if(doit)
				items[i].setAccelerator(SWT.NONE);
		}
	}

	/**
	 * The File menu. On macOS About and Preferences are hooked into the application menu through
	 * CocoaUIEnhancer and there is no Exit item; elsewhere Exit, with its own accelerator,
	 * disposes the shell.
	 */
	private void createFileMenu(Menu menuBar, boolean isMacOSX) {
		MenuItem mnFile = new MenuItem(menuBar, SWT.CASCADE);
		mnFile.setText("&File");

		final Menu fileSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnFile.setMenu(fileSubMenu);

		AccMenuItem mnFileConnect = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileConnect.setText("Co&nnect...");
		// File menu accelerators are set once at creation; this menu has no listener that clears
		// them.
		mnFileConnect.setAccelerator(SWT.MOD1 + 'N', true);
		mnFileConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.connect();
			}
		});


		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		// enableFileMenu switches this item; every profile turns it off, so it depends on the tree
		// selection code.
		mnFileAddDatabase = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileAddDatabase.setText("&Add Database...");
		mnFileAddDatabase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addDatabase();
			}
		});

		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		mnFileOpenIntelliShell = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileOpenIntelliShell.setText("Open Inte&lliShell");
		mnFileOpenIntelliShell.setImage(ImageSource.getImage("/t3/utils/fc/16x16/intellishell_gt.png"));
		mnFileOpenIntelliShell.setAccelerator(SWT.MOD1 + 'L', true);
		mnFileOpenIntelliShell.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openIntelliShell();
			}
		});

		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		// Open, Save and Save As forward to the selected tab when it is a ScriptableControl;
		// enableScriptFileItems turns them on only in the aggregation, IntelliShell and map-reduce
		// profiles.
		mnFileOpenScript = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileOpenScript.setText("&Open Script");
		mnFileOpenScript.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
		mnFileOpenScript.setAccelerator(SWT.MOD1 + 'O', true);
		mnFileOpenScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openScript();
			}
		});

		mnFileSaveScript = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileSaveScript.setText("&Save Script");
		mnFileSaveScript.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
		mnFileSaveScript.setAccelerator(SWT.MOD1 + 'S', true);
		mnFileSaveScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveScript();
			}
		});

		mnFileSaveScriptAs = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileSaveScriptAs.setText("Save Script &As...");
		mnFileSaveScriptAs.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save_as.png"));
		mnFileSaveScriptAs.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'S', true);
		mnFileSaveScriptAs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveScriptAs();
			}
		});

		new MenuItem(fileSubMenu, SWT.SEPARATOR);

		mnFileShowServerStatusCharts = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileShowServerStatusCharts.setText("Server Status &Charts");
		mnFileShowServerStatusCharts.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showServerStatusCharts();
			}
		});

		mnFileShowServerStatus = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileShowServerStatus.setText("Server Stat&us");
		mnFileShowServerStatus.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showServerStatus();
			}
		});

		mnFileShowServerBuildInfo = new AccMenuItem(fileSubMenu, SWT.PUSH);
		mnFileShowServerBuildInfo.setText("Server &Build Info");
		mnFileShowServerBuildInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showServerBuildInfo();
			}
		});

		if (isMacOSX) {
			CocoaUIEnhancer enhancer = new CocoaUIEnhancer("MongoChef" + 
					(Edition.isEnterprise() ? " Enterprise" : ""));
			// About and Preferences become JFace actions so the application menu can run them.
			IAction aboutAction = new Action() {
				public void run() {
					showAboutDlg();
				}
			};
			IAction prefAction = new Action() {
				public void run() {
					showPreferencesDialog(null);
				}
			};
			Listener closeListener = new Listener() {
				@Override
				public void handleEvent(Event event) {

				}
			};
			enhancer.hookApplicationMenu(shell.getDisplay(), closeListener, aboutAction, prefAction);
		} else {
			new MenuItem(fileSubMenu, SWT.SEPARATOR);

			AccMenuItem mnQuit = new AccMenuItem(fileSubMenu, SWT.PUSH);
			mnQuit.setText("E&xit");
			mnQuit.setAccelerator(SWT.MOD1 + 'Q', true);
			mnQuit.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Disposing the shell runs its dispose listeners, including the one that
					// releases the application icons.
					shell.dispose();
				}
			});
		}
	}

	/**
	 * Forwards to the selected tab's control when it implements ScriptableControl and otherwise
	 * does nothing, so the permanent Ctrl+O shortcut is harmless on other tabs. saveScript and
	 * saveScriptAs below follow the same pattern.
	 */
	public void openScript() {
		DTabItem selection = splitViewFolders.getSelection();

		if(selection != null) {
			Control control = selection.getControl();
			if(control instanceof ScriptableControl) {
				ScriptableControl c = (ScriptableControl)control;
				c.openScript();
			}
		}
	}

	public void saveScript() {
		DTabItem selection = splitViewFolders.getSelection();

		if(selection != null) {
			Control control = selection.getControl();
			if(control instanceof ScriptableControl) {
				ScriptableControl c = (ScriptableControl)control;
				c.saveScript();
			}
		}
	}

	public void saveScriptAs() {
		DTabItem selection = splitViewFolders.getSelection();

		if(selection != null) {
			Control control = selection.getControl();
			if(control instanceof ScriptableControl) {
				ScriptableControl c = (ScriptableControl)control;
				c.saveScriptAs();
			}
		}
	}

	/**
	 * Switches only Add Database, after returning early if the shell or the item is already
	 * disposed.
	 */
	public void enableFileMenu(boolean enabled) {
		if(shell.isDisposed()) return;
		if(mnFileAddDatabase.isDisposed()) return;

		mnFileAddDatabase.setEnabled(enabled);
	}

	/**
	 * Switches the three server status items as a group, and only if none of them is disposed.
	 */
	public void enableServerStatusOptions(boolean enabled) {
		if (shell.isDisposed() || mnFileShowServerStatusCharts.isDisposed() || mnFileShowServerStatus.isDisposed()
				|| mnFileShowServerBuildInfo.isDisposed()) {
			return;
		}
		mnFileShowServerStatusCharts.setEnabled(enabled);
		mnFileShowServerStatus.setEnabled(enabled);
		mnFileShowServerBuildInfo.setEnabled(enabled);
	}

	/**
	 * Keeps the Collection menu item and the toolbar button in step.
	 */
	public void enableAggregationScreen(boolean enabled) {
		if (shell.isDisposed() || mnCollectionOpenAggregation.isDisposed() || tbitAggregation.isDisposed()) {
			return;
		}
		mnCollectionOpenAggregation.setEnabled(enabled);
		tbitAggregation.setEnabled(enabled);
	}

	/**
	 * Keeps the File menu item and the toolbar button in step.
	 */
	public void enableIntelliShell(boolean enabled) {
		if(shell.isDisposed() || mnFileOpenIntelliShell.isDisposed() || tbitIntelliShell.isDisposed()) {
			return;
		}
		mnFileOpenIntelliShell.setEnabled(enabled);
		tbitIntelliShell.setEnabled(enabled);
	}

	/**
	 * Keeps the Collection menu item and the toolbar button in step.
	 */
	public void enableMapReduce(boolean enabled) {
		if(shell.isDisposed() || mnCollectionOpenMapReduce.isDisposed()
				|| tbitMapReduce.isDisposed()) {
			return;
		}
		mnCollectionOpenMapReduce.setEnabled(enabled);
		tbitMapReduce.setEnabled(enabled);
	}

	/**
	 * Switches Open, Save and Save As as a group.
	 */
	public void enableScriptFileItems(boolean enabled) {
		if (shell.isDisposed() || mnFileOpenScript.isDisposed() || mnFileSaveScript.isDisposed()
				|| mnFileSaveScriptAs.isDisposed()) {
			return;
		}
		mnFileOpenScript.setEnabled(enabled);
		mnFileSaveScript.setEnabled(enabled);
		mnFileSaveScriptAs.setEnabled(enabled);
	}

	/**
	 * Switches the Tree, Table and JSON radio items; the View menu's menuShown listener exempts
	 * them, so this is the only place that enables them.
	 */
	public void enableDocsViews(boolean enabled) {
		if(!mnTreeView.isDisposed())
			mnTreeView.setEnabled(enabled);
		if(!mnTableView.isDisposed())
			mnTableView.setEnabled(enabled);
		if(!mnJsonView.isDisposed())
			mnJsonView.setEnabled(enabled);
	}

	/**
	 * Edit menu. Each action dispatches to the selected tab by type, and the menuShown listener
	 * relabels and enables the items from the tab's determineMenuOptions.
	 */
	private void createEditMenu(Menu menuBar) {

		final MenuItem mnEdit = new MenuItem(menuBar, SWT.CASCADE);
		mnEdit.setText("&Edit");

		final Menu editSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnEdit.setMenu(editSubMenu);

		final MenuItem mnEditCopyValueAsText = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditCopyValueAsText.setText("&Copy Value As Text");
		mnEditCopyValueAsText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The first tab type found wins; for a GridFS tab the item copies file values
				// instead of a field value.
				CollectionTab cTab = getSelectedCollectionTab();
				GridFsViewTab gTab = getSelectedGridFSViewTab();
				StatsTab sTab = getSelectedStatsTab();
				if (cTab != null)
					cTab.copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
				else if (gTab != null)
					gTab.copyValues();
				else if (sTab != null)
					sTab.copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
			}
		});

		final MenuItem mnEditCopyValue = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditCopyValue.setText("Copy Val&ue");
		mnEditCopyValue.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) // Currently this feature is not supported on Stats View
					cTab.copySelectionToClipboard(CopyFormat.VALUE);
			}
		});
		
		final MenuItem mnEditCopyField = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditCopyField.setText("Copy &Field");
		mnEditCopyField.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				StatsTab sTab = getSelectedStatsTab();
				if (cTab != null)
					cTab.copySelectionToClipboard(CopyFormat.FIELD);
				else if (sTab != null)
					sTab.copySelectionToClipboard(CopyFormat.FIELD);
			}
		});

		// Copies whole documents from a collection tab, or from a stats tab when that is selected.
		final MenuItem mnEditCopyDoc = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditCopyDoc.setText("Copy &Document");
		mnEditCopyDoc.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				StatsTab sTab = getSelectedStatsTab();
				if (cTab != null)
					cTab.copyDocumentsToClipboard();
				else if (sTab != null)
					sTab.copyDocumentsToClipboard();
			}
		});
		
		final MenuItem mnEditPasteDoc = new AccMenuItem(editSubMenu, SWT.PUSH);
		mnEditPasteDoc.setText("&Paste Document(s)");
		mnEditPasteDoc.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only collection tabs accept pasted documents; the menuShown listener disables
				// the item for every other tab.
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null)
					cTab.paste();
			}
		});

		

        // Starts with every item enabled, then disables them. cStates comes from the collection
        // tab, with mnCollectionFind forced true, or from the stats tab, with it forced false; it
        // stays null when neither is selected, and each chain below tests cTab == null && sTab ==
        // null first, so cStates is never read while null.
        editSubMenu.addMenuListener(new MenuAdapter() {

            public void menuShown(MenuEvent e) {
                activateAllExcept(editSubMenu);

                CollectionTab cTab = getSelectedCollectionTab();
                StatsTab sTab = getSelectedStatsTab();
                DocsView.MenuItemStates cStates = null;
                if(cTab != null) {
                    cStates = cTab.determineMenuOptions();
                    cStates.mnCollectionFind = true;
                } else if(sTab != null) {
                    cStates = sTab.determineMenuOptions();
                    cStates.mnCollectionFind = false;
                }

                GridFsViewTab gTab = getSelectedGridFSViewTab();
                
                // Edit menu accelerators exist only while the menu is open and are cleared again
                // in menuHidden.
                mnEditCopyValueAsText.setAccelerator(SWT.MOD1 | 'C');
                
                // For example, with a GridFS tab selected there is neither a collection nor a
                // stats tab, so this item becomes Copy and stays enabled, while Copy Field, Copy
                // Value and Copy Document are disabled and Paste is off because cTab is null.
                if (cTab == null && sTab == null) {
                	if (gTab != null) {
                		mnEditCopyValueAsText.setText("&Copy");
                	} else
                		mnEditCopyValueAsText.setEnabled(false);
                } else if (cTab != null && cTab.isJsonViewActive()) {
                	mnEditCopyValueAsText.setText("&Copy");
                } else if (cStates.mnCollectionCopyValue) {
                    mnEditCopyValueAsText.setText("&Copy Value As Text");
                } else if (cStates.mnCollectionCopyMultiple) {
                    mnEditCopyValueAsText.setText("&Copy Selected Items");
                } else
                    mnEditCopyValueAsText.setEnabled(false);

                // Alt+Shift+C copies the value itself rather than its text form.
                mnEditCopyValue.setAccelerator(SWT.ALT | SWT.SHIFT | 'C');

                // Ctrl+Alt+C, or Cmd+Alt+C on macOS, since MOD1 is Command there.
                mnEditCopyField.setAccelerator(SWT.MOD1 | SWT.ALT | 'C');

                if (cTab == null && sTab == null) {
                    mnEditCopyField.setEnabled(false);
                    mnEditCopyValue.setEnabled(false);
                } else if (cTab != null && cTab.isJsonViewActive()) {
                    mnEditCopyField.setText("Copy &Field");
                    mnEditCopyField.setEnabled(false);
                    mnEditCopyValue.setEnabled(false);
                } else if (cStates.mnCollectionCopyValue) {
                    mnEditCopyField.setText("Copy &Field");
                } else {
                    mnEditCopyField.setEnabled(false);
                    mnEditCopyValue.setEnabled(false);
                }

                // Copy Document is singular for one selected value and plural for several selected
                // items; in JSON view it still follows cStates.
                mnEditCopyDoc.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'C');

                if (cTab == null && sTab == null) {
                    mnEditCopyDoc.setEnabled(false);
                } else if (cStates.mnCollectionCopyValue) {
                    mnEditCopyDoc.setText("Copy &Document");
                } else if (cStates.mnCollectionCopyMultiple) {
                    mnEditCopyDoc.setText("Copy Selected &Documents");
                } else
                    mnEditCopyDoc.setEnabled(false);

                mnEditPasteDoc.setAccelerator(SWT.MOD1 | 'V');

                // Enabled whenever a collection tab is selected, whatever its selection.
                mnEditPasteDoc.setEnabled(cTab != null);
            }

            // No items are exempt, so every Edit accelerator is cleared when the menu closes.
            public void menuHidden(MenuEvent e) {
                resetAllAccelerators(editSubMenu);
            }
        });

        // Preferences lives in the Edit menu except on macOS, where the application menu holds it.
        if(!OperatingSystem.isMac()) {
            new MenuItem(editSubMenu, SWT.SEPARATOR);

            final MenuItem mnProperties = new MenuItem(editSubMenu, SWT.PUSH);
            mnProperties.setText("Pr&eferences...");
            mnProperties.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    showPreferencesDialog(null);
                }
            });
        }
	}

    /**
     * Show the preferences dialog
     */
    private void showPreferencesDialog(PropertiesDialog.Category defaultCategory) {
        // Only one preferences dialog at a time: a repeated request activates the open one and
        // returns.
        if(preferencesDialog != null) {
            preferencesDialog.getShell().setActive();
            return;
        }
        // A REGISTERED license opens the dialog in commercial mode; every other license type uses
        // non-commercial mode.
        PropertiesDialog.PropertiesMode propertiesMode = PropertiesDialog.PropertiesMode.NonCommercialLicenseUser;
        if(LicenseManager.getInstance().getLicenseStatus().getLicenseType().equals(LicenseStatus.LicenseTypes.REGISTERED))
            propertiesMode = PropertiesDialog.PropertiesMode.CommercialLicenseUser;
        preferencesDialog = new PropertiesDialog(shell, PropertiesDialog.T3Tools.DM, propertiesMode, defaultCategory);
        boolean dateChanged;
        try {
            // The result is read inside try so that the finally block clears preferencesDialog
            // whether the dialog returned OK, was cancelled or threw.
            if(preferencesDialog.open() == Window.OK) {
                dateChanged = preferencesDialog.isDateChanged();
            } else {
                // A cancelled dialog returns here, so nothing below, including the tab text
                // update, runs.
                return;
            }
        }
        finally {
            preferencesDialog = null;
        }
        // The timezone is reset before the tabs refresh, so the reloaded documents use the new
        // date settings.
        if (dateChanged) {
        	controller.resetTimezone();
            refreshAllCollectionTabs();
        }
        // Force all text in all tabs to be refreshed (some text areas show the date formats)
        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab)control;
                tab.updateTabText();
            }
        }
    }

	/**
	 * Disable the export buttons when results component currently being displayed is empty. 
	 * AggregationComposite or IntelliShellComposite requires this check.
	 */
	private boolean disableExportButton() {
		// True only when the profile is aggregation or IntelliShell, the selected control is of
		// that type and it has no current result container; every other case returns false,
		// leaving the decision to the caller.
		boolean ret = false;
		if (this.exportTab == ExportTab.AggregationView) {
			DTabItem tabItem = splitViewFolders.getSelection();
			if (tabItem != null && tabItem.getControl() instanceof AggregationComposite) {
				AggregationComposite tb = (AggregationComposite)tabItem.getControl();
				DocsViewContainer container = tb.getCurrentResultDocsViewContainer();
				if (container == null)
					ret = true;
			}
		} else if (this.exportTab == ExportTab.IntelliShellView) {
			DTabItem tabItem = splitViewFolders.getSelection();
			if (tabItem != null && tabItem.getControl() instanceof IntelliShellComposite) {
				IntelliShellComposite tb = (IntelliShellComposite)tabItem.getControl();
				DocsViewContainer container = tb.getCurrentResultDocsViewContainer();
				if (container == null)
					ret = true;
			}
		}
		return ret;
	}

	/**
	 * Dispatches on exportTab. For collection, aggregation, IntelliShell and map-reduce the
	 * selected tab exports by itself, and a true result from exportDocuments means work started,
	 * so the operations pane is expanded. If the selected control does not match exportTab, or an
	 * aggregation or IntelliShell result is not IExportable, the case breaks and nothing happens;
	 * only None routes the export to the connection tree.
	 */
	private void _export() {
		DTabItem tabItem = splitViewFolders.getSelection();
		switch (this.exportTab) {
			case CollectionView:
				if (tabItem != null && tabItem.getControl() instanceof CollectionTab) {
					CollectionTab tab = (CollectionTab)tabItem.getControl();
					if (tab.exportDocuments())
						maximizeTaskBar();
					return;
				}
				break;
			case AggregationView:
				if (tabItem != null && tabItem.getControl() instanceof AggregationComposite) {
					AggregationComposite tb = (AggregationComposite)tabItem.getControl();
					DocsViewContainer result = tb.getCurrentResultDocsViewContainer();
					if (result instanceof IExportable) {
						if (((IExportable)result).exportDocuments())
							maximizeTaskBar();
						return;
					}
				}
				break;
			case IntelliShellView:
				if (tabItem != null && tabItem.getControl() instanceof IntelliShellComposite) {
					IntelliShellComposite tb = (IntelliShellComposite)tabItem.getControl();
					DocsViewContainer result = tb.getCurrentResultDocsViewContainer();
					if (result instanceof IExportable) {
						if (((IExportable)result).exportDocuments())
							maximizeTaskBar();
						return;
					}
				}
				break;
			case MapReduceView:
				if (tabItem != null && tabItem.getControl() instanceof MapReduceTab) {
					MapReduceTab mapReduceTab = ((MapReduceTab) tabItem.getControl());
					if (mapReduceTab.exportDocuments())
						maximizeTaskBar();
				}
				break;
			default:
				openConnectionsTree.export();
				break;
		}
	}

	/**
	 * Try to import to the collection tab if it is active.  If not use the Open Connections Tree.
	 */
	private void _import() {
		// Only the collection profile imports into a tab, using that tab's connection, database
		// and collection; every other profile, or a selected control that is not a CollectionTab,
		// falls through to the tree's doImport.
		if (this.exportTab == ExportTab.CollectionView) {
			DTabItem tabItem = splitViewFolders.getSelection();
			if (tabItem != null && tabItem.getControl() instanceof CollectionTab) {
				CollectionTab tab = (CollectionTab)tabItem.getControl();
				importIntoCollection(tab.getConnection(), tab.getDatabase(), tab.getCollection());
				return;
			}
		}
		openConnectionsTree.doImport();
	}

    /**
     * Enables the tab related actions
     */
    private void setTabActionsEnabled(boolean enabled) {

    	// Close is enabled if any tab(s) are opened
    	if (!mnCloseTab.isDisposed()) mnCloseTab.setEnabled(enabled);
    	
    	// Next and Prev. tab require more than one tabs are opened
    	boolean enabledANDmoreThanOneTabs = enabled && splitViewFolders.getSelectedFolder().getItemCount() > 1;
    	// The count covers only the selected folder, so with two folders of one tab each, Next,
    	// Previous and both Split items stay off. For example enabled true with three tabs in the
    	// folder gives true, and one tab gives false.
    	if (!mnNextTab.isDisposed()) mnNextTab.setEnabled(enabledANDmoreThanOneTabs);
    	if (!mnPrevTab.isDisposed()) mnPrevTab.setEnabled(enabledANDmoreThanOneTabs);
    	if (!mnSplitHorizontal.isDisposed()) mnSplitHorizontal.setEnabled(enabledANDmoreThanOneTabs);
    	if (!mnSplitVertical.isDisposed()) mnSplitVertical.setEnabled(enabledANDmoreThanOneTabs);
    }

	/**
	 * Database menu. When the menu opens, most items take the enabled state of
	 * mnDatabaseAddCollection, which enableDatabaseMenu sets, as the sign that a usable database
	 * is selected.
	 */
	private void createDatabaseMenu(Menu menuBar) {

		final MenuItem mnDatabase = new MenuItem(menuBar, SWT.CASCADE);
		mnDatabase.setText("&Database");

		final Menu databaseSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnDatabase.setMenu(databaseSubMenu);
		
		final AccMenuItem mnDatabaseCopy = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseCopy.setText("&Copy Collections");
		mnDatabaseCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Stores the database's collections in the tree as a copy source; Paste Collection
				// later checks for it.
				openConnectionsTree.copyDatabaseCollections();
			}
		});
		
		final AccMenuItem mnDatabasePasteCollection = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabasePasteCollection.setText("&Paste Collection");
		mnDatabasePasteCollection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openConnectionsTree.paste();
			}
		});
		

		final AccMenuItem mnDatabaseExport = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseExport.setText("&Export Collections...");
		mnDatabaseExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openConnectionsTree.exportDatabaseCollections();
			}
		});
		
		final AccMenuItem mnDatabaseImport = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseImport.setText("&Import Collections...");
		mnDatabaseImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Database-level import goes straight to the tree, even when a collection tab is
				// selected.
				openConnectionsTree.doImport();
			}
		});
		
		new MenuItem(databaseSubMenu, SWT.SEPARATOR);
		
		mnDatabaseAddCollection = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseAddCollection.setText("Add C&ollection...");
		mnDatabaseAddCollection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addCollection();
			}
		});

		final AccMenuItem mnDatabaseAddGridFSBucket = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseAddGridFSBucket.setText("Add GridFS &Bucket...");
		mnDatabaseAddGridFSBucket.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addGridFSBucket();
			}
		});
		
		new MenuItem(databaseSubMenu, SWT.SEPARATOR);

        mnDatabaseUsers = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseUsers.setText("Manage &Users");
        mnDatabaseUsers.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openUsersTab();
            }
        });

        final AccMenuItem mDatabaseRoles = new AccMenuItem(databaseSubMenu, SWT.PUSH);
        mDatabaseRoles.setText("Manage &Roles");
        mDatabaseRoles.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openRolesTab();
            }
        });
        
        new MenuItem(databaseSubMenu, SWT.SEPARATOR);
        
		final AccMenuItem mnDatabaseStats = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseStats.setText("Database &Statistics");
		mnDatabaseStats.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showDatabaseStats();
			}
		});
		
		final AccMenuItem mnDatabaseAllCollStats = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseAllCollStats.setText("Collection S&tatistics");
		mnDatabaseAllCollStats.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showAllCollectionStats();
			}
		});
		
		new MenuItem(databaseSubMenu, SWT.SEPARATOR);

        // Plain MenuItems rather than AccMenuItems, with no accelerators.
        final MenuItem mnDatabaseTaskMonitor = new MenuItem(databaseSubMenu, SWT.PUSH);
        mnDatabaseTaskMonitor.setText("Show Current &Operations");
        mnDatabaseTaskMonitor.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showCurrentOps();
            }
        });

		final MenuItem mnStoredJSManager = new MenuItem(databaseSubMenu, SWT.PUSH);
		mnStoredJSManager.setText("Manage Stored Functions");
		mnStoredJSManager.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openStoredJSManagerTab();
			}
		});

		new MenuItem(databaseSubMenu, SWT.SEPARATOR);

		final AccMenuItem mnDatabaseDrop = new AccMenuItem(databaseSubMenu, SWT.PUSH);
		mnDatabaseDrop.setText("&Drop Database");
		mnDatabaseDrop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				dropSelectedDatabases();
			}
		});

		// Copy, Export, Import, Add GridFS Bucket, Roles, both statistics items and Stored
		// Functions follow Add Collection, which is off for $external. Paste also needs a copied
		// source collection or database in the tree. Drop needs at least one actionable database
		// and tree focus, and its text turns plural when more than one is selected.
		databaseSubMenu.addMenuListener(new MenuAdapter() {

			public void menuShown(MenuEvent e) {
				// Ctrl+C and Ctrl+V act on databases only while this menu is open; menuHidden sets
				// them back to 0.
				mnDatabaseCopy.setAccelerator(SWT.MOD1 | 'C');
				mnDatabaseCopy.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabaseExport.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabaseImport.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabasePasteCollection.setAccelerator(SWT.MOD1 | 'V');
				mnDatabasePasteCollection.setEnabled(mnDatabaseAddCollection.isEnabled() && 
						(openConnectionsTree.hasCopySourceCollection() || openConnectionsTree.hasCopySourceDatabase()));
				mnDatabaseAddGridFSBucket.setEnabled(mnDatabaseAddCollection.isEnabled());
				mDatabaseRoles.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabaseStats.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnDatabaseAllCollStats.setEnabled(mnDatabaseAddCollection.isEnabled());
				mnStoredJSManager.setEnabled(mnDatabaseAddCollection.isEnabled());
                List<DatabaseNode> selectedDBs = openConnectionsTree.getActionableDatabases();
                if(selectedDBs.size() > 1)
                    mnDatabaseDrop.setText("&Drop Databases");
                else
                    mnDatabaseDrop.setText("&Drop Database");
				// Del drops the selected databases only while the menu is open.
				mnDatabaseDrop.setAccelerator(SWT.DEL);
				// Disable drop db command if one of the databases being selected is $external which cannot be dropped
				mnDatabaseDrop.setEnabled(selectedDBs.size() > 0 && openConnectionsTree.hasFocus() && !DatabaseNode.containsDollarExternal(selectedDBs));
			}

			// Only these three items get accelerators in this menu, so only they are cleared.
			public void menuHidden(MenuEvent e) {
				mnDatabaseCopy.setAccelerator(0);
				mnDatabasePasteCollection.setAccelerator(0);
				mnDatabaseDrop.setAccelerator(0);
			}
		});
	}

	/**
	 * The common case: the selection is not the $external database.
	 */
	public void enableDatabaseMenu(boolean enabled) {
		enableDatabaseMenu(enabled, false);
	}

	/**
	 * Users, in the toolbar and the menu, follows enabled as given; everything else uses enabled
	 * && !isDollarExternal. For example enabled true on the $external database gives Users on,
	 * while Add Collection, Roles, Export and Import are off. Export and Import also need exactly
	 * one actionable database, so they go off when two are selected.
	 */
	public void enableDatabaseMenu(boolean enabled, boolean isDollarExternal) {
		if (shell.isDisposed()) {
			return;
		}
		if (mnDatabaseAddCollection.isDisposed()) {
			return;
		}
		if (tbitUsers.isDisposed()) {
			return;
		}

		tbitUsers.setEnabled(enabled);
		mnDatabaseUsers.setEnabled(enabled);

		enabled = enabled && !isDollarExternal;
		mnDatabaseAddCollection.setEnabled(enabled);
		tbitRoles.setEnabled(enabled);

		List<DatabaseNode> selectedDBs;
		// With no tree yet the selection is taken as empty, which turns Export and Import off.
		if (openConnectionsTree == null) {
			selectedDBs = new ArrayList<>();
		} else {
			selectedDBs = openConnectionsTree.getActionableDatabases();
		}
		tbitExport.setEnabled((enabled && selectedDBs.size() == 1 && !disableExportButton()));
		tbitImport.setEnabled((enabled && selectedDBs.size() == 1));
	}

	/**
	 * Collection menu. enableCollectionMenu sets the management level through mnCollectionOpen and
	 * the document level through mnCollectionAddDoc, and the menuShown listener derives the other
	 * items from those two states.
	 */
	private void createCollectionMenu(Menu menuBar) {
		MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
		mnCollection.setText("Co&llection");

		Menu collectionSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnCollection.setMenu(collectionSubMenu);

		mnCollectionOpen = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionOpen.setText("&Open Collection View");
		mnCollectionOpen.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openCollection();
			}
		});

		mnCollectionOpenAggregation = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionOpenAggregation.setText("Open &Aggregation Screen");
		mnCollectionOpenAggregation.setImage(ImageSource.getImage("/t3/utils/fc/16x16/aggregation.png"));
		// F4 stays bound when the menu is closed, because menuHidden exempts this item.
		mnCollectionOpenAggregation.setAccelerator(SWT.F4, true);
		mnCollectionOpenAggregation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openConnectionsTree.openAggregationScreen();
			}
		});

		mnCollectionOpenMapReduce = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionOpenMapReduce.setText("Open &Map-Reduce");
		mnCollectionOpenMapReduce.setImage(ImageSource.getImage("/t3/utils/fc/16x16/map_reduce_tz.png"));
		mnCollectionOpenMapReduce.setAccelerator(SWT.MOD1 + 'M', true);
		mnCollectionOpenMapReduce.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openMapReduceTab();
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		mnCollectionAddDoc = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionAddDoc.setText("Add &Document...");
		mnCollectionAddDoc.setAccelerator(SWT.MOD1 + 'D', true);
		// Off until a collection tab is the context; enableCollectionMenu's document level turns
		// it on.
		mnCollectionAddDoc.setEnabled(false);
		mnCollectionAddDoc.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.addDocument();
				}
			}
		});

		// Update and Remove have no field; when the menu opens they follow Add Document and get
		// Ctrl+U and F8.
		MenuItem miUpdateDialog = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		miUpdateDialog.setText("Update Dialog...");
		miUpdateDialog.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.showUpdateDialog(false);
				}
			}
		});

		MenuItem miRemove = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		miRemove.setText("Remove Dialog...");
		miRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.showRemoveDialog(false);
				}
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		mnCollectionQueryBuilder = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionQueryBuilder.setText("&Query Builder...");
		mnCollectionQueryBuilder.setAccelerator(SWT.MOD1 + 'F', true);
		// Like Add Document, the Query Builder follows the document level and keeps its
		// accelerator when the menu is closed.
		mnCollectionQueryBuilder.setEnabled(false);

		mnCollectionQueryBuilder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CollectionTab cTab = getSelectedCollectionTab();
				if (cTab != null) {
					cTab.find();
				}
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		AccMenuItem mnCollectionImport = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionImport.setText("&Import...");
		mnCollectionImport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				_import();
			}
		});

		final AccMenuItem mnCollectionCopy = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionCopy.setText("Cop&y Collection");
		mnCollectionCopy.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Stores the selected collections in the tree as a copy source for a later paste.
				openConnectionsTree.copyCollections();
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		final AccMenuItem mnCollectionAddIndex = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionAddIndex.setText("Add &Index...");
		mnCollectionAddIndex.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openIndexTab();
			}
		});

		mnCollectionAddValidator = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionAddValidator.setText("Add/Edit &Validator...");
		mnCollectionAddValidator.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addValidator();
			}
		});

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		final AccMenuItem mnCollectionStats = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionStats.setText("S&how Statistics");
		mnCollectionStats.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showCollectionStats();
			}
		});

		// Both stay null outside the Pro and Enterprise editions, which is why the menuShown
		// listener checks them for null.
		AccMenuItem mnCollectionSE;
		AccMenuItem mnCollectionDCS;
		if (Edition.isPro() || Edition.isEnterprise()) {
			mnCollectionSE = new AccMenuItem(collectionSubMenu, SWT.PUSH);
			mnCollectionSE.setText("&Analyze Schema...");
			mnCollectionSE.setImage(ImageSource.getImage("/t3/utils/fc/16x16/chart_pie.png"));
			mnCollectionSE.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					initSchemaAnalysis();
				}
			});

			mnCollectionDCS = new AccMenuItem(collectionSubMenu, SWT.PUSH);
			mnCollectionDCS.setText("&Compare To...");
			mnCollectionDCS.setImage(ImageSource.getImage("/t3/utils/fc/16x16/edit_diff.png"));
			mnCollectionDCS.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					initCompareSync();
				}
			});
		} else {
			mnCollectionSE = null;
			mnCollectionDCS = null;
		}

		new MenuItem(collectionSubMenu, SWT.SEPARATOR);

		final AccMenuItem mnCollectionRename = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionRename.setText("Rena&me Collection...");
		mnCollectionRename.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				renameSelectedCollection();
			}
		});

		final AccMenuItem mnCollectionClear = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionClear.setText("C&lear Collection");
		mnCollectionClear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				clearSelectedCollections();
			}
		});

		final AccMenuItem mnCollectionDrop = new AccMenuItem(collectionSubMenu, SWT.PUSH);
		mnCollectionDrop.setText("D&rop Collection");
		mnCollectionDrop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dropSelectedCollections();
			}
		});

		// Management items follow mnCollectionOpen, while Update and Remove follow
		// mnCollectionAddDoc. Clear needs a selection and tree focus, Drop only tree focus. Copy
		// needs an exportable tree selection and no document-level context, and Import is on when
		// either level is. For example with a collection tab selected, Add Document is on and Open
		// is off, so Update, Remove and Import are on and Copy is off.
		collectionSubMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				mnCollectionAddIndex.setEnabled(mnCollectionOpen.isEnabled());
				mnCollectionStats.setEnabled(mnCollectionOpen.isEnabled());
				if (mnCollectionSE != null) {
					mnCollectionSE.setEnabled(mnCollectionOpen.isEnabled());
				}
				if (mnCollectionDCS != null) {
					mnCollectionDCS.setEnabled(mnCollectionOpen.isEnabled());
				}
				mnCollectionRename.setEnabled(mnCollectionOpen.isEnabled());

				miUpdateDialog.setAccelerator(SWT.MOD1 + 'U');
				miUpdateDialog.setEnabled(mnCollectionAddDoc.isEnabled());

				miRemove.setAccelerator(SWT.F8);
				miRemove.setEnabled(mnCollectionAddDoc.isEnabled());

				// The pair holds the actionable collection nodes and a flag that says whether they
				// can be exported.
				Pair<List<CollectionNode>, Boolean> selectedColls = openConnectionsTree.getActionableCollections();

				final boolean isExportable = selectedColls.getSecond();

				if (selectedColls.getFirst().size() > 1) {
					mnCollectionDrop.setText("D&rop Collections");
					mnCollectionClear.setText("C&lear Collections");
				} else {
					mnCollectionDrop.setText("D&rop Collection");
					mnCollectionClear.setText("C&lear Collection");
				}

				mnCollectionClear.setEnabled(selectedColls.getFirst().size() > 0 && openConnectionsTree.hasFocus());
				mnCollectionDrop.setEnabled(openConnectionsTree.hasFocus());
				mnCollectionDrop.setAccelerator(SWT.DEL);

				mnCollectionCopy.setEnabled(isExportable && !mnCollectionAddDoc.isEnabled());
				mnCollectionCopy.setAccelerator(SWT.MOD1 + 'C');

				mnCollectionImport.setEnabled(mnCollectionAddDoc.isEnabled() || mnCollectionOpen.isEnabled());
			}

			public void menuHidden(MenuEvent e) {
				// The four exempt items got permanent accelerators at creation and keep them.
				resetAllAccelerators(collectionSubMenu, mnCollectionAddDoc, mnCollectionQueryBuilder, mnCollectionOpenAggregation, mnCollectionOpenMapReduce);
			}
		});
	}

	/**
	 * Sets the two collection levels: management, for tree items, and document, for an open
	 * collection tab. Export is on when there is a document level, an exportable tree selection or
	 * an aggregation or IntelliShell profile, unless disableExportButton reports an empty result
	 * view; Schema follows the same rule without the empty-result check. The validator item needs
	 * the management level, a first selected collection on a 3.2 or later server, and
	 * isValidatable.
	 */
	public void enableCollectionMenu(boolean enableManagementLevel, boolean enableDocumentLevel) {
		if (shell.isDisposed()) {
			return;
		}
		if (mnCollectionOpen.isDisposed()) {
			return;
		}
		if (tbitExport.isDisposed()) {
			return;
		}
		if (tbitImport.isDisposed()) {
			return;
		}
		if (openConnectionsTree == null) {
			return;
		}
		mnCollectionOpen.setEnabled(enableManagementLevel);
		mnCollectionAddDoc.setEnabled(enableDocumentLevel);
		mnCollectionQueryBuilder.setEnabled(enableDocumentLevel);
		mnSearchQueryHistory.setEnabled(enableDocumentLevel);
		Pair<List<CollectionNode>, Boolean> actionableCollections = openConnectionsTree.getActionableCollections();
		// exportTab must already hold the new profile; each profile sets it before calling here.
		// For example in the aggregation profile with no result, isExportable is true, but
		// disableExportButton() returns true, so Export stays off.
		final boolean isExportable = actionableCollections.getSecond() || (exportTab == ExportTab.AggregationView) || (exportTab == ExportTab.IntelliShellView);
		tbitExport.setEnabled(((mnCollectionAddDoc.isEnabled() || isExportable) && !disableExportButton()));
		tbitImport.setEnabled((mnCollectionAddDoc.isEnabled() || mnCollectionOpen.isEnabled()));
		SwtUtils.enable(tbitSE, (mnCollectionAddDoc.isEnabled() || isExportable));
		// Only the first actionable collection is checked; a collection whose connection is null
		// counts as having no validation.
		boolean hasValidation = false;
		if (ArrayHelpers.isEmptyOrZeroLength(actionableCollections.getFirst())) {
			hasValidation = false;
		} else {
			CollectionNode selectedCollection = actionableCollections.getFirst().get(0);
			Connection connection = selectedCollection.getConnection();
			if (connection != null) {
				hasValidation = connection.isVersionOrLater(3, 2);
			}
			hasValidation = hasValidation && selectedCollection.isValidatable();
		}
		mnCollectionAddValidator.setEnabled(enableManagementLevel && hasValidation);
	}

	/**
	 * Index menu. Show Properties follows Modify; Drop needs tree focus, at least one selected
	 * index and none for which containsIdIndex is true.
	 */
	private void createIndexMenu(Menu menuBar) {
		MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
		mnCollection.setText("Inde&x");

		Menu indexSubMenu = new Menu(shell, SWT.DROP_DOWN);
		mnCollection.setMenu(indexSubMenu);

		mnIndexModify = new AccMenuItem(indexSubMenu, SWT.PUSH);
		mnIndexModify.setText("&Modify Index...");
		mnIndexModify.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openIndexTab();
			}
		});

		final AccMenuItem mnIndexProperties = new AccMenuItem(indexSubMenu, SWT.PUSH);
		mnIndexProperties.setText("&Show Properties");
		mnIndexProperties.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showIndexProperties();
			}
		});

		final AccMenuItem mnIndexDrop = new AccMenuItem(indexSubMenu, SWT.PUSH);
		mnIndexDrop.setText("&Drop Index");
		mnIndexDrop.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dropSelectedIndices();
			}
		});

		indexSubMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				mnIndexProperties.setEnabled(mnIndexModify.getEnabled());

				List<IndexNode> selectedIndexes = openConnectionsTree.getActionableIndexes().getFirst();
				mnIndexDrop.setEnabled(openConnectionsTree.hasFocus() &&
						selectedIndexes.size() > 0 &&
						!OpenConnectionsTree.containsIdIndex(selectedIndexes));
				// Del drops indexes only while the menu is open; menuHidden sets it back to 0.
				mnIndexDrop.setAccelerator(SWT.DEL);
				if (selectedIndexes.size() > 1) {
					mnIndexDrop.setText("&Drop Indices");
				} else {
					mnIndexDrop.setText("&Drop Index");
				}
			}

			public void menuHidden(MenuEvent e) {
				mnIndexDrop.setAccelerator(0);
			}
		});
	}

	/**
	 * Modify Index is the one item the profiles drive; the menu listener derives the others from
	 * it.
	 */
	public void enableIndexMenu(boolean enabled) {
		if (shell.isDisposed()) {
			return;
		}
		if (mnIndexModify.isDisposed()) {
			return;
		}
		mnIndexModify.setEnabled(enabled);
	}

    /**
     * Document menu for the selected collection tab. Each action reads determineMenuOptions again
     * when clicked and calls the operation matching the current selection.
     */
    private void createDocumentMenu(Menu menuBar) {
        MenuItem mnCollection = new MenuItem(menuBar, SWT.CASCADE);
        mnCollection.setText("Docu&ment");

        Menu documentSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnCollection.setMenu(documentSubMenu);

        final MenuItem mnEditValue = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnEditValue.setText("&Edit Value / Type...");
        mnEditValue.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	// The same item edits an existing value or adds a new one, depending on what
                	// is selected.
                	DocsView.MenuItemStates states = cTab.determineMenuOptions();
                	if (states.mnCollectionEditValue){
                		cTab.editValue();
                	} else if (states.mnCollectionAddNewValue){
                		cTab.addNewValue();
                	} 
                }
            }
        });

        final MenuItem mnRemoveKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnRemoveKey.setText("Re&move Field");
        mnRemoveKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	DocsView.MenuItemStates states = cTab.determineMenuOptions();
                	// Removing a field and removing an array element both go through removeField.
                	if (states.mnCollectionRemoveField || states.mnCollectionRemoveElement){
                		cTab.removeField();
                	} 
                }
            }
        });

        final MenuItem mnRenameKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnRenameKey.setText("Re&name Field...");
        mnRenameKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	cTab.renameKey();
                }
            }
        });

        final MenuItem mnAddKey = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnAddKey.setText("&Add Field/Value...");
        mnAddKey.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	DocsView.MenuItemStates states = cTab.determineMenuOptions();
                	// Adds a field to a document, an element to an array or a column to the table
                	// view, in that order of preference.
                	if (states.mnCollectionAddKey){
                		cTab.addKey();
                	} else if (states.mnCollectionAddElement){
                		cTab.addElement();
                	} else if (states.mnCollectionAddColumn){
                		cTab.addTableColumn();
                	} 
                }
            }
        });

        new MenuItem(documentSubMenu, SWT.SEPARATOR);

        final MenuItem mnEditJSON = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnEditJSON.setText("Edit &JSON...");
        mnEditJSON.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	cTab.editDocumentJson();
                }
            }
        });

        new MenuItem(documentSubMenu, SWT.SEPARATOR);

        final MenuItem mnDelDoc = new AccMenuItem(documentSubMenu, SWT.PUSH);
        mnDelDoc.setText("&Remove Document");
        mnDelDoc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	CollectionTab cTab = getSelectedCollectionTab();
                if (cTab != null) {
                	DocsView.MenuItemStates states = cTab.determineMenuOptions();
                	// Deletes one document, or removes several selected items when that state
                	// applies.
                	if (states.mnCollectionDeleteDoc){
                		cTab.deleteDocument();
                	} else if (states.mnCollectionRemoveMultiple){
                		cTab.removeMultipleItems();
                	} 
                }
            }
        });

        // Items are enabled from the selection states combined with isAllowUpdates. With no
        // collection tab, allowUpdates stays false, and every branch below then leaves its item
        // disabled.
        documentSubMenu.addMenuListener(new MenuAdapter() {

            @Override
            public void menuShown(MenuEvent e) {

                activateAllExcept(documentSubMenu);

                CollectionTab cTab = getSelectedCollectionTab();
                DocsView.MenuItemStates cStates = new DocsView.MenuItemStates(); 
                boolean allowUpdates = false;
                if (cTab != null) {
                	cStates = cTab.determineMenuOptions();
                	allowUpdates = cTab.isAllowUpdates();
                }
                // Del goes to exactly one item: to Remove Field when a single document is targeted
                // or in the default case, and to Remove Selected Items when several items are
                // selected, in which case Remove Field gets no accelerator.
                if (cStates.mnCollectionDeleteDoc){
                	mnDelDoc.setText("De&lete Document");
                	mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
                	mnDelDoc.setEnabled(allowUpdates);
                    mnRemoveKey.setAccelerator(SWT.DEL);
                } else if (cStates.mnCollectionRemoveMultiple){
                    mnDelDoc.setText("Remove Se&lected Items");
                    mnDelDoc.setAccelerator(SWT.DEL);
                	mnDelDoc.setEnabled(allowUpdates);
                } else {
                	mnDelDoc.setAccelerator(SWT.SHIFT + SWT.DEL);
                	mnDelDoc.setEnabled(false);
                    mnRemoveKey.setAccelerator(SWT.DEL);
                }

                // Ctrl+J and Ctrl+K are bound only while the menu is open, like every accelerator
                // in this menu.
                mnEditJSON.setEnabled(cStates.mnCollectionEditJSON && allowUpdates);
                mnEditJSON.setAccelerator(SWT.MOD1 + 'J');
                mnAddKey.setEnabled(allowUpdates);
                mnAddKey.setAccelerator(SWT.MOD1 + 'K');

                if (cStates.mnCollectionAddKey){
                    mnAddKey.setText("&Add Field/Value...");
                } else if (cStates.mnCollectionAddElement){
                    mnAddKey.setText("&Add Element...");
                } else if (cStates.mnCollectionAddColumn){
                    mnAddKey.setText("&Add Field (Column)...");
                } else {
                    mnAddKey.setEnabled(false);
                }
                if (cStates.mnCollectionRemoveField){
                    mnRemoveKey.setEnabled(allowUpdates);
                    mnRemoveKey.setText("Re&move Field");
                } else if (cStates.mnCollectionRemoveElement){
                    mnRemoveKey.setText("Re&move Element");
                    mnRemoveKey.setEnabled(allowUpdates);
                } else {
                    mnRemoveKey.setEnabled(false);
                }
                // Shift+F2 renames a field, while plain F2 belongs to the GridFS rename item.
                mnRenameKey.setEnabled(cStates.mnCollectionRenameKey && allowUpdates);
                mnRenameKey.setAccelerator(SWT.SHIFT + SWT.F2);
                mnEditValue.setAccelerator(SWT.MOD1 + 'E');
                if (cStates.mnCollectionEditValue){
                    mnEditValue.setEnabled(allowUpdates);
                    mnEditValue.setText("&Edit Value / Type...");
                } else if (cStates.mnCollectionAddNewValue){
                    mnEditValue.setText("Add N&ew Value...");
                    mnEditValue.setEnabled(allowUpdates);
                } else {
                    mnEditValue.setEnabled(false);
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {
                resetAllAccelerators(documentSubMenu);
            }
        });
    }

    /**
     * GridFS menu. mnGridFSOpen is kept as a field for enableGridFSMenu; the file actions go to
     * the selected GridFS tab and are enabled from its determineMenuOptions, or from a default
     * MenuItemStates when no GridFS tab is selected.
     */
    private void createGridFSMenu(Menu menuBar) {

        final MenuItem mnGridFS = new MenuItem(menuBar, SWT.CASCADE);
        mnGridFS.setText("&GridFS");

        final Menu gridfsSubMenu = new Menu(shell, SWT.DROP_DOWN);
        mnGridFS.setMenu(gridfsSubMenu);

	    mnGridFSOpen = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
	    mnGridFSOpen.setText("Open &GridFS View");
	    mnGridFSOpen.addSelectionListener(new SelectionAdapter() {
	        @Override
	        public void widgetSelected(SelectionEvent e) {
	        	openConnectionsTree.openGridFS();
	        }
	    });
        
        new MenuItem(gridfsSubMenu, SWT.SEPARATOR);
        final MenuItem mnOpenFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnOpenFile.setText("&View File");
        mnOpenFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.viewFile();
                }
            }
        });
        final MenuItem mnRenameFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnRenameFile.setText("Re&name File...");
        mnRenameFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.renameFile();
                }
            }
        });
        final MenuItem mnEditMetaData = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnEditMetaData.setText("Edit &Meta Data...");
        mnEditMetaData.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.editMetaData();
                }
            }
        });
        final MenuItem mnExport = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnExport.setText("&Save To Disk...");
        mnExport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.writeOutFiles();
                }
            }
        });
        final MenuItem mnRemoveFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnRemoveFile.setText("Re&move File(s)");
        mnRemoveFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.removeFiles();
                }
            }
        });
        new MenuItem(gridfsSubMenu, SWT.SEPARATOR);
        final MenuItem mnAddFile = new AccMenuItem(gridfsSubMenu, SWT.PUSH);
        mnAddFile.setText("&Add File(s)...");
        mnAddFile.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	GridFsViewTab tab = getSelectedGridFSViewTab();
                if (tab != null) {
                	tab.addFiles();
                }
            }
        });
        
        gridfsSubMenu.addMenuListener(new MenuAdapter() {

            @Override
            public void menuShown(MenuEvent e) {

            	GridFsViewTab tab = getSelectedGridFSViewTab();
                // A fresh states object is used when no GridFS tab is selected.
                GridFsViewTab.MenuItemStates states = new GridFsViewTab.MenuItemStates(); 
                if (tab != null) {
                	states = tab.determineMenuOptions();
                }
                mnOpenFile.setEnabled(states.mnOpenFile);
                mnOpenFile.setAccelerator(SWT.F3);
                mnRenameFile.setEnabled(states.mnRenameFile);
                mnRenameFile.setAccelerator(SWT.F2);
                mnEditMetaData.setEnabled(states.mnEditMetaData);
                // The tab class defines the edit-metadata shortcut, so the menu and the tab share
                // the same key.
                mnEditMetaData.setAccelerator(GridFsViewTab.ACCELERATOR_EDIT_META_DATA);
                mnExport.setEnabled(states.mnExportFiles);
                // Ctrl+S and Ctrl+O are the same keys as Save Script and Open Script; both are
                // bound only while this menu is open and cleared when it closes.
                mnExport.setAccelerator(SWT.MOD1 + 'S');
                mnRemoveFile.setEnabled(states.mnRemoveFiles);
                mnRemoveFile.setAccelerator(SWT.DEL);
                mnAddFile.setEnabled(states.mnAddFiles);
                mnAddFile.setAccelerator(SWT.MOD1 + 'O');
            }

            @Override
            public void menuHidden(MenuEvent e) {
                resetAllAccelerators(gridfsSubMenu);
            }
        });
    }

    /**
     * Returns early when the shell or the item is already disposed.
     */
    public void enableGridFSMenu(boolean enabled){
    	if (shell.isDisposed()){
    		return;
    	}
    	if (mnGridFSOpen.isDisposed()){
    		return;
    	}
    	mnGridFSOpen.setEnabled(enabled);
    }

  /**
   * View menu. Refresh View, the three view radio items, Close Tab and Search Query History keep
   * permanent accelerators; Refresh Document, the step items and Next/Previous Tab get theirs only
   * while the menu is open.
   */
  private void createViewMenu(final Menu menuBar) {
    MenuItem mnView = new MenuItem(menuBar, SWT.CASCADE);
    mnView.setText("&View");

    final Menu viewSubMenu = new Menu(shell, SWT.DROP_DOWN);
    mnView.setMenu(viewSubMenu);

    mnRefreshView = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnRefreshView.setText("&Refresh View");
    mnRefreshView.setAccelerator(SWT.MOD1 + 82, true); //Ctrl+R
    mnRefreshView.setEnabled(false);
    mnRefreshView.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // When the connection tree has focus, Refresh reloads the whole tree instead of the
        // selected tab.
        if (openConnectionsTree.getConnTree().isFocusControl()) {
          openConnectionsTree.refreshAll();
          return;
        }

        Control control = getSelectedControl();
        // Any tab whose control implements Refreshable refreshes; other tabs ignore the shortcut.
        if (control instanceof Refreshable) {
          ((Refreshable) control).refresh();
        }
      }
    });

    MenuItem mnRefreshDoc = new AccMenuItem(viewSubMenu, SWT.NONE);
    mnRefreshDoc.setText("Refres&h Document");
    mnRefreshDoc.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        if (cTab != null) {
          cTab.refreshDocument();
        }
      }
    });

    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    // Step Into, Step Into Individually and Step Out forward to a collection tab first, then to a
    // task monitor tab.
    MenuItem mnStepInto = new AccMenuItem(viewSubMenu, SWT.NONE);
    mnStepInto.setText("&Step Into");
    mnStepInto.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        TaskMonitorTab tTab = getSelectedTaskMonitorTab();
        if (cTab != null) {
          cTab.stepInto();
        } else if (tTab != null) {
          tTab.stepInto();
        }
      }
    });

    MenuItem mnStepIntoIndividually = new AccMenuItem(viewSubMenu, SWT.NONE);
    mnStepIntoIndividually.setText("Step Into &Individually");
    mnStepIntoIndividually.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        TaskMonitorTab tTab = getSelectedTaskMonitorTab();
        if (cTab != null) {
          cTab.stepIntoIndividually();
        } else if (tTab != null) {
          tTab.stepIntoIndividually();
        }
      }
    });

    MenuItem mnStepIntoOut = new AccMenuItem(viewSubMenu, SWT.NONE);
    mnStepIntoOut.setText("Step &Out");
    mnStepIntoOut.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        CollectionTab cTab = getSelectedCollectionTab();
        TaskMonitorTab tTab = getSelectedTaskMonitorTab();
        if (cTab != null) {
          cTab.stepOut();
        } else if (tTab != null) {
          tTab.stepOut();
        }
      }
    });

    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    // Radio items, so only one of the three shows as selected; the listeners below set all three
    // selections explicitly.
    mnTreeView = new AccMenuItem(viewSubMenu, SWT.RADIO);
    mnTreeView.setEnabled(false);
    mnTreeView.setText("&Tree View");
    mnTreeView.setAccelerator(SWT.MOD1+SWT.ALT+49, true); /* Ctrl+Alt+1 */

    mnTableView = new AccMenuItem(viewSubMenu, SWT.RADIO);
    mnTableView.setText("Ta&ble View");
    mnTableView.setEnabled(false);
    mnTableView.setAccelerator(SWT.MOD1+SWT.ALT+50, true); /* Ctrl+Alt+2 */
    
    mnJsonView = new AccMenuItem(viewSubMenu, SWT.RADIO);
    mnJsonView.setText("&JSON View");
    mnJsonView.setEnabled(false);
    mnJsonView.setAccelerator(SWT.MOD1+SWT.ALT+51, true); /* Ctrl+Alt+3 */

    // Finds the documents container in this order: collection tab, task monitor tab, then the
    // current result of an aggregation or IntelliShell tab. The cast requires each of these to be
    // a DocsViewContainer, and the radio marks change only when activateTreeView returns true. The
    // Table and JSON listeners follow the same steps.
    mnTreeView.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Control control = getSelectedCollectionTab();
        if (control == null) {
          control = getSelectedTaskMonitorTab();
        }
        if (control == null) {
          AggregationComposite aTab = getSelectedAggregationTab();
          if (aTab != null) {
            control = aTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control == null) {
          IntelliShellComposite iTab = getSelectedIntelliShellTab();
          if (iTab != null) {
            control = iTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control != null && ((DocsViewContainer) control).activateTreeView()) {
          mnTreeView.setSelection(true);
          mnTableView.setSelection(false);
          mnJsonView.setSelection(false);
        }
      }
    });

    mnTableView.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Control control = getSelectedCollectionTab();
        if (control == null) {
          control = getSelectedTaskMonitorTab();
        }
        if (control == null) {
          AggregationComposite aTab = getSelectedAggregationTab();
          if (aTab != null) {
            control = aTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control == null) {
          IntelliShellComposite iTab = getSelectedIntelliShellTab();
          if (iTab != null) {
            control = iTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control != null && ((DocsViewContainer) control).activateTableView()) {
          mnTreeView.setSelection(false);
          mnTableView.setSelection(true);
          mnJsonView.setSelection(false);
        }
      }
    });
    
    mnJsonView.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Control control = getSelectedCollectionTab();
        if (control == null) {
          control = getSelectedTaskMonitorTab();
        }
        if (control == null) {
          AggregationComposite aTab = getSelectedAggregationTab();
          if (aTab != null) {
            control = aTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control == null) {
          IntelliShellComposite iTab = getSelectedIntelliShellTab();
          if (iTab != null) {
            control = iTab.getCurrentResultDocsViewContainer();
          }
        }
        if (control != null && ((DocsViewContainer) control).activateJsonView()) {
          mnTreeView.setSelection(false);
          mnTableView.setSelection(false);
          mnJsonView.setSelection(true);
        }
      }
    });


    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    mnNextTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnNextTab.setText("Ne&xt Tab");
    mnNextTab.setEnabled(false);
    mnNextTab.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Traverses only within the selected folder; other folders of a split are not reached.
        splitViewFolders.getSelectedFolder().traverse(SWT.TRAVERSE_PAGE_NEXT);
      }
    });

    mnPrevTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnPrevTab.setText("&Previous Tab");
    mnPrevTab.setEnabled(false);
    mnPrevTab.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        splitViewFolders.getSelectedFolder().traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
      }
    });

    mnCloseTab = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnCloseTab.setText("C&lose Tab");
    if (OperatingSystem.isWindows()) {
      mnCloseTab.setAccelerator(SWT.MOD1+SWT.F4, true); /* Ctrl+F4 */
    } else {
      mnCloseTab.setAccelerator(SWT.MOD1+87, true); /* Ctrl+W */
    }
    mnCloseTab.setEnabled(false);
    mnCloseTab.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Disposing the item runs its dispose listener, which updates the profile and reopens the
        // Welcome tab if this was the last tab.
        DTabItem selectedTab = getSelectedTabItem();
        if (selectedTab != null) {
          selectedTab.dispose();
        }
      }
    });

    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    // The labels and style constants are crossed: Split Vertically passes SWT.HORIZONTAL and Split
    // Horizontally passes SWT.VERTICAL, the same pairing the tab context menu uses.
    mnSplitVertical = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnSplitVertical.setEnabled(false);
    mnSplitVertical.setText("Split Vertically");
    mnSplitVertical.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        splitViewFolders.split(splitViewFolders.getSelection(), SWT.HORIZONTAL);
      }
    });

    mnSplitHorizontal = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnSplitHorizontal.setEnabled(false);
    mnSplitHorizontal.setText("Split Horizontally");
    mnSplitHorizontal.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        splitViewFolders.split(splitViewFolders.getSelection(), SWT.VERTICAL);
      }
    });

    new MenuItem(viewSubMenu, SWT.SEPARATOR);

    mnSearchQueryHistory = new AccMenuItem(viewSubMenu, SWT.PUSH);
    mnSearchQueryHistory.setEnabled(false);
    mnSearchQueryHistory.setText("Search Query History...");
    mnSearchQueryHistory.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Only collection tabs keep a query history to search.
        CollectionTab cTab = getSelectedCollectionTab();
        if (cTab != null) {
          cTab.showHistorySearchWindow();
        }
      }
    });
    if (OperatingSystem.isMac()) {
      mnSearchQueryHistory.setAccelerator(SWT.MOD1 + 89, true); /* Cmd+Y */
    } else {
      mnSearchQueryHistory.setAccelerator(SWT.MOD1 + 72, true); /* Ctrl+H */
    }

    // Items in the exempt list keep the enabled state the profiles gave them; the rest start
    // enabled. cStates comes from a collection or task monitor tab, and the Refresh Document and
    // step items read it only in those cases, so it is never read while null. The radio marks are
    // read back from the active view so they match the selected tab.
    viewSubMenu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        activateAllExcept(viewSubMenu,
            mnRefreshView,
            mnTreeView, mnTableView, mnJsonView, 
            mnNextTab, mnPrevTab, mnCloseTab,
            mnSplitHorizontal, mnSplitVertical, mnSearchQueryHistory);

        CollectionTab cTab = getSelectedCollectionTab();
        TaskMonitorTab tTab = getSelectedTaskMonitorTab();
        AggregationComposite aTab = getSelectedAggregationTab();
        IntelliShellComposite iTab = getSelectedIntelliShellTab();

        DocsView.MenuItemStates cStates = null;
        boolean allowUpdates = false;
        if (cTab != null) {
          cStates = cTab.determineMenuOptions();
          allowUpdates = cTab.isAllowUpdates();
          mnTreeView.setSelection(cTab.isTreeViewActive());
          mnTableView.setSelection(cTab.isTableViewActive());
          mnJsonView.setSelection(cTab.isJsonViewActive());
        } else if (tTab != null) {
          cStates = tTab.determineMenuOptions();
        } else if (aTab != null) {
          DocsViewContainer resultView = aTab.getCurrentResultDocsViewContainer();
          if (resultView != null) {
            mnTreeView.setSelection(resultView.isTreeViewActive());
            mnTableView.setSelection(resultView.isTableViewActive());
            mnJsonView.setSelection(resultView.isJsonViewActive());
          }
        } else if (iTab != null) {
          DocsViewContainer resultView = iTab.getCurrentResultDocsViewContainer();
          if (resultView != null) {
            mnTreeView.setSelection(resultView.isTreeViewActive());
            mnTableView.setSelection(resultView.isTableViewActive());
            mnJsonView.setSelection(resultView.isJsonViewActive());
          }
        }

        // MOD1+MOD2 is Ctrl+Shift, or Cmd+Shift on macOS, with the R key.
        mnRefreshDoc.setAccelerator(SWT.MOD1 + SWT.MOD2 + 82);
        if (cTab != null) {
          mnRefreshDoc.setEnabled(cStates.mnCollectionRefreshDoc && allowUpdates);
        } else {
          mnRefreshDoc.setEnabled(false);
        }
        
        // Enter steps into, Shift+Enter steps into individually and Backspace steps out; all three
        // are bound only while the menu is open.
        mnStepInto.setAccelerator(SWT.CR);
        mnStepIntoIndividually.setAccelerator(SWT.MOD2 + SWT.CR);
        mnStepIntoOut.setAccelerator(SWT.BS);
        
        if (cTab == null && tTab == null) {
          mnStepInto.setEnabled(false);
        } else {
          mnStepInto.setEnabled(cStates.mnCollectionStepInto);
        }
        if (cTab == null && tTab == null) {
          mnStepIntoIndividually.setEnabled(false);
        } else {
          mnStepIntoIndividually.setEnabled(cStates.mnCollectionStepIntoIndividually);
        }
        if (cTab == null && tTab == null) {
          mnStepIntoOut.setEnabled(false);
        } else {
          mnStepIntoOut.setEnabled(cStates.mnCollectionStepOut);
        }

        // Ctrl+PageDown and Ctrl+PageUp are not exempt in menuHidden, so they are cleared when the
        // menu closes.
        mnNextTab.setAccelerator(SWT.CTRL + SWT.PAGE_DOWN);
        mnPrevTab.setAccelerator(SWT.CTRL + SWT.PAGE_UP);
      }

      @Override
      public void menuHidden(MenuEvent e) {
        resetAllAccelerators(viewSubMenu,
            mnRefreshView,
            mnTreeView, mnTableView, mnJsonView,
            mnCloseTab, mnSearchQueryHistory);
      }
    });
  }

  /**
   * Help menu: the license manager, About except on macOS, where the application menu holds it,
   * and two tutorial pages opened in the system browser through Program.launch.
   */
  private void createHelpMenu(Menu menuBar, boolean isMacOSX) {
    MenuItem mnHelp = new MenuItem(menuBar, SWT.CASCADE);
    mnHelp.setText("&Help");

    Menu subMenuHelp = new Menu(shell, SWT.DROP_DOWN);
    mnHelp.setMenu(subMenuHelp);
    
    mnShowLicenseManager = new MenuItem(subMenuHelp, SWT.PUSH);
    mnShowLicenseManager.setText("&License Manager...");
    mnShowLicenseManager.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        LicenseManager.getInstance().openManagerDialog(shell);
      }
    });

    if (!isMacOSX) {
      new MenuItem(subMenuHelp, SWT.SEPARATOR);

      MenuItem mnAbout = new MenuItem(subMenuHelp, SWT.PUSH);
      mnAbout.setText("&About...");
      mnAbout.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          showAboutDlg();
        }
      });
    }

    new MenuItem(subMenuHelp, SWT.SEPARATOR);

    MenuItem aggregationScreenTutorialMenuItem = new MenuItem(subMenuHelp, SWT.PUSH);
    aggregationScreenTutorialMenuItem.setText("How to Do Aggregation Queries");
    aggregationScreenTutorialMenuItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        Program.launch("http://docs.example/blog/aggregation-queries/?utm_source=HelpAggScreen&utm_medium=app&utm_campaign=inapp");
      }
    });

    MenuItem intelliShellTutorialMenuItem = new MenuItem(subMenuHelp, SWT.PUSH);
    intelliShellTutorialMenuItem.setText("Getting Started with IntelliShell");
    intelliShellTutorialMenuItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        Program.launch("http://docs.example/blog/getting-started-with-intellishell/?utm_source=HelpIntelliShell&utm_medium=app&utm_campaign=inapp");
      }
    });
  }

  /**
   * Reads the long version number from the manifest; on an IOException the error is logged and the
   * dialog still opens, with the version left at its initial value.
   */
  private void showAboutDlg() {
    String appVersion = "";
    try {
      final Metadata metadata = JarReader.getManifestMetadata(getClass());
      appVersion = metadata.getLongVersionNumber();
    } catch (IOException e) {
      Logger.error("Failed to read the metadata.");
    }
    AboutDialog dlg = new AboutDialog(shell, MongoChef.getAppName(), appVersion);
    dlg.open();
  }

  /**
   * Adds the Welcome tab at the end of the selected folder, without a close button, and selects
   * and focuses it; allTabsClosed calls it again when the last tab goes. During construction
   * controller is still null here, and setController hands it over later.
   */
  private void showWelcomeTab() {
    DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
    welcomeTabItem = new DTabItem(tabFolder, SWT.NONE, tabFolder.getItemCount());
    welcomeTabItem.setShowClose(false);
    welcomeTabItem.setText("Welcome");
    // When the tab is moved and a new DTabItem replaces it, the field follows the new item.
    welcomeTabItem.addItemMovedCallback((oldItem, newItem) -> welcomeTabItem = newItem);
    WelcomeTab welcomeTab = WelcomeTabFactory.createWelcomeTab(tabFolder);
    welcomeTab.setController(controller);
    welcomeTabItem.setControl(welcomeTab);
    splitViewFolders.setSelection(welcomeTabItem);
    welcomeTab.setFocus();
  }

  /**
   * Does nothing once the field is null. The disposal runs TabDisposedWelcomeListener like any
   * other tab closure.
   */
  public void closeWelcomeTab() {
    if (welcomeTabItem != null) {
      welcomeTabItem.dispose();
      welcomeTabItem = null;
    }
  }

  /**
   * Profile for a collection tab: export targets the tab, and the document-level collection items,
   * docs-view radio items, Refresh and query history search are on. exportTab is assigned first
   * because enableCollectionMenu and disableExportButton read it.
   */
  public void enableToolbarCollectionView() {
    exportTab = ExportTab.CollectionView;
    enableFileMenu(false);
    enableServerStatusOptions(true);
    enableAggregationScreen(true);
    enableIntelliShell(true);
    enableScriptFileItems(false);
    enableDatabaseMenu(false);
    enableCollectionMenu(false, true);
    enableIndexMenu(false);
    enableGridFSMenu(false);
    if (!mnCollectionAddDoc.isDisposed()) {
      mnCollectionAddDoc.setEnabled(true);
    }
    if (!mnRefreshView.isDisposed()) {
      mnRefreshView.setEnabled(true);
    }
    if (!mnSearchQueryHistory.isDisposed()) {
      mnSearchQueryHistory.setEnabled(true);
    }
    setTabActionsEnabled(true);
    enableDocsViews(true);
  }

  /**
   * Profile for an aggregation tab: export targets the current result, and the script file items
   * are on. The Tree, Table and JSON items stay off here even though their listeners can handle
   * aggregation results.
   */
  public void enableToolbarAggregationView() {
    exportTab = ExportTab.AggregationView;
    enableFileMenu(false);
    enableServerStatusOptions(true);
    enableAggregationScreen(true);
    enableIntelliShell(true);
    enableScriptFileItems(true);
    enableDatabaseMenu(false);
    enableCollectionMenu(false, false);
    enableIndexMenu(false);
    enableGridFSMenu(false);
    if (!mnRefreshView.isDisposed()) {
      mnRefreshView.setEnabled(false);
    }
    setTabActionsEnabled(true);
    enableDocsViews(false);
  }

  /**
   * Profile for an IntelliShell tab; Aggregate is on only while the tree has a collection
   * selected.
   */
  public void enableToolbarIntelliShellView() {
    exportTab = ExportTab.IntelliShellView;
    enableFileMenu(false);
    enableServerStatusOptions(true);
    enableAggregationScreen(openConnectionsTree.isCollectionSelected());
    enableIntelliShell(true);
    enableScriptFileItems(true);
    enableDatabaseMenu(false);
    enableCollectionMenu(false, false);
    enableIndexMenu(false);
    enableGridFSMenu(false);
    if (!mnRefreshView.isDisposed()) {
      mnRefreshView.setEnabled(false);
    }
    setTabActionsEnabled(true);
    enableDocsViews(false);
  }

    /**
     * Profile for the stored functions tab: Refresh is on, the script and docs-view items are off.
     */
    public void enableToolbarJSManagerView() {
        enableFileMenu(false);
        enableServerStatusOptions(true);
        enableAggregationScreen(false);
        enableIntelliShell(false);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);
        enableDocsViews(false);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(true); }
        setTabActionsEnabled(true);
    }

    /**
     * Profile for comparison tabs, also applied through the CompareSyncController callback.
     * Besides the menu changes, it turns the toolbar buttons off directly; SwtUtils.enable is
     * used, so tbitSE may be null here.
     */
    public void enableToolbarCompareSyncTab() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(false);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);
        enableDocsViews(false);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(false); }
        SwtUtils.enable(tbitAggregation, false);
        SwtUtils.enable(tbitMapReduce, false);
        SwtUtils.enable(tbitIntelliShell, false);
        SwtUtils.enable(tbitImport, false);
        SwtUtils.enable(tbitExport, false);
        SwtUtils.enable(tbitUsers, false);
        SwtUtils.enable(tbitRoles, false);
        SwtUtils.enable(tbitSE, false);
        setTabActionsEnabled(true);
    }

    /**
     * The same settings as the comparison profile.
     */
    public void enableToolbarSchemaAnalysisTab() {
        enableFileMenu(false);
        enableAggregationScreen(false);
        enableIntelliShell(false);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);
        enableDocsViews(false);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(false); }
        SwtUtils.enable(tbitAggregation, false);
        SwtUtils.enable(tbitMapReduce, false);
        SwtUtils.enable(tbitIntelliShell, false);
        SwtUtils.enable(tbitImport, false);
        SwtUtils.enable(tbitExport, false);
        SwtUtils.enable(tbitUsers, false);
        SwtUtils.enable(tbitRoles, false);
        SwtUtils.enable(tbitSE, false);
        setTabActionsEnabled(true);
    }

    /**
     * Profile for map-reduce tabs. The Export setting at the end overrides the one
     * enableCollectionMenu computed earlier, so it must stay last: it follows the tab's
     * isExportable, or is off when no map-reduce tab is selected.
     */
    public void enableToolbarMapReduceView() {
        exportTab = ExportTab.MapReduceView;
        enableFileMenu(false);
        enableServerStatusOptions(true);
        enableAggregationScreen(true);
        enableIntelliShell(true);
        enableScriptFileItems(true);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);
        enableDocsViews(false);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(false); }
        setTabActionsEnabled(true);
        if (!tbitExport.isDisposed()) {
	        MapReduceTab mapReduceTab = getSelectedMapReduceTab();
	        tbitExport.setEnabled(mapReduceTab != null ? mapReduceTab.isExportable() : false);
        }
    }

    /**
     * Profile for GridFS tabs: the GridFS menu is on and Export goes to the tree, since exportTab
     * is None.
     */
    public void enableToolbarGridFSView() {
        exportTab = ExportTab.None;
        enableFileMenu(false);
        enableServerStatusOptions(true);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(true);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(true); }
        setTabActionsEnabled(true);
        enableDocsViews(false);
    }

    /**
     * Profile for statistics tabs; createStatsTab applies it to every tab it creates.
     */
    public void enableToolbarStatsView() {
        exportTab = ExportTab.None;
        enableFileMenu(false);
        enableServerStatusOptions(true);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(true); }
        setTabActionsEnabled(true);
        enableDocsViews(false);
    }

    /**
     * Profile for the current-operations tab; the docs-view items are on because their listeners
     * also reach task monitor tabs.
     */
    public void enableToolbarTaskMonitor() {
        exportTab = ExportTab.None;
        enableFileMenu(false);
        enableServerStatusOptions(true);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(true); }
        setTabActionsEnabled(true);
        enableDocsViews(true);
    }

    /**
     * Profile for the index tab: the Index menu is on, while IntelliShell and Refresh are off.
     */
    public void enableToolbarIndexTab() {
        exportTab = ExportTab.None;
        enableFileMenu(false);
        enableServerStatusOptions(true);
        enableAggregationScreen(false);
        enableIntelliShell(false);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(true);
        enableGridFSMenu(false);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(false); }
        setTabActionsEnabled(true);
        enableDocsViews(false);
    }

    /**
     * Profile shared by user and role tabs.
     */
    public void enableToolbarUserRoleTab() {
        exportTab = ExportTab.None;
        enableFileMenu(false);
        enableServerStatusOptions(true);
        enableAggregationScreen(false);
        enableIntelliShell(true);
        enableScriptFileItems(false);
        enableDatabaseMenu(false);
        enableCollectionMenu(false, false);
        enableIndexMenu(false);
        enableGridFSMenu(false);
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(true); }
        setTabActionsEnabled(true);
        enableDocsViews(false);
    }

    /**
     * Turns off Import and Export and sends any later export or import to the tree.
     */
    public void disableToolbarConnectionTree() {
        if (!tbitImport.isDisposed()) { tbitImport.setEnabled(false); }
        if (!tbitExport.isDisposed()) { tbitExport.setEnabled(false); }
        exportTab = ExportTab.None;
    }

    /**
     * Asks for the server version first when it is unknown; cancelling opens nothing.
     */
    public void openAggregationScreen(Connection connection, String database, String collection) {

        if (!connection.isVersionKnown()) {
            if (!promptForVersion(connection, "Aggregation Screen")) {
                return;
            }
        }

        // The tab is created before the Welcome tab closes, so a tab is open when the Welcome tab
        // goes.
        createAggregationTab(database, collection, connection);
        closeWelcomeTab();
        enableToolbarAggregationView();
    }

    /**
     * Searches all tabs for a collection tab on the same connection id, database and collection,
     * using Objects.equals so null names match each other. It returns the item and tab, or two
     * nulls when the shell is gone, the connection has no id or nothing matches; a tab whose
     * connection is null has id null and cannot match, since connId is non-null past the check.
     */
    Pair<DTabItem, CollectionTab> switchToCollectionTab(Connection connection, String database, String collection) {

        if (shell.isDisposed()) {
            return new Pair<>(null, null);
        }

        UUID connId = connection.getConnectionInfo().getId();
        if (connId == null) {
            return new Pair<>(null, null);
        }

        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (control instanceof CollectionTab) {
                CollectionTab tab = (CollectionTab) control;
                UUID tabConnId = null;
                if (tab.getConnection() != null) {
                    tabConnId = tab.getConnection().getConnectionInfo().getId();
                }
                if (Objects.equals(tabConnId, connId) &&
                    Objects.equals(database, tab.getDatabase()) &&
                    Objects.equals(collection, tab.getCollection()))
                {
                    return new Pair<>(tabItem, tab);
                }
            }
        }

        return new Pair<>(null, null);
    }

    /**
     * Applies the collection profile first. Unless the preference allows several tabs per
     * collection, an existing matching tab is reselected and returned without running a new query;
     * otherwise a new tab starts a query for the configured initial number of documents from
     * offset 0.
     */
    CollectionTab openCollection(Connection connection, String database, String collection) {

        enableToolbarCollectionView();

        Pair<DTabItem, CollectionTab> existingTab = new Pair<>(null, null);
        if (!AppProperties.INSTANCE.isAllowMultipleCollectionTabs()) {
            existingTab = switchToCollectionTab(connection, database, collection);
        }

        if (existingTab.getFirst() != null) {
            closeWelcomeTab();
            splitViewFolders.setSelection(existingTab.getFirst());
            return existingTab.getSecond();
        }

        // The Welcome tab closes once the new tab is there: closing it first would leave no tab,
        // and a new Welcome tab would take its place.
        CollectionTab tab = createCollectionTab(database, collection, connection);
        closeWelcomeTab();
        tab.startQuery(AppProperties.INSTANCE.getInitNumDocsInDocsView(), 0);
        return tab;
    }

    /**
     * Opens a new tab filtered on one _id. The id goes through the controller's JSON serializer,
     * so an id serialized as 42 gives the query {_id: 42}, and startQuery(1, 0) loads just the
     * first matching document.
     */
    CollectionTab openReference(Connection connection, Object id, String database, String collection) {
        enableToolbarCollectionView();
        closeWelcomeTab();
        CollectionTab tab = createCollectionTab(database, collection, connection);
        String query = "{_id: " + controller.createDBValueConverter().getJsonSerializer().serialize(id).text + "}";
        tab.setQueryBase(query);
        tab.startQuery(1, 0);
        return tab;
    }

    /**
     * Selects the tooltip header and the label of its second line in updateTooltip.
     */
    private enum TooltipStyles {Collection, GridFS, Index}

    /**
     * A collection selection opens an Add Index tab; an index selection opens that index for
     * editing and loads its IndexInfo through the controller's callback. It returns null when
     * nothing is selected, the node is of another type or a placeholder, or the version prompt is
     * cancelled. The schema scanner reads up to the initial page size of documents and passes them
     * to the tab.
     */
    IndexTab openIndexTab() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();
        CollectionNode collectionNode;
        String originalIndexName;
        boolean isAddNew;
        if (selData instanceof CollectionNode) {
            collectionNode = (CollectionNode) selData;
            originalIndexName = "";
            isAddNew = true;
        } else if (selData instanceof IndexNode) {
            IndexNode indexNode = (IndexNode) selData;
            collectionNode = indexNode.getParent();
            originalIndexName = indexNode.getName();
            isAddNew = false;
        } else {
            return null;
        }

        // A placeholder node has nothing to index, so no tab opens.
        if (collectionNode.isPlaceholder()) {
            return null;
        }

        String databaseName = collectionNode.getParent().getName();
        String collectionName = collectionNode.getName();
        // The connection comes from two levels up: collection, then database, then connection
        // node.
        Connection connection = collectionNode.getParent().getParent().getConnection();

        if (!connection.isVersionKnown()) {
            if (!promptForVersion(connection, "Index Management")) {
                return null;
            }
        }

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);

        if (isAddNew) {
            tabItem.setText("Add Index");
        } else {
            tabItem.setText(originalIndexName);
        }
        updateTooltip(tabItem, TooltipStyles.Index, databaseName, collectionName);

        final IndexTab indexTab = new IndexTab(tabFolder, this, isAddNew, connection);
        indexTab.setDatabaseInfo(databaseName, collectionName, isAddNew?"":originalIndexName);

        if (!isAddNew) {
            // The info arrives through the callback; indexTab is final so the anonymous Function
            // can capture it.
            controller.getIndexInfo(connection, collectionNode.getParent().getName(), collectionNode.getName(), originalIndexName, new Function<IndexInfo,Void>() {
                @Override
                public Void apply(IndexInfo indexInfo) {
                    indexTab.setIndexInfo(indexInfo);
                    return null;
                }
            });
        }

        SchemaScanner schemaScanner = controller.getSchemaScanner();
        schemaScanner.readAndScanDocuments(connection,
                                           collectionNode.getParent().getName(),
                                           collectionNode.getName(),
                                           AppProperties.INSTANCE.getInitNumDocsInDocsView(),
                                           indexTab);

        // setControl comes after the tab is built and filled in, and the profile is applied after
        // the tab is selected.
        tabItem.setControl(indexTab);
        splitViewFolders.setSelection(tabItem);

        enableToolbarIndexTab();
        return indexTab;
    }

    /**
     * Reads the collection's validator through the controller. In the callback it checks that the
     * shell still exists, warns if reading failed, and otherwise opens EditValidatorDialog
     * pre-filled; on OK the edited info goes back through controller.addValidator, whose callback
     * warns on a non-empty error. The local shell is the same object as the field, since getShell
     * returns it.
     */
    void addValidator() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();

        if (selData instanceof CollectionNode) {

            CollectionNode collectionNode = (CollectionNode) selData;

            if (collectionNode.isPlaceholder()) {
                return;
            }

            String databaseName = collectionNode.getParent().getName();
            String collectionName = collectionNode.getName();
            Connection connection = collectionNode.getParent().getParent().getConnection();

            if (!connection.isVersionKnown()) {
                if (!promptForVersion(connection, "Validator")) {
                    return;
                }
            }

            final Shell shell = getShell();
            controller.getValidator(connection, databaseName, collectionName, validatorInfo -> {
                if (shell.isDisposed()) {
                    return null;
                }

                // Guava's isNullOrEmpty treats both null and an empty string as no error.
                if (!Strings.isNullOrEmpty(validatorInfo.errorMessage)) {
                    MessageDialog.openWarning(shell, "Validator", "Could not read validation information:\n\n" + validatorInfo.errorMessage);
                    return null;
                }

                EditValidatorDialog dlg = new EditValidatorDialog(shell, connection, databaseName);
                dlg.setCollectionName(collectionName);
                dlg.setValidatorInfo(validatorInfo);
                int res = dlg.open();
                if (res != org.eclipse.jface.window.Window.OK) {
                    return null;
                }

                controller.addValidator(connection, databaseName, collectionName, dlg.getValidatorInfo(), new Function<String,Void>() {
                    @Override
                    public Void apply(String errMsg) {

                        if (!Strings.isNullOrEmpty(errMsg)) {
                            MessageDialog.openWarning(shell, "Validator", "Could not add validator:\n\n" + errMsg);
                        }

                        return null;
                    }
                });

                return null;
            });
        }
    }

    // Asks the user for the server version when it could not be detected; returns false if cancelled.
    private boolean promptForVersion(Connection connection, String title) {

        VersionChooserDialog dlg = new VersionChooserDialog(getShell(), title);

        int res = dlg.open();
        if (res != org.eclipse.jface.window.Window.OK) {
            return false;
        }

        // The chosen version is stored on the connection, so the version checks that follow, such
        // as isVersionOrLater(2,4,0) in openUsersTab, use it.
        connection.setServerVersion(dlg.getVersion());
        Logger.debug("Server version set to: " + connection.getServerVersion());
        return true;
    }

    /**
     * Needs a database node. Servers before 2.4 get an information message; 2.6 and later use the
     * 2.6 user controller, and 2.4.x the 2.4 one. For example 2.4.9 gets the 2.4 controller and
     * 3.0 gets the 2.6 controller.
     */
    UserTab openUsersTab() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        if (selData instanceof DatabaseNode) {

            DatabaseNode databaseNode = (DatabaseNode) selData;
            closeWelcomeTab();
            Connection connection = databaseNode.getParent().getConnection();

            if (!connection.isVersionKnown()) {
                if (!promptForVersion(connection, "User Management")) {
                    return null;
                }
            }

            if (!connection.isVersionOrLater(2,4,0)) {
                MessageDialog.openInformation(getShell(), "User Management", "We are very sorry!\n\n" + MongoChef.getAppName() + " currently supports user management for MongoDB 2.4 and later.");
                return null;
            }

            DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
            DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
            tabItem.setShowClose(true);
            tabItem.setText("Users: " + databaseNode.getName());

            final UserManagementController userController;
            if (connection.isVersionOrLater(2,6,0)) {
                userController = controller.getUserManagementController_2_6();
            } else {
                userController = controller.getUserManagementController_2_4();
            }

            // The control is set and selected before setDatabaseInfo and refresh, so the tab loads
            // its users while visible.
            UserTab userTab = new UserTab(tabFolder, this, userController);
            tabItem.setControl(userTab);
            splitViewFolders.setSelection(tabItem);

            userTab.setDatabaseInfo(connection, databaseNode.getName());
            userTab.refresh();

            enableToolbarUserRoleTab();
            return userTab;
        }

        return null;
    }

    /**
     * Like openUsersTab, with the same version gates, except that the $external database is
     * refused before anything else happens.
     */
    RolesTab openRolesTab() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        if (selData instanceof DatabaseNode) {

            DatabaseNode databaseNode = (DatabaseNode) selData;

            if (databaseNode.isDollarExternal()) {
                return null;
            }

            closeWelcomeTab();
            Connection connection = databaseNode.getParent().getConnection();

            if (!connection.isVersionKnown()) {
                if (!promptForVersion(connection, "Roles Management")) {
                    return null;
                }
            }

            if (!connection.isVersionOrLater(2,4,0)) {
                MessageDialog.openInformation(getShell(), "Roles Management", "We are very sorry!\n\n" + MongoChef.getAppName() + " currently supports roles management for MongoDB 2.4 and later.");
                return null;
            }

            DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
            DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
            tabItem.setShowClose(true);
            tabItem.setText("Roles: " + databaseNode.getName());

            final UserManagementController userController;
            if (connection.isVersionOrLater(2,6,0)) {
                userController = controller.getUserManagementController_2_6();
            } else {
                userController = controller.getUserManagementController_2_4();
            }

            RolesTab rolesTab = new RolesTab(tabFolder, this, connection, userController);
            tabItem.setControl(rolesTab);
            splitViewFolders.setSelection(tabItem);

            rolesTab.setDatabaseInfo(databaseNode.getName());
            rolesTab.refresh();

            enableToolbarUserRoleTab();
            return rolesTab;
        }

        return null;
    }

    /**
     * Opens statistics for a single, non-placeholder collection, titled Stats: db.collection.
     */
    StatsTab showCollectionStats() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        if (selData instanceof CollectionNode) {

            CollectionNode collectionNode = (CollectionNode) selData;

            if (collectionNode.isPlaceholder()) {
                return null;
            }

            DatabaseNode databaseNode = collectionNode.getParent();
            Connection connection = databaseNode.getParent().getConnection();

            closeWelcomeTab();

            DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
            // The tab is built in the selected folder, and createStatsTab then wraps it in an item
            // there.
            StatsTab tab = new CollectionStatsTab(tabFolder, this, connection);

            createStatsTab("Stats: " + databaseNode.getName() + "." + collectionNode.getName(), tab);
            tab.setDatabase(databaseNode.getName());
            tab.setCollection(collectionNode.getName());
            tab.refresh();

            return tab;
        }

        return null;
    }

    /**
     * Accepts a database node or a collection node, the latter meaning its parent database, but
     * not $external. The collection profile is applied first, and createStatsTab then applies the
     * stats profile, which is the one left in effect.
     */
    StatsTab showDatabaseStats() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        final DatabaseNode databaseNode;
        if (selData instanceof DatabaseNode) {
            databaseNode = (DatabaseNode)selData;
        } else if (selData instanceof CollectionNode) {
            databaseNode = ((CollectionNode)selData).getParent();
        } else {
            return null;
        }

        if (databaseNode.isDollarExternal()) {
            return null;
        }

        Connection connection = databaseNode.getParent().getConnection();

        enableToolbarCollectionView();
        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        StatsTab tab = new DatabaseStatsTab(tabFolder, this, connection);

        createStatsTab("Stats: " + databaseNode.getName(), tab);
        tab.setDatabase(databaseNode.getName());
        tab.refresh();

        return tab;
    }

    /**
     * Needs a database node other than $external; one tab lists statistics for every collection in
     * it.
     */
    StatsTab showAllCollectionStats() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        if (!(selData instanceof DatabaseNode)) {
            return null;
        }

        final DatabaseNode databaseNode = (DatabaseNode)selData;

        if (databaseNode.isDollarExternal()) {
            return null;
        }

        Connection connection = databaseNode.getParent().getConnection();

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        StatsTab tab = new AllCollectionStatsTab(tabFolder, this, connection);

        createStatsTab("All Stats: " + databaseNode.getName(), tab);
        tab.setDatabase(databaseNode.getName());
        tab.refresh();

        return tab;
    }

    /**
     * The scope narrows with the selection: a connection node gives all operations, a database
     * node that database, and a collection node that database and collection, with null names for
     * the wider scopes. $external is refused, and the tab text uses the ConnectionInfo's string
     * form.
     */
    TaskMonitorTab showCurrentOps()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if ((sel == null) || (sel.length == 0))
            return null;

        Object selData = sel[0].getData();
        Connection connection;
        DatabaseNode databaseNode = null;
        CollectionNode collectionNode = null;
        if (selData instanceof ConnectionNode)
            connection = ((ConnectionNode) selData).getConnection();
        else if (selData instanceof DatabaseNode)
        {
            databaseNode = (DatabaseNode) selData;
            if (databaseNode.isDollarExternal())
                return null;

            connection = databaseNode.getParent().getConnection();
        }
        else if (selData instanceof CollectionNode)
        {
            collectionNode = (CollectionNode) selData;
            databaseNode = collectionNode.getParent();
            if (databaseNode.isDollarExternal())
                return null;

            connection = databaseNode.getParent().getConnection();
        }
        else
            return null;

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        TaskMonitorTab tab = new TaskMonitorTab(tabFolder, this, connection, databaseNode!=null?databaseNode.getName():null, collectionNode!=null?collectionNode.getName():null);
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText("Current Operations: " + connection.getConnectionInfo());
        tabItem.setControl(tab);
        splitViewFolders.setSelection(tabItem);

        // The profile is set before refresh, so the menus match while the first load runs.
        enableToolbarTaskMonitor();
        tab.refresh();

        return tab;
    }

    /**
     * Any connection, database or collection node resolves to its connection; the build info is
     * read through the admin database.
     */
    StatsTab showServerBuildInfo()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if ((sel == null) || (sel.length == 0))
            return null;

        Object selData = sel[0].getData();
        Connection connection;
        if (selData instanceof ConnectionNode)
            connection = ((ConnectionNode) selData).getConnection();
        else if (selData instanceof DatabaseNode)
            connection = ((DatabaseNode) selData).getParent().getConnection();
        else if (selData instanceof CollectionNode)
            connection = ((CollectionNode) selData).getParent().getParent().getConnection();
        else
            return null;

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        StatsTab tab = new ServerBuildInfoTab(tabFolder, this, connection);
        createStatsTab("Server Info", tab);

        tab.setDatabase("admin");

        tab.refresh();

        return tab;
    }

    /**
     * Not a StatsTab, so there is no database to set and no refresh call here.
     */
    Composite showServerStatusCharts()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if ((sel == null) || (sel.length == 0))
            return null;

        Object selData = sel[0].getData();
        Connection connection;
        if (selData instanceof ConnectionNode)
            connection = ((ConnectionNode) selData).getConnection();
        else if (selData instanceof DatabaseNode)
            connection = ((DatabaseNode) selData).getParent().getConnection();
        else if (selData instanceof CollectionNode)
            connection = ((CollectionNode) selData).getParent().getParent().getConnection();
        else
            return null;

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        Composite tabContent = new ServerStatusChartsTab(tabFolder, connection);
        createStatsTab("Server Status Charts", tabContent);

        return tabContent;
    }

    StatsTab showServerStatus()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if ((sel == null) || (sel.length == 0))
            return null;

        Object selData = sel[0].getData();
        Connection connection;
        if (selData instanceof ConnectionNode)
            connection = ((ConnectionNode) selData).getConnection();
        else if (selData instanceof DatabaseNode)
            connection = ((DatabaseNode) selData).getParent().getConnection();
        else if (selData instanceof CollectionNode)
            connection = ((CollectionNode) selData).getParent().getParent().getConnection();
        else
            return null;

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        StatsTab tab = new ServerStatusTab(tabFolder, this, connection);
        createStatsTab("Server Status", tab);

        tab.setDatabase("admin");
        tab.refresh();

        return tab;
    }

    /**
     * Returns null unless an index node is selected; the tooltip names the index's database and
     * collection.
     */
    StatsTab showIndexProperties()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if ((sel == null) || (sel.length == 0))
            return null;

        IndexPropertiesTab tab = null;
        Object selData = sel[0].getData();
        if (selData instanceof IndexNode)
        {
            IndexNode indexNode = (IndexNode) selData;
            CollectionNode collectionNode = indexNode.getParent();
            DatabaseNode databaseNode = collectionNode.getParent();

            closeWelcomeTab();

            DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
            tab = new IndexPropertiesTab(tabFolder, this, databaseNode.getParent().getConnection(), indexNode.getName());
            DTabItem tabItem = createStatsTab("Index Properties: " + indexNode.getName(), tab);
            updateTooltip(tabItem, TooltipStyles.Index, databaseNode.getName(), collectionNode.getName());

            tab.setDatabase(databaseNode.getName());
            tab.setCollection(collectionNode.getName());
            tab.refresh();
        }

        return tab;
    }

    /**
     * Needs no tree selection: the connection, database and collection come from the query result.
     * Unlike the other show methods, it does not close the Welcome tab.
     */
    public ExplainTab showExplainResult(QueryResult result)
    {
        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        ExplainTab tab = new ExplainTab(tabFolder, this, result);
        createStatsTab("Explain", tab);

        tab.setConnection(result.getConnection());
        tab.setDatabase(result.getDatabase());
        tab.setCollection(result.getCollection());
        tab.refresh();

        return tab;
    }

    /**
     * The validator rejects non-integers and values of 0 or less while the user types, and JFace
     * InputDialog keeps OK disabled while the validator returns a message. For example 50 opens a
     * tab with page size 50 that loads 50 documents from offset 0; 0, abc or 2147483648, which
     * overflows int, are refused.
     */
    CollectionTab openCollectionWithCustomPageSize(Connection connection, String database, String collection)
    {
        InputDialog dlg = new InputDialog(getShell(), "Collection View Page Size", "Initial Page Size:",
                String.valueOf(AppProperties.INSTANCE.getInitNumDocsInDocsView()),
                new IInputValidator()
                {
                    @Override
                    public String isValid(String newText)
                    {
                        try
                        {
                            int initNumDocs = Integer.parseInt(newText);
                            if (initNumDocs <= 0)
                                return "At least 1 document needs to be loaded";

                            return null;
                        }
                        catch (NumberFormatException ex)
                        {
                            return "Invalid input";
                        }
                    }
                });
        int res = dlg.open();
        if (res != InputDialog.OK)
            return null;

        int initNumDocs;
        try
        {
            // Parsed again after OK under the same rules; a failure returns null without opening a
            // tab.
            initNumDocs = Integer.parseInt(dlg.getValue());
            if (initNumDocs <= 0)
                return null;
        } catch (NumberFormatException ex)
        {
            return null;
        }

        closeWelcomeTab();
        CollectionTab tab = createCollectionTab(database, collection, connection);
        tab.setCurrPageSize(initNumDocs);
        tab.startQuery(initNumDocs, 0);
        return tab;
    }

    /**
     * Runs ExportWizard in collection mode, then starts one controller task for the chosen target,
     * a file, another collection or the clipboard, and links it to a new operation entry through
     * setTaskId. On success the operation is selected and the pane expanded. A JsonParseException
     * is only logged; any other exception is logged and shown in an error dialog.
     */
    void exportDocuments(Connection connection, String database, String collection)
    {
        try
        {
            ExportWizard wizard = new ExportWizard(controller.getConnectionManager(), controller.getSchemaScanner(),
                    connection, database, collection, () -> null);
            wizard.setExportCollectionMode(true);
            WizardDialog dlg = new ExportWizardDialog(getShell(), wizard);
            dlg.setPageSize(SwtUtils.logical2PhysicalX(700), SwtUtils.logical2PhysicalY(300));

            int resExport = dlg.open();
            if (resExport != InputDialog.OK)
                return;

            BackgroundOperation op;
            ExportOptions options = wizard.getOptions();
            // The file target describes the source connection with toShortString, while the other
            // two targets use the connection name.
            if (options.getTarget() == ExportContainer.FILE)
            {
                ExportOptions.FileOptions fileOptions = options.getFileOptions();
                op = backgroundOperationController.createBackgroundOperation(null, null,
                        null, "Export Collection", 2228224,
                        new String[] {String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                                String.format("Target: %s", fileOptions.filePath)});

                int taskId = controller.getDocsViewController().exportDocumentsToFile(connection, database, collection,
                        op, fileOptions.filePath, fileOptions.format, fileOptions.formatOptions,
                        "", "", "", 0, 0);
                op.setTaskId(taskId);
            }
            else if (options.getTarget() == ExportContainer.COLLECTION)
            {
                ExportOptions.CollectionOptions collectionOptions = options.getCollectionOptions();
                op = backgroundOperationController.createBackgroundOperation(null, null,
                        null, "Export Collection", 2228224,
                        new String[] {String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().getName()),
                                String.format("Target: %s.%s @ %s", collectionOptions.targetDatabase, collectionOptions.targetCollection, wizard.getTargetConnection().getConnectionInfo().getName())});
                int taskId = controller.getDocsViewController().exportDocumentsToCollection(connection, database, collection,
                        op, "", "", "", 0, 0,
                        wizard.getTargetConnection(), collectionOptions.targetDatabase, collectionOptions.targetCollection,
                        true, collectionOptions.duplicateIdPolicy, controller.getConnectionManager(), false);
                op.setTaskId(taskId);
            }
            else // Clipboard
            {
                ExportOptions.ClipboardOptions clipboardOptions = options.getClipboardOptions();
                op = backgroundOperationController.createBackgroundOperation(null, null,
                        null, "Export Collection", 2228224,
                        new String[] {String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().getName()),
                                "Target: Clipboard"});
                int taskId = controller.getDocsViewController().exportDocumentsToClipboard(connection, database, collection,
                        op, clipboardOptions.format, clipboardOptions.formatOptions,
                        "", "", "", 0, 0, getShell());
                op.setTaskId(taskId);
            }
            // Runs only after one of the three branches has assigned op, so the selected operation
            // is always the one just started.
            backgroundOperationController.selectOperation(op);
            maximizeTaskBar();
        }
        catch (JsonParseException ex)
        {
            Logger.error("Failed to parse", ex);
        }
        catch (Exception ex)
        {
            Logger.error(ex, "CSV Wizard crashed");
            MessageDialog.openError(getShell(), "CSV Wizard Error", ex.getMessage());
            return;
        }
    }

    /**
     * Imports files into one database, one collection per file, named after the file name minus
     * its last extension and then URL-decoded. For example orders%20old.json becomes orders old
     * and data becomes data, while a name whose only dot comes first, such as .json, gives an
     * empty collection name. The $external database is refused.
     */
    void importCollections(Connection targetConnection, String targetDatabase)
    {
        if (DatabaseNode.isDollarExternal(targetDatabase))
            return;

        ImportCollectionsDialog dlg = new ImportCollectionsDialog(getShell(), targetConnection, targetDatabase);
        int res = dlg.open();
        if (res != InputDialog.OK)
            return;

        List<String> sourceFiles = dlg.getSourceFiles();
        DocumentInsertionMode insertionMode = dlg.getInsertionMode();
        BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(null, null,
                null,
                null, "Import Collections - ", 327680,
                new String[] {String.format("Target DB: %s @ %s", targetDatabase, targetConnection.getConnectionInfo().getName())});
        for (String fileName : sourceFiles)
        {
            File sourceFile = new File(fileName);
            String collectionName = "";
            int ext = sourceFile.getName().lastIndexOf('.');
            if (ext > 0)
                collectionName = sourceFile.getName().substring(0, ext);
            else if (ext == 0)
                collectionName = "";
            else if (ext < 0)
                collectionName = sourceFile.getName();
            try
            {
                // URLDecoder also turns + into a space. Malformed escapes throw; the exception is
                // logged and the name stays as it was.
                collectionName = URLDecoder.decode(collectionName, "UTF-8");
            } catch (Exception ex)
            {
                Logger.error(ex);
            }
            // Used as both the completion and the failure callback of the per-file operation, so
            // the target database is refreshed however the file ends.
            final Function<String, Void> finishedCallback = s ->
            {
                controller.refreshConnection(targetConnection, targetDatabase);
                return null;
            };
            boolean validateJson = dlg.isValidateJsonSelected();
            if (validateJson)
            {
                // A per-file parent with two children. Validation runs first, and its completion
                // callback starts the import and moves the parent's task id to the import task, so
                // the parent always carries the id of the task currently running. A failure in
                // either child cancels the parent.
                BackgroundOperation opCollectionLevel = backgroundOperationController.createBackgroundOperation(parentOp,
                        null,
                        finishedCallback,
                        finishedCallback,
                        fileName + " \u2192 " + targetDatabase + '.' + collectionName, 393216, new String[] {});
                BackgroundOperation opValidation = backgroundOperationController.createBackgroundOperation(opCollectionLevel,
                        null,
                        null,
                        null,
                        "Validating JSON file -", 2686976, new String[] {});
                BackgroundOperation opImport = backgroundOperationController.createBackgroundOperation(opCollectionLevel,
                        null,
                        null,
                        null,
                        "Importing documents -", 2686976, new String[] {});
                // An effectively final copy for the lambda, since collectionName is reassigned
                // above.
                final String fCollectionName = collectionName;
                opValidation.setCompletionCallback(msg ->
                {
                    int taskId = controller.getDocsViewController().importDocumentsFromJsonFile(targetConnection, targetDatabase, fCollectionName, opImport, fileName, insertionMode);
                    opImport.setTaskId(taskId);
                    opCollectionLevel.setTaskId(taskId);
                    return null;
                });
                opValidation.setFailureCallback(msg ->
                {
                    backgroundOperationController.cancelBackgroundOperation(opCollectionLevel);
                    return null;
                });
                opImport.setFailureCallback(msg ->
                {
                    backgroundOperationController.cancelBackgroundOperation(opCollectionLevel);
                    return null;
                });
                int taskId = controller.getDocsViewController().validateJsonFile(fileName, opValidation);
                opValidation.setTaskId(taskId);
                opCollectionLevel.setTaskId(taskId);
            }
            else
            {
                BackgroundOperation opCollectionLevel = backgroundOperationController.createBackgroundOperation(parentOp,
                        null,
                        finishedCallback,
                        finishedCallback,
                        fileName + " \u2192 " + targetDatabase + '.' + collectionName, 2752512, new String[] {"Importing documents"});
                // Without validation the import starts at once and the per-file operation carries
                // its task id.
                int taskId = controller.getDocsViewController().importDocumentsFromJsonFile(targetConnection, targetDatabase, collectionName, opCollectionLevel, fileName, insertionMode);
                opCollectionLevel.setTaskId(taskId);
            }
        }
        // All file tasks, or their validations, have been started before the parent is selected
        // and the pane expanded.
        backgroundOperationController.selectOperation(parentOp);
        maximizeTaskBar();
    }

    /**
     * Runs the import wizard for one target collection. Cancelling closes any source connection
     * the wizard opened. The sources are clipboard text, which fails with a message when the
     * clipboard holds none, a file, read as CSV with options or else as JSON, or another
     * collection.
     */
    void importIntoCollection(Connection connection, String database, String collection)
    {
        String targetConnectionInfo;
        if (connection.getConnectionInfo() != null)
            targetConnectionInfo = connection.getShortString();
        else
            targetConnectionInfo = "";

        ImportDocumentsWizard wizard = new ImportDocumentsWizard(controller.getConnectionManager(), targetConnectionInfo, database, collection, controller.createDBValueConverter());
        WizardDialog dlg = new ImportWizardDialog(getShell(), wizard);
        dlg.setPageSize(600, 400);
        int res = dlg.open();
        if (res != InputDialog.OK)
        {
            if (wizard.getSourceConnection() != null)
                controller.getConnectionManager().closeConnection(wizard.getSourceConnection());

            return;
        }

        ExportContainer importSource = wizard.getImportSource();
        DocumentInsertionMode documentInsertionMode = wizard.getDuplicateIdPolicy();
        ExportFormat exportFormat = wizard.getImportFormat();
        BackgroundOperation op = null;
        if (importSource == ExportContainer.CLIPBOARD)
        {
            String cbText = DocsViewContainer.getClipboardText(getShell().getDisplay());
            // Null means the clipboard holds no text.
            if (cbText == null)
            {
                MessageDialog.openError(getShell(), "Import Documents", "Clipboard doesn't contain JSON text");
                return;
            }

            op = backgroundOperationController.createBackgroundOperation(null, null,
                    null, "Import Documents", 2752512,
                    new String[] {String.format("Target: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            "Source: clipboard"});

            int taskId = controller.getDocsViewController().importDocumentsFromClipboard(connection, database, collection, cbText, op, exportFormat, documentInsertionMode);
            op.setTaskId(taskId);
        }
        else if (importSource == ExportContainer.FILE)
        {
            op = backgroundOperationController.createBackgroundOperation(null, null,
                    null, "Import Documents", 2752512,
                    new String[] {String.format("Target: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            String.format("Source: %s", wizard.getSourceFilePath())});
            // CSV needs the wizard's options; when they are null the operation entry is created
            // but no task is started.
            if (exportFormat == ExportFormat.CSV)
            {
                CsvOptions csvOptions = wizard.getCsvOptions();
                if (csvOptions != null)
                {
                    int taskId = controller.getDocsViewController().importDocumentsFromCSVFile(wizard.getSourceFilePath(), csvOptions, connection, database, collection, op, documentInsertionMode);
                    op.setTaskId(taskId);
                }
            }
            else
            {
                int taskId = controller.getDocsViewController().importDocumentsFromJsonFile(connection, database, collection, op, wizard.getSourceFilePath(), documentInsertionMode);
                op.setTaskId(taskId);
            }
        }
        else if (importSource == ExportContainer.COLLECTION)
        {
            op = backgroundOperationController.createBackgroundOperation(null, null,
                    null, "Import Documents", 2228224,
                    new String[] {String.format("Target: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                            String.format("Source: %s.%s @ %s", wizard.getSourceDatabase(), wizard.getSourceCollection(), wizard.getSourceConnection().getConnectionInfo().toShortString())});

            int taskId = controller.getDocsViewController().importDocumentsFromCollection(connection, database, collection, op,
                wizard.getSourceConnection(), wizard.getSourceDatabase(), wizard.getSourceCollection(), documentInsertionMode, controller.getConnectionManager());
            op.setTaskId(taskId);
        }
        backgroundOperationController.selectOperation(op);
        maximizeTaskBar();
    }

    /**
     * Applies the GridFS profile, creates the tab before closing the Welcome tab, then sets the
     * database and bucket and loads the file list.
     */
    void openGridFS(Connection connection, String database, String bucket)
    {
        enableToolbarGridFSView();

        GridFsViewTab tab = createGridFSTab(database, bucket, connection);
        closeWelcomeTab();
        tab.setDatabase(database);
        tab.setBucket(bucket);
        tab.refreshView();
    }

    /**
     * Called by TabDisposedWelcomeListener when no tab remains.
     */
    private void allTabsClosed()
    {
        showWelcomeTab();
    }

    /**
     * If any selected database is $external, nothing is dropped at all.
     */
    void dropSelectedDatabases()
    {
        List<DatabaseNode> databases = openConnectionsTree.getActionableDatabases();
        if (DatabaseNode.containsDollarExternal(databases))
            return;

        controller.dropDatabases(databases);
    }

    /**
     * Works on every actionable collection in the tree, not just the first.
     */
    void clearSelectedCollections()
    {
        List<CollectionNode> collectionNodes = openConnectionsTree.getActionableCollections().getFirst();
        controller.clearCollections(collectionNodes);
    }

    void dropSelectedCollections()
    {
        List<CollectionNode> collections = openConnectionsTree.getActionableCollections().getFirst();
        controller.dropCollections(collections);
    }

    /**
     * Only the first selected node is used, and placeholders are skipped.
     */
    void renameSelectedCollection()
    {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if ((sel == null) || (sel.length == 0))
            return;

        Object selData = sel[0].getData();
        if (selData instanceof CollectionNode)
        {
            if (((CollectionNode) selData).isPlaceholder())
                return;

            controller.renameCollection((CollectionNode) selData);
        }
    }

    /**
     * Copies every collection of one database except those whose names start with system. into
     * another. The source names are refreshed first, and work that touches widgets is posted with
     * asyncExec. The tree node is repopulated and redrawn before its collections are read, and
     * copyCollections then checks the target side.
     */
    void copyDatabaseCollections(final DatabaseNode sourceDatabase, final DatabaseNode targetDatabase)
    {
        if ((sourceDatabase == null) || (targetDatabase == null))
            return;

        sourceDatabase.getParent().getConnection().refreshCollectionNames(sourceDatabase.getName(),
        errMsg ->
        {
            if (getShell().isDisposed())
                return null;

            if (!Strings.isNullOrEmpty(errMsg))
            {
                getShell().getDisplay().asyncExec(() -> MessageDialog.openError(getShell(), "Copy Database", "Failed to read source collection names:\n\n" + errMsg));
                return null;
            }

            getShell().getDisplay().asyncExec(() ->
            {
                sourceDatabase.populateCollections();
                openConnectionsTree.getConnTreeViewer().refresh(sourceDatabase, true);

                List<CollectionNode> sourceCollections = new ArrayList<>();
                for (CollectionNode sourceCollection : sourceDatabase.getCollections())
                {
                    // For example, a collection named system.profile is left out.
                    if (sourceCollection.getName().startsWith("system."))
                        continue;

                    sourceCollections.add(sourceCollection);
                }

                copyCollections(sourceCollections, targetDatabase, true);
            });

            return null;
        });
    }

    /**
     * One planned copy, decided in _copyCollections before any task starts: the source, the copy
     * mode, the id clash policy, the target name and whether indexes are copied.
     */
    private static class CopyCollectionInfo {
        final CollectionNode sourceCollection;
        final CopyMode copyMode;
        final DocumentInsertionMode documentInsertionMode;
        final String targetName;
        final boolean copyIndices;

        CopyCollectionInfo(CollectionNode sourceCollection, CopyMode copyMode,
                           DocumentInsertionMode documentInsertionMode, String targetName,
                           boolean copyIndices) {
            this.sourceCollection = sourceCollection;
            this.copyMode = copyMode;
            this.documentInsertionMode = documentInsertionMode;
            this.targetName = targetName;
            this.copyIndices = copyIndices;
        }
    }

    /**
     * An empty list tells exportCollections to load the database's collection names into the
     * dialog.
     */
    void exportDatabaseCollections(DatabaseNode sourceDatabase) {
        if (sourceDatabase == null) return;
        exportCollections(sourceDatabase.getConnection(), sourceDatabase.getName(), new ArrayList<>());
    }

    /**
     * With an empty list, the dialog is created first and the collection names are refreshed in
     * the background; the callback fills the dialog, or gives it an empty selection on error. On
     * OK, each selected collection is written to its own file in the target folder, with .csv for
     * CSV and .json otherwise, as a child of one parent operation.
     */
    void exportCollections(Connection sourceConnection, String sourceDatabase, List<String> collections) {

        ExportCollectionsDialog dlg = new ExportCollectionsDialog(getShell(), sourceConnection, sourceDatabase, collections);
        if (collections.size() == 0) {
            sourceConnection.refreshCollectionNames(sourceDatabase, errMsg -> {
                if (getShell().isDisposed()) return null;
                if (!Strings.isNullOrEmpty(errMsg)) {
                    getShell().getDisplay().asyncExec(() ->
                            MessageDialog.openError(getShell(), "Export Database", "Failed to read source collection names:\n\n" + errMsg));
                    dlg.updateSelectedCollections(new ArrayList<>());
                    return null;
                }
                dlg.updateSelectedCollections(sourceConnection.getCollectionNames(sourceDatabase, false));
                return null;
            });
        }

        int res = dlg.open();
        if (res != Window.OK) {
            return;
        }
        File targetDir = dlg.getTargetFolder();
        ExportFormat exportFormat = dlg.getExportFormat();
        collections = dlg.getSelectedCollections();

        BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(null, null, null, null,
                "Export Collections - ", 65536, new String[] {
                String.format("Source DB: %s @ %s", sourceDatabase, sourceConnection.getConnectionInfo().getName())
        });
        // Holds completed and total counts; an array is used because the lambdas can capture only
        // effectively final variables, while its elements can still change.
        int[] overallProgress = {0, collections.size()};
        parentOp.updateProgress(overallProgress[0], overallProgress[1]);

        for (String collection : collections) {
            // Used for both completion and failure, so every collection counts once. With three
            // collections the parent shows 0/3, then 1/3 and 2/3, and the third callback marks it
            // done.
            Function<String, Void> finishedCallback = ignored -> {
                overallProgress[0]++;
                if (overallProgress[0] >= overallProgress[1]) {
                    parentOp.operationDone();
                } else {
                    parentOp.updateProgress(overallProgress[0], overallProgress[1]);
                }
                return null;
            };

            // escape the collection name for use as a file name only
            String fileName = UrlEscapers.urlPathSegmentEscaper().escape(collection);
            // For example my coll/a is escaped to my%20coll%2Fa and then becomes my coll%2Fa,
            // keeping spaces readable while slashes stay escaped.
            fileName = fileName.replaceAll("%20", " ");
            File targetFile = new File(targetDir, fileName + (exportFormat == ExportFormat.CSV ? ".csv" : ".json"));
            BackgroundOperation op = backgroundOperationController.createBackgroundOperation(parentOp, null, finishedCallback, finishedCallback,
                    collection + " \u2192 " + targetFile.getAbsolutePath(),
                    2228224, new String[0]);
            try {
                // If the task cannot start, the exception is logged and the operation keeps no
                // task id.
                int taskId = controller.getDocsViewController().exportDocumentsToFile(sourceConnection, sourceDatabase, collection, op, targetFile.getAbsolutePath(), exportFormat, new JsonOptions(), "", "", "", 0, 0);
                op.setTaskId(taskId);
            } catch (JsonParseException ex) {
                // this should not really happen here
                Logger.debug(ex);
            }
        }
        backgroundOperationController.selectOperation(parentOp);
        maximizeTaskBar();
    }

    /**
     * Copies collections, enabling additional copy behaviour per collection
     * The copy is done asynchronously, so method will probably return before copying is finished.
     *
     * @return success - May be false, if copying is not possible (e.g. dropping into external database)
     */
    boolean copyCollections(List<CollectionNode> sourceCollections, DatabaseNode targetDatabase, boolean isCopyDB) {
        // Returns false only for a null or $external target; otherwise it returns true as soon as
        // the name refresh has been requested.
        if (targetDatabase == null || targetDatabase.isDollarExternal()) {
            return false;
        }

        // The list is copied first, so later changes to the caller's list do not affect the
        // deferred copy.
        List<CollectionNode> sourceCollectionList = new ArrayList<>(sourceCollections);
        // reads the target database collection names, to check if the target collection already exists
        targetDatabase.getParent().getConnection().refreshCollectionNames(targetDatabase.getName(), errMsg -> {
            if (getShell().isDisposed()) return null;
            if (!Strings.isNullOrEmpty(errMsg)) {
                getShell().getDisplay().asyncExec(() ->
                        MessageDialog.openError(getShell(), "Copy Collections", "Failed to read target collection names:\n\n" + errMsg));
                return null;
            }

            // call method for actual copy, but schedule on UI thread
            getShell().getDisplay().asyncExec(() -> _copyCollections(sourceCollectionList, targetDatabase, isCopyDB));
            return null;
        });

        return true;
    }

    /**
     * Runs on the display thread after copyCollections has refreshed the target names, and plans
     * every copy before starting any. For each source whose name already exists in the target,
     * unless an earlier apply-to-all choice covers it, a free default name is found and the user
     * is asked through CopyCollectionDialog; cancelling stops the whole batch before anything
     * starts. Sources with no clash are appended under their own name with the default settings.
     */
    private void _copyCollections(List<CollectionNode> sourceCollections, DatabaseNode targetDatabase, boolean isCopyDB) {
        List<CopyCollectionInfo> copyOps = new ArrayList<>();

        Connection targetConnection = targetDatabase.getParent().getConnection();
        List<String> targetCollections = targetConnection.getCollectionNames(targetDatabase.getName(), false);

        // The defaults: append, assign a new id on clash, copy indexes.
        boolean applyToAll = false, applyToAllcopyIndices = true;
        DocumentInsertionMode applyToAllDuplIdPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
        CopyMode applyToAllCopyMode = CopyMode.APPEND;
        for (int i = 0; i < sourceCollections.size(); i++) {
            CollectionNode sourceCollection = sourceCollections.get(i);
            CopyMode copyMode = CopyMode.APPEND;
            DocumentInsertionMode documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
            boolean copyIndices = true;
            String targetName = sourceCollection.getName();

            if (targetCollections.contains(sourceCollection.getName())) {
                // source collection already exists in target database
                if (!applyToAll) {
                    // if not "applyToAll", present copy dialog
                    DatabaseNode sourceDatabase = sourceCollection.getParent();
                    Connection sourceConnection = sourceDatabase.getParent().getConnection();

                    // ask user for collection name & copy mode
                    String targetCollectionName = "";
                    // n = 0 tries Copy_of_X, then Copy(1)_of_X, Copy(2)_of_X and so on, until a
                    // name is neither an existing target collection nor already planned in this
                    // batch. For example, if the target has Copy_of_users and an earlier copy is
                    // planned as Copy(1)_of_users, the result is Copy(2)_of_users.
                    for (int n = 0; n < Integer.MAX_VALUE; n++) {
                        if (n == 0) {
                            targetCollectionName = "Copy_of_" + sourceCollection.getName();
                        }
                        else {
                            targetCollectionName = String.format("Copy(%d)_of_%s", n, sourceCollection.getName());
                        }

                        boolean targetCollExists = targetCollections.contains(targetCollectionName);
                        boolean nameAlreadyChosen = false;
                        for (CopyCollectionInfo copyOp : copyOps) {
                            if (targetCollectionName.equals(copyOp.targetName)) {
                                nameAlreadyChosen = true;
                                break;
                            }
                        }

                        if (!targetCollExists && !nameAlreadyChosen) {
                            break;
                        }
                    }

                    // The last argument is true for every source except the last one.
                    CopyCollectionDialog dlg = new CopyCollectionDialog(
                            getShell(),
                            targetCollectionName,
                            i < sourceCollections.size() - 1);
                    dlg.setDatabaseInfo(
                            sourceConnection,
                            sourceDatabase.getName(),
                            sourceCollection.getName(),
                            targetConnection,
                            targetDatabase.getName());

                    // a single collection copied into its own database defaults to a new target name
                    if (sourceCollections.size() == 1 && sourceDatabase == targetDatabase) {
                        dlg.setCopyMode(CopyMode.CREATE_NEW_TARGET);
                    }

                    int res = dlg.open();
                    if (res != Window.OK) {
                        return;
                    }
                    copyMode = dlg.getCopyMode();
                    documentInsertionMode = dlg.getIdPolicy();
                    copyIndices = dlg.isIndicesCopied();
                    if (copyMode == CopyMode.CREATE_NEW_TARGET) {
                        // new target name -> this is actually a copy to alternative name
                        targetName = dlg.getTargetName();
                        copyMode = CopyMode.APPEND;
                        documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
                    }
                    else if (copyMode == CopyMode.TRUNCATE) {
                        documentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
                    }

                    // The stored values are those after the adjustments above, not the dialog's
                    // raw choice; the target name is not stored.
                    if (dlg.isApplyToAll()) {
                        applyToAll = true;
                        applyToAllCopyMode = copyMode;
                        applyToAllDuplIdPolicy = documentInsertionMode;
                        applyToAllcopyIndices = copyIndices;
                    }
                }
                else {
                    copyMode = applyToAllCopyMode;
                    documentInsertionMode = applyToAllDuplIdPolicy;
                    copyIndices = applyToAllcopyIndices;
                }
            }

            copyOps.add(new CopyCollectionInfo(sourceCollection, copyMode, documentInsertionMode, targetName, copyIndices));
        }

        // Only an empty source list gets here with nothing planned.
        if (copyOps.size() == 0) {
            return;
        }

        // perform actual copying
        DatabaseNode sourceDatabase = copyOps.get(0).sourceCollection.getParent();
        Connection sourceConnection = sourceDatabase.getParent().getConnection();
        BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(
                null, null, null, null,
                isCopyDB ? "Copy Database - " : "Copy Collections - ",
                65536,
                new String[] {
                        String.format("Source DB: %s @ %s", sourceDatabase.getName(), sourceConnection.getConnectionInfo().getName()),
                        String.format("Target DB: %s @ %s", targetDatabase.getName(), targetConnection.getConnectionInfo().getName())
                });
        // The same completed/total counting as exportCollections, and each finished collection
        // also refreshes the target database in the tree.
        int[] overallProgress = {0, copyOps.size()};
        parentOp.updateProgress(overallProgress[0], overallProgress[1]);

        for (final CopyCollectionInfo copyOp : copyOps) {
            Function<String, Void> finishedCallback = ignored -> {
                overallProgress[0]++;
                if (overallProgress[0] >= overallProgress[1]) {
                    parentOp.operationDone();
                } else {
                    parentOp.updateProgress(overallProgress[0], overallProgress[1]);
                }

                // refresh target
                controller.refreshConnection(targetConnection, targetDatabase);
                return null;
            };

            BackgroundOperation opCollectionLevel = backgroundOperationController.createBackgroundOperation(
                    parentOp, null, finishedCallback, finishedCallback,
                    copyOp.sourceCollection.getName() + " \u2192 " + copyOp.targetName,
                    2228224,
                    new String[0]);
            int taskId = controller.getDocsViewController().copyCollection(
                    sourceConnection, sourceDatabase.getName(), copyOp.sourceCollection.getName(),
                    opCollectionLevel,
                    targetConnection, targetDatabase.getName(), copyOp.targetName,
                    copyOp.documentInsertionMode, copyOp.copyMode == CopyMode.TRUNCATE, controller.getConnectionManager(),
                    copyOp.copyIndices);
            opCollectionLevel.setTaskId(taskId);
            // The parent ends up holding the id of the last task started.
            parentOp.setTaskId(taskId);    // set at every iteration
        }
        backgroundOperationController.selectOperation(parentOp);
        maximizeTaskBar();
    }

    /**
     * The database comes from a database node or from a collection node's parent; every option
     * from the dialog is passed unchanged to controller.addCollection.
     */
    void addCollection() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        DatabaseNode selDatabase;
        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            selDatabase = (DatabaseNode)selData;
        }
        else if (selData instanceof CollectionNode) {
            selDatabase = ((CollectionNode)selData).getParent();
        }
        else {
            return;
        }

        AddCollectionDialog dlg = new AddCollectionDialog(getShell(), selDatabase.getConnection(), selDatabase.getName());
        int res = dlg.open();
        if (res != Window.OK) {
            return;
        }
        controller.addCollection(selDatabase, dlg.getCollectionName(), dlg.isCapped(), dlg.getSize(), dlg.getMax(), dlg.isAutoIndexId(), dlg.isUsePowerOf2(), dlg.isNoPadding(), dlg.getStorageEngine(), dlg.getValidatorInfo());
    }

    /**
     * Takes the database from a database or collection node and refuses $external.
     */
    void addGridFSBucket() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        DatabaseNode selDatabase = null;
        Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode) {
            selDatabase = (DatabaseNode)selData;
        }
        else if (selData instanceof CollectionNode) {
            selDatabase = ((CollectionNode)selData).getParent();
        }
        if (selDatabase != null && !selDatabase.isDollarExternal()) {
            controller.addGridFSBucket(selDatabase);
        }
    }

    /**
     * Resolves the connection node from a connection, database or collection selection.
     */
    void addDatabase() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        if (selData instanceof ConnectionNode) {
            ConnectionNode connectionNode = (ConnectionNode)selData;
            controller.addDatabase(connectionNode);
        }
        else if (selData instanceof DatabaseNode) {
            ConnectionNode connectionNode = ((DatabaseNode)selData).getParent();
            controller.addDatabase(connectionNode);
        }
        else if (selData instanceof CollectionNode) {
            DatabaseNode dbNode = ((CollectionNode)selData).getParent();
            if (dbNode != null) {
                ConnectionNode connectionNode = dbNode.getParent();
                controller.addDatabase(connectionNode);
            }
        }
    }

    /**
     * Does nothing when the list is empty or containsIdIndex is true for it.
     */
    void dropSelectedIndices() {
        List<IndexNode> indexNodes = openConnectionsTree.getActionableIndexes().getFirst();
        if (indexNodes.size() == 0) {
            return;
        }
        if (OpenConnectionsTree.containsIdIndex(indexNodes)) {
            return;
        }
        controller.dropIndices(indexNodes);
    }

    /**
     * Outside the Pro and Enterprise editions a dialog is shown instead, and only a result of 1
     * opens the download page. Otherwise the selection, if any, supplies the connection, database
     * and collection, with null for the parts it does not give.
     */
    void initCompareSync() {
        if (!Edition.isPro() && !Edition.isEnterprise()) {
            int res = MessageDialogs.openDialog(getShell(), "Compare & Sync",
                    "Compare && Sync is available in MongoChef Pro and MongoChef Enterprise.\n" +
                    "Download a free trial to explore this feature.", 2,
                    "Download", IDialogConstants.CLOSE_LABEL, false);
            if (res == 1) {
                Program.launch("http://vendor.example/download/");
            }
            return;
        }

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        Connection connection = null;
        String database = null;
        String collection = null;
        if (sel == null || sel.length == 0) {
            connection = null;
        }
        else {
            Object selData = sel[0].getData();
            if (selData instanceof ConnectionNode) {
                connection = ((ConnectionNode)selData).getConnection();
            }
            else if (selData instanceof DatabaseNode) {
                connection = ((DatabaseNode)selData).getConnection();
                database = ((DatabaseNode)selData).getName();
            }
            else if (selData instanceof CollectionNode) {
                connection = ((CollectionNode)selData).getConnection();
                database = ((CollectionNode)selData).getDatabaseName();
                collection = ((CollectionNode)selData).getName();
            }
        }

        createCompareSyncTab("Compare/Sync", connection, database, collection);
    }

    /**
     * The same edition gate as initCompareSync; the analysis needs a selected collection node and
     * does nothing otherwise.
     */
    void initSchemaAnalysis() {
        if (!Edition.isPro() && !Edition.isEnterprise()) {
            int res = MessageDialogs.openDialog(getShell(), "Schema Analysis",
                    "Schema analysis is available in MongoChef Pro and MongoChef Enterprise.\n" +
                    "Download a free trial to explore this feature.", 2,
                    "Download", IDialogConstants.CLOSE_LABEL, false);
            if (res == 1) {
                Program.launch("http://vendor.example/download/");
            }
            return;
        }

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        CollectionNode selCollection = null;
        if (selData instanceof CollectionNode) {
            selCollection = (CollectionNode)selData;
        }
        else {
            return;
        }

        createAnalysisResultTab("Schema: " + selCollection.getName(), selCollection.getConnection(), selCollection.getDatabaseName(), selCollection.getName());
    }

    /**
     * Opens a new documents tab titled Docs: db.collection with the analysis query. The result's
     * sort is used when present, and an empty sort document {} otherwise.
     */
    private void showContainingDocs(AnalysisResult result, Connection connection, String query) {
        CollectionTab docsTab = createCollectionTab(result.getDatabase(), result.getCollection(), connection, "Docs: " + result.getDatabase() + "." + result.getCollection());
        docsTab.setDatabase(result.getDatabase());
        docsTab.setCollection(result.getCollection());
        docsTab.setQueryBase(query);
        if (result.getSortBase() != null) {
            docsTab.setQuerySort(result.getSortBase().toString());
        }
        else {
            docsTab.setQuerySort("{}");
        }
        docsTab.startQuery(AppProperties.INSTANCE.getInitNumDocsInDocsView(), 0);
    }

    /**
     * Returns null when no tab is selected or the selected item is already disposed.
     */
    private Control getSelectedControl() {
        DTabItem tabItem = getSelectedTabItem();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        return tabItem.getControl();
    }

    /**
     * Class.isInstance is false for null, so having no selected tab gives null, and subclasses of
     * the requested type match too.
     */
    @SuppressWarnings("unchecked")
    private <T> T getSelectedTabFor(Class<T> clazz) {
        Control ctrl = getSelectedControl();
        if (clazz.isInstance(ctrl)) {
            return (T)ctrl;
        }
        return null;
    }

    private ComparisonTab getSelectedCompareSyncTab() {
        return getSelectedTabFor(ComparisonTab.class);
    }

    private StoredJSManager getSelectedJSManagerTab() {
        return getSelectedTabFor(StoredJSManager.class);
    }

    private MapReduceTab getSelectedMapReduceTab() {
        return getSelectedTabFor(MapReduceTab.class);
    }

    private CollectionTab getSelectedCollectionTab() {
        return getSelectedTabFor(CollectionTab.class);
    }

    private GridFsViewTab getSelectedGridFSViewTab() {
        return getSelectedTabFor(GridFsViewTab.class);
    }

    private TaskMonitorTab getSelectedTaskMonitorTab() {
        return getSelectedTabFor(TaskMonitorTab.class);
    }

    private StatsTab getSelectedStatsTab() {
        return getSelectedTabFor(StatsTab.class);
    }

    private AggregationComposite getSelectedAggregationTab() {
        return getSelectedTabFor(AggregationComposite.class);
    }

    private IntelliShellComposite getSelectedIntelliShellTab() {
        return getSelectedTabFor(IntelliShellComposite.class);
    }

    private IndexTab getSelectedIndexTab() {
        return getSelectedTabFor(IndexTab.class);
    }

    private UserTab getSelectedUserTab() {
        return getSelectedTabFor(UserTab.class);
    }

    private RolesTab getSelectedRolesTab() {
        return getSelectedTabFor(RolesTab.class);
    }

    /**
     * Guards against calls made while the window is closing.
     */
    private DTabItem getSelectedTabItem() {
        if (splitViewFolders.isDisposed()) {
            return null;
        }
        return splitViewFolders.getSelection();
    }

    public DTabItem getTabItem(Control control) {
        if (splitViewFolders.isDisposed()) {
            return null;
        }
        return splitViewFolders.getTabItem(control);
    }

    public OpenConnectionsTree getOpenConnectionsTree() {
        return openConnectionsTree;
    }

    /**
     * The callback receives untyped values and casts them back to their real types before opening
     * the documents tab.
     */
    public void setAnalysisController(AnalysisController analysisController) {
        this.analysisController = analysisController;
        analysisController.setShowDocsCallback((result, connection, query) -> containingDocsCallback((AnalysisResult) result,
                (Connection) connection, (String) query));
    }

    /**
     * The Welcome tab was created in the constructor with a null controller, so it gets the new
     * one here.
     */
    public void setController(DatabaseController controller) {
        this.controller = controller;
        if (welcomeTabItem != null && !welcomeTabItem.isDisposed()) {
            WelcomeTab tab = (WelcomeTab)welcomeTabItem.getControl();
            tab.setController(controller);
        }
    }

    public void setConnectionTreeContent(List<?> connections) {
        openConnectionsTree.getConnTreeViewer().setInput(connections);
    }

    /**
     * Refreshes every tree label, focuses the tree and reruns the menu activation that a user
     * selection would trigger.
     */
    public void updateConnectionTree() {
        openConnectionsTree.getConnTreeViewer().refresh(true);
        openConnectionsTree.getConnTree().setFocus();
        openConnectionsTree.activateMenus();
    }

    public CollectionTab createCollectionTab(String database, String collection, Connection connection) {
        return createCollectionTab(database, collection, connection, collection);
    }

    /**
     * Unlike the other tab factories, setControl is not called here; the CollectionTab receives
     * the item in its constructor.
     */
    public CollectionTab createCollectionTab(String database, String collection, Connection connection, String title) {
        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        updateTooltip(tabItem, TooltipStyles.Collection, database, collection);
        tabItem.setShowClose(true);
        CollectionTab collTab = new CollectionTab(tabFolder, AppWindow.this, connection, tabItem, database, collection);
        splitViewFolders.setSelection(tabItem);

        return collTab;
    }

    public void refreshWelcomePage() {
        if (welcomeTabItem != null && !welcomeTabItem.isDisposed()) {
            WelcomeTab tab = (WelcomeTab) welcomeTabItem.getControl();
            tab.refreshWelcomePage();
        }
    }

    public NotificationBar getNotificationBar() {
        return notificationBar;
    }

    /**
     * For example GridFS with database files and bucket fs gives GRIDFS VIEW, Database: files,
     * Bucket: fs on three lines; the Collection and Index styles label the last line Collection.
     */
    private void updateTooltip(DTabItem tabItem, TooltipStyles style, String database, String details) {
        String header = "";
        String detailsHeader = "Collection";
        switch (style) {
            case Collection:
                header = "COLLECTION VIEW\n";
                break;
            case GridFS:
                header = "GRIDFS VIEW\n";
                detailsHeader = "Bucket";
                break;
            case Index:
                header = "INDEX\n";
                break;
        }
        tabItem.setToolTipText(String.format("%sDatabase: %s\n%s: %s", header, database, detailsHeader, details));
    }

    /**
     * Wraps any composite in a closable tab in the selected folder, selects it and applies the
     * stats profile.
     */
    private DTabItem createStatsTab(String title, Composite statsTab) {
        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText(title);
        tabItem.setControl(statsTab);

        splitViewFolders.setSelection(tabItem);
        enableToolbarStatsView();

        return tabItem;
    }

    public void openMapReduceTab() {
        openMapReduceTab(null, null, null);
    }

    /**
     * Accepts a database node, in which case the collection is null, or a collection node; query,
     * sort and limit are passed unchanged and are null when opened from the menu or the toolbar.
     */
    public void openMapReduceTab(String query, String sort, String limit) {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) return;

        Object selData = sel[0].getData();
        DatabaseNode databaseNode = null;
        CollectionNode collectionNode = null;
        if (selData instanceof DatabaseNode) {
            databaseNode = (DatabaseNode) selData;
        } else if (selData instanceof CollectionNode) {
            collectionNode = (CollectionNode) selData;
            databaseNode = collectionNode.getParent();
        } else {
            return;
        }

        Connection connection = databaseNode.getParent().getConnection();

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText("Map-Reduce");
        tabItem.setControl(
            new MapReduceTab(
                tabFolder,
                AppWindow.this,
                connection,
                databaseNode.getName(),
                collectionNode == null ? null : collectionNode.getName(),
                query, sort, limit));
        splitViewFolders.setSelection(tabItem);
        enableToolbarMapReduceView();
    }

    /**
     * A collection selection means its parent database; the tab lists that database's stored
     * functions.
     */
    public void openStoredJSManagerTab() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) return;

        Object selData = sel[0].getData();
        DatabaseNode databaseNode;
        if (selData instanceof DatabaseNode) {
            databaseNode = (DatabaseNode) selData;
        } else if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            databaseNode = collectionNode.getParent();
        } else {
            return;
        }

        Connection connection = databaseNode.getParent().getConnection();

        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText("Stored Functions: " + databaseNode.getName());
        tabItem.setControl(new StoredJSManager(tabFolder, AppWindow.this, connection, databaseNode.getName()));
        splitViewFolders.setSelection(tabItem);
        enableToolbarJSManagerView();

    }

    /**
     * Creates and selects the tab; openGridFS sets the database and bucket and loads the files
     * afterwards.
     */
    GridFsViewTab createGridFSTab(String database, String bucket, Connection connection) {
        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText(bucket);
        updateTooltip(tabItem, TooltipStyles.GridFS, database, bucket);

        GridFsViewTab gridFsTab = new GridFsViewTab(tabFolder, AppWindow.this, controller, connection);
        tabItem.setControl(gridFsTab);
        splitViewFolders.setSelection(tabItem);
        return gridFsTab;
    }

    /**
     * Refreshes every collection tab on the same connection info, compared with equals, showing
     * the cleared collection, then clears the connection's cached statistics for it.
     */
    public void collectionCleared(CollectionNode collectionNode) {
        Connection connection = collectionNode.getConnection();
        if (connection == null) {
            return;
        }
        DatabaseNode databaseNode = collectionNode.getParent();
        if (databaseNode == null) {
            return;
        }
        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (!(control instanceof CollectionTab)) continue;
            CollectionTab tab = (CollectionTab) control;
            if (tab.getConnection() == null) continue;
            if (connection.getConnectionInfo().equals(tab.getConnection().getConnectionInfo()) &&
                    databaseNode.getName().equals(tab.getDatabase()) &&
                    collectionNode.getName().equals(tab.getCollection())) {
                tab.refresh();
            }
        }
        connection.clearCollectionStats(databaseNode.getName(), collectionNode.getName());
    }

    /**
     * For each dropped collection, closes its tabs on the same connection info, removes the node
     * and redraws its database in the tree.
     */
    public void collectionsDropped(List<CollectionNode> collectionNodes) {
        if (shell.isDisposed()) return;
        for (CollectionNode collectionNode : collectionNodes) {
            DatabaseNode databaseNode = collectionNode.getParent();
            if (databaseNode == null) {
                return;
            }
            ConnectionNode connectionNode = databaseNode.getParent();
            if (connectionNode == null) {
                return;
            }
            Connection connection = connectionNode.getConnection();
            if (connection == null || connection.getConnectionInfo() == null) {
                return;
            }
            ConnectionInfo info = connection.getConnectionInfo();
            for (DTabItem tabItem : splitViewFolders.getItems()) {
                Control control = tabItem.getControl();
                if (!(control instanceof CollectionTab)) continue;
                CollectionTab tab = (CollectionTab) control;
                if (tab.getConnection() == null) continue;
                if (!info.equals(tab.getConnection().getConnectionInfo())) continue;
                if (databaseNode.getName().equals(tab.getDatabase()) && collectionNode.getName().equals(tab.getCollection())) {
                    tabItem.dispose();
                }
            }
            databaseNode.removeCollection(collectionNode);
            openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
            openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
        }
    }

    /**
     * Nodes without a parent are skipped and the rest of the list is still handled.
     */
    public void indicesDropped(List<IndexNode> indexNodes) {
        if (shell.isDisposed()) return;
        for (IndexNode indexNode : indexNodes) {
            CollectionNode collectionNodeNode = indexNode.getParent();
            if (collectionNodeNode == null) continue;
            collectionNodeNode.removeIndex(indexNode);
            openConnectionsTree.getConnTreeViewer().refresh(collectionNodeNode, true);
            openConnectionsTree.getConnTreeViewer().update(collectionNodeNode, null);
        }
    }

    /**
     * The context must be the IndexTab that asked for the index; it is cast without a check and
     * told which index was created.
     */
    public void indexAdded(CollectionNode collectionNode, String indexName, Object context) {
        if (collectionNode != null) {
            openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
            openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
        }
        ((IndexTab) context).indexCreated(indexName);
    }

    public void indexCreationFailed(String errMsg, Object context) {
        ((IndexTab) context).indexCreationFailed(errMsg);
    }

    /**
     * Used after a change in the date settings so every collection view reloads.
     */
    private void refreshAllCollectionTabs() {
        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (!(control instanceof CollectionTab)) continue;
            CollectionTab tab = (CollectionTab) control;
            tab.refresh();
        }
    }

    /**
     * Renames matching tabs and the tree node. The node keeps its old name until after the loop,
     * because tabs are matched against collectionNode.getName(); each matching tab gets the new
     * text and tooltip and has its collection reset.
     */
    public void collectionRenamed(CollectionNode collectionNode, String newName) {
        if (shell.isDisposed()) return;
        DatabaseNode databaseNode = collectionNode.getParent();
        if (databaseNode == null) {
            return;
        }
        String dbName = databaseNode.getName();
        ConnectionNode connectionNode = databaseNode.getParent();
        if (connectionNode == null) {
            return;
        }
        Connection connection = connectionNode.getConnection();
        if (connection == null || connection.getConnectionInfo() == null) {
            return;
        }
        ConnectionInfo info = connection.getConnectionInfo();
        for (DTabItem tabItem : splitViewFolders.getItems()) {
            Control control = tabItem.getControl();
            if (!(control instanceof CollectionTab)) continue;
            CollectionTab tab = (CollectionTab) control;
            if (tab.getConnection() == null) continue;
            if (!info.equals(tab.getConnection().getConnectionInfo())) continue;
            if (!(databaseNode.getName().equals(tab.getDatabase()) && collectionNode.getName().equals(tab.getCollection()))) {
                continue;
            }
            tabItem.setText(newName);
            updateTooltip(tabItem, TooltipStyles.Collection, dbName, newName);
            tab.resetCollection(dbName, newName);
        }
        collectionNode.setName(newName);
        openConnectionsTree.getConnTreeViewer().refresh(collectionNode, true);
        openConnectionsTree.getConnTreeViewer().update(collectionNode, null);
    }

    public void collectionOperationFailed(String errMsg) {
        if (shell.isDisposed()) return;
        MessageDialog.openError(shell, "Collection operation failed", errMsg);
    }

    public void collectionAdded(DatabaseNode databaseNode, String collName) {
        if (shell.isDisposed()) return;
        // if the database's collections are loaded, then add the new node to the tree
        // if not loaded yet, when they will be loaded will get the new collection too
        if (databaseNode.hasLoadedCollections()) {
            new CollectionNode(collName, databaseNode);
            openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
            openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
        }

        // Opens the new collection even when its node was not added, since openCollection needs
        // only the connection and names.
        openCollection(databaseNode.getParent().getConnection(), databaseNode.getName(), collName);
    }

    /**
     * A bucket shows as two collection nodes; for example fs gives fs.chunks and fs.files.
     */
    public void gridFSBucketAdded(DatabaseNode databaseNode, String bucket) {
        if (shell.isDisposed()) return;
        new CollectionNode(bucket + ".chunks", databaseNode);
        new CollectionNode(bucket + ".files", databaseNode);
        openConnectionsTree.getConnTreeViewer().refresh(databaseNode, true);
        openConnectionsTree.getConnTreeViewer().update(databaseNode, null);
    }

    /**
     * Records the name on the connection, when there is one, and adds a tree node under the
     * connection.
     */
    public void databaseAdded(ConnectionNode connectionNode, String dbName) {
        if (shell.isDisposed()) return;
        if (connectionNode.getConnection() != null) {
            connectionNode.getConnection().addDatabase(dbName);
        }
        new DatabaseNode(dbName, connectionNode);
        openConnectionsTree.getConnTreeViewer().refresh(connectionNode, true);
        openConnectionsTree.getConnTreeViewer().update(connectionNode, null);
    }

    public void databaseAddFailed(String errMsg) {
        if (shell.isDisposed()) return;
        MessageDialog.openError(shell, "Failed to add database", errMsg);
    }

    /**
     * Closes every collection tab on the dropped database and connection, then removes the
     * database from the connection and from the tree.
     */
    public void databasesDropped(List<DatabaseNode> databaseNodes) {
        if (shell.isDisposed()) return;
        for (DatabaseNode databaseNode : databaseNodes) {
            ConnectionNode connectionNode = databaseNode.getParent();
            if (connectionNode == null) {
                return;
            }
            Connection connection = connectionNode.getConnection();
            if (connection == null || connection.getConnectionInfo() == null) {
                return;
            }
            ConnectionInfo info = connection.getConnectionInfo();
            for (DTabItem tabItem : splitViewFolders.getItems()) {
                Control control = tabItem.getControl();
                if (!(control instanceof CollectionTab)) continue;
                CollectionTab tab = (CollectionTab) control;
                if (tab.getConnection() == null) continue;
                if (!info.equals(tab.getConnection().getConnectionInfo())) continue;
                if (databaseNode.getName().equals(tab.getDatabase())) {
                    tabItem.dispose();
                }
            }
            if (connectionNode.getConnection() != null) {
                connectionNode.getConnection().removeDatabase(databaseNode.getName());
            }
            connectionNode.removeDatabase(databaseNode);
            openConnectionsTree.getConnTreeViewer().refresh(connectionNode, true);
            openConnectionsTree.getConnTreeViewer().update(connectionNode, null);
        }
    }

    public void databaseDropFailed(String errMsg) {
        if (shell.isDisposed()) return;
        MessageDialog.openError(shell, "Failed to drop database", errMsg);
    }

    /**
     * Opens an IntelliShell tab; every failure leads to one dialog whose Configure choice opens
     * the preferences at the shell section. With the bundled shell, KERBEROS and LDAP are refused
     * up front: an information dialog with a download link is shown, then an Exception is thrown
     * so the generic catch builds the error. An X509 IllegalArgumentException cause shows only an
     * information message.
     */
    public void openIntelliShell(Connection connection, String db, String collection, MongoMegaShell.ServerSupplier serverSupplier, Colored colorSupplier) {
        if (connection == null || connection.getConnectionInfo() == null) return;

        String errorTitle = "Unable to open shell";
        String errorMessage = null;

        // BUNDLED uses the shell shipped with the application, ON_PATH searches PATH, and any
        // other source uses the configured executable path.
        Source source = AppProperties.INSTANCE.getShellExecutablePathSource();

        Logger.debug("Opening IntelliShell on " + connection.getConnectionInfo().toDumpString() + "...");

        try {
            if (Source.BUNDLED.equals(source)) {
                switch (connection.getConnectionInfo().getAuthenticationMode()) {
                    case KERBEROS:
                    case LDAP:
                        String errorLink = "https://www.mongodb.com/download-center?jmp=nav#enterprise";
                        new MessageDialog(getShell(),
                                "Unsupported Authentication Method", null,
                                "KERBEROS and LDAP authentication methods are not supported by the bundled 'mongo' shell executable.\n\n"
                                        + "You can download the Enterprise 'mongo' shell from",
                                MessageDialog.INFORMATION, new String[]{"OK"}, 0) {
                            @Override
                            protected Control createCustomArea(Composite parent) {
                                Composite linkComposite = new Composite(parent, SWT.NONE);
                                linkComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
                                linkComposite.setLayout(DpiGridLayoutFactory.fillDefaults().create());

                                Link link = new Link(linkComposite, SWT.NONE);
                                link.setText("<a href=\"" + errorLink + "\">" + errorLink + "</a>");
                                link.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).create());
                                link.addSelectionListener(new SelectionAdapter() {
                                    @Override
                                    public void widgetSelected(SelectionEvent e) {
                                        Program.launch(errorLink);
                                    }
                                });

                                return linkComposite;
                            }
                        }.open();

                        throw new Exception("KERBEROS and LDAP authentication methods are not supported by the bundled 'mongo' shell executable.\n\n"
                                + "Please configure " + MongoChef.getAppName() + " to use the Enterprise 'mongo' shell.");

                }
            }

            // The tab comes first, then the Welcome tab closes and the profile is applied.
            createIntelliShellTab(connection, db, collection, serverSupplier, colorSupplier);
            closeWelcomeTab();
            enableToolbarIntelliShellView();
            return;
        } catch (ShellExecutableNotFoundException e) {
            errorTitle = "Shell Configuration";

            if (Source.BUNDLED.equals(source)) {
                errorMessage
                    =   "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? "
                        + "A little configuration is required before we get going.\n\n"
                        + "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
                        + "It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, "
                        + "and can be found in the 'bin' directory of your local MongoDB installation.\n\n"
                        + "The current settings state to use the 'mongo' shell executable that is bundled with "
                        + MongoChef.getAppName() + ", but that executable cannot be found.\n\n"
                        + "Please select 'Configure' below if you wish to update the shell settings.";
            } else if (Source.ON_PATH.equals(source)) {
                errorMessage
                    =   "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? "
                        + "A little configuration is required before we get going.\n\n"
                        + "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
                        + "It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, "
                        + "and can be found in the 'bin' directory of your local MongoDB installation.\n\n"
                        + "The current settings state to use the 'mongo' shell executable that is found on the 'PATH' "
                        + "environment variable, but no executable can currently be found.\n\n"
                        + "Please select 'Configure' below if you wish to update the shell settings.";
            } else {
                String megaShellExecutablePath = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
                if (megaShellExecutablePath.isEmpty()) {
                    errorMessage
                        =   "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? "
                            + "A little configuration is required before we get going.\n\n"
                            + "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
                            + "It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, "
                            + "and can be found in the 'bin' directory of your local MongoDB installation.\n\n"
                            + "The current settings state to use the 'mongo' shell executable at a specified file path, "
                            + "but the file path is currently not set.\n\n"
                            + "Please select 'Configure' below if you wish to update the shell settings.";
                } else {
                    errorMessage
                        =   "Is this your first time using IntelliShell in Acme " + MongoChef.getAppName() + "? "
                            + "A little configuration is required before we get going.\n\n"
                            + "IntelliShell requires access to a 'mongo' shell executable in order to operate. "
                            + "It is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, "
                            + "and can be found in the 'bin' directory of your local MongoDB installation.\n\n"
                            + "The current settings state to use the 'mongo' shell executable at a specified file path, "
                            + "but it is currently set to an invalid location.\n\n"
                            + "Please select 'Configure' below if you wish to update the shell settings.";
                }
            }
        } catch (SshException e) {
            // The title stays Unable to open shell, and the Configure dialog is still offered.
            errorMessage
                    =   "Unable to open SSH session.\n\n"
                    + e.getMessage()
                    + "\n\n"
                    + "Please select review your connection settings.";
        } catch (Exception e) {
            if (e.getCause() instanceof IllegalArgumentException) {
                if ("X509".equals(e.getCause().getMessage())) {
                    MessageDialog.openInformation(getShell(), "IntelliShell", e.getMessage());
                    return;
                }
            }
            // The path shown is the one found on PATH or the configured one, depending on the
            // source setting.
            String megaShellExecutablePath = Strings.nullToEmpty(Source.ON_PATH.equals(source) ? PathScanner.findShell() : AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
            errorMessage
                =   "The 'mongo' shell executable, which is currently configured as '" + megaShellExecutablePath + "', "
                    + "cannot be run due to the following reason:\n\n"
                    + e.getMessage()
                    + "\n\n"
                    + "Please select 'Configure' below if you wish to update the shell settings.";
        }

        if (errorMessage != null) {
            // A result of 0 opens the preferences at the MEGA_SHELL category.
            if (MessageDialogs.openDialog(getShell(), errorTitle, errorMessage, MessageDialog.QUESTION, "Configure", "Cancel", true) == 0) {
                showPreferencesDialog(PropertiesDialog.Category.MEGA_SHELL);
            }
        } else {
            Logger.error("Something went wrong but NO error message was set. Report to developers");
        }
    }

    /**
     * The composite is built before the tab item, so an exception from its constructor leaves no
     * tab item behind and reaches openIntelliShell's catch blocks.
     */
    public void createIntelliShellTab(final Connection connection, String db, String collection, MongoMegaShell.ServerSupplier serverSupplier, Colored colorSupplier)
            throws Exception {

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        IntelliShellComposite intelliShellComposite = new IntelliShellComposite(tabFolder, 0, connection, db, collection, this, serverSupplier, colorSupplier);

        Shell shell = getShell();

        DTabItem tabItem = doCreateIntelliShellTab(intelliShellComposite, tabFolder, shell);
        tabItem.setShowClose(true);
        tabItem.setText("IntelliShell: " + connection.getConnectionInfo().getName());
        tabItem.setControl(intelliShellComposite);

        splitViewFolders.setSelection(tabItem);
    }

    /**
     * The pre-dispose hook asks to save the script when the item still holds this composite, so
     * closing the tab, by menu, middle click or closeTabs, gives the user a chance to save.
     */
    public DTabItem doCreateIntelliShellTab(IntelliShellComposite intelliShellComposite, DTabFolder tabFolder, Shell shell) {
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, 0);
        tabItem.addPredisposeHookFactory(item -> {
            DTabItem theTabItem = (DTabItem) item;
            Control c = theTabItem.getControl();
            if (c == intelliShellComposite) {
                intelliShellComposite.promptToSave(shell);
            }
        });
        return tabItem;
    }

    /**
     * The same save prompt as IntelliShell; setTopLevelTabItem gives the composite its own tab
     * item.
     */
    public void createAggregationTab(String database, String collection, Connection connection) {

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();

        AggregationComposite aggregationComposite = new AggregationComposite(tabFolder, 0, connection, database, collection, this);

        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, 0);
        tabItem.addPredisposeHookFactory(item -> {
            DTabItem theTabItem = (DTabItem) item;
            Control c = theTabItem.getControl();
            if (c == aggregationComposite) {
                aggregationComposite.promptToSave(getShell());
            }
        });
        tabItem.setShowClose(true);
        tabItem.setText("Aggregation: " + collection);
        aggregationComposite.setTopLevelTabItem(tabItem);
        tabItem.setControl(aggregationComposite);

        splitViewFolders.setSelection(tabItem);
    }

    /**
     * One ConnectionPool per comparison tab, shared with its result tabs through the
     * CompareSyncController. createResultsTabs opens one ResultsTab per comparison in the same
     * folder, titled source→target, and selects each in turn, so the last one ends up selected.
     */
    public ComparisonTab createCompareSyncTab(String title, Connection connection, String database, String collection) {
        final DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        final ConnectionPool connectionPool = new ConnectionPool(controller.getConnectionManager());

        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, 0);
        tabItem.setShowClose(true);
        tabItem.setText(title);

        ComparisonTab comparisonTab = new ComparisonTab(tabFolder, tabItem, connection, database, collection, new CompareSyncController() {
            public ConnectionManager getConnectionManager() {
                return controller.getConnectionManager();
            }

            public ConnectionPool getConnectionPool() {
                return connectionPool;
            }

            public void createResultsTabs(ComparisonSet comparisonSet) {
                if (comparisonSet == null) {
                    return;
                }
                for (ComparisonConfigData configData : comparisonSet.getComparisons()) {
                    ResultsTab resultsTab = new ResultsTab(
                            tabFolder,
                            configData,
                            comparisonSet.getFullName(),
                            comparisonSet.getSourceConnection(),
                            comparisonSet.getTargetConnection(),
                            this);

                    DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, 0);
                    tabItem.addPredisposeHookFactory(item -> {
                        DTabItem theTabItem = (DTabItem) item;
                        Control c = theTabItem.getControl();
                        if (c == resultsTab) {
                        }
                    });

                    tabItem.setShowClose(true);
                    tabItem.setText(configData.getSourceConfig().getCollectionName() + "\u2192" + configData.getTargetConfig().getCollectionName());
                    tabItem.setControl(resultsTab);

                    splitViewFolders.setSelection(tabItem);
                }
            }

            // Lets the comparison tab reapply its profile when it needs to.
            public void enableToolbarItems() {
                enableToolbarCompareSyncTab();
            }
        });

        tabItem.setControl(comparisonTab);

        splitViewFolders.setSelection(tabItem);
        enableToolbarCompareSyncTab();

        return comparisonTab;
    }

    /**
     * The tab receives its own item through setTabItem after setControl.
     */
    public AnalysisTab createAnalysisResultTab(String title, Connection connection, String database, String collName) {
        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        final AnalysisTab resultTab = new AnalysisTab(tabFolder, analysisController, connection, database, collName);

        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, 0);
        tabItem.addPredisposeHookFactory(item -> {
            DTabItem theTabItem = (DTabItem) item;
            Control c = theTabItem.getControl();
            if (c == resultTab) {
            }
        });
        tabItem.setShowClose(true);
        tabItem.setText(title);
        tabItem.setControl(resultTab);
        resultTab.setTabItem(tabItem);

        splitViewFolders.setSelection(tabItem);

        return resultTab;
    }

    /**
     * Expands, scrolls to and selects the connection's tree item, and does nothing if the node has
     * no item in the tree.
     */
    public void showAndSelectConnection(ConnectionNode connectionNode) {
        Tree tree = openConnectionsTree.getConnTreeViewer().getTree();
        TreeItem connectionTreeItem = TreeScanner.find(tree.getItems(), connectionNode);
        if (connectionTreeItem != null) {
            connectionTreeItem.setExpanded(true);
            tree.showItem(connectionTreeItem);
            tree.setSelection(connectionTreeItem);
            openConnectionsTree.getConnTreeViewer().refresh();

            // Force a menu activation since setting the selection programmatically does not
            // trigger the event...
            openConnectionsTree.activateMenus();
        }
    }

    /**
     * Close all tabs that are associated with the given connection.
     *
     * @param connection The connection whose associated tabs must be closed.
     */
    public void closeTabs(Connection connection) {
        if (shell.isDisposed()) {
            return;
        }

        if (connection == null) {
            return;
        }

        try {
            DTabItem[] tabItems = splitViewFolders.getItems();
            for (DTabItem tabItem : tabItems) {
                Control c = tabItem.getControl();

                Connection tabConnection = null;
                boolean closeOnConnectionClose = false;
                if (c instanceof Connected) {
                    Connected tab = (Connected) c;
                    tabConnection = tab.getConnection();
                    closeOnConnectionClose = tab.closeOnConnectionClose();
                }

                // Connections are matched by identity, not equals(). Tabs that are not Connected keep
                // tabConnection null and never match, because a null connection has already returned.
                if (connection == tabConnection) {
                    // Tabs that do not close with the connection stay open; an AnalysisTab among
                    // them is told the connection closed.
                    if (closeOnConnectionClose) {
                        tabItem.dispose();
                    } else if (c instanceof AnalysisTab) {
                        ((AnalysisTab) c).connectionClosed();
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and ends the loop, leaving the remaining tabs untouched.
            Logger.error(ex);
        }
    }

    /**
     * Only logs the item's parent at debug level.
     */
    public void notifyFocusOn(HandlesFocus item) {
        Logger.debug(item.getParent());
    }

    /**
     * Connect to a given replica set member's specific host, without using replica set semantics.
     */
    public void replicaMemberDirectConnect() {
        // Needs exactly one selected node, and does nothing unless it is a replica member.
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if ((sel == null) || (sel.length != 1)) {
            return;
        }

        Object selData = sel[0].getData();
        if (selData instanceof ReplicaMemberNode) {
            ReplicaMemberNode node = (ReplicaMemberNode) selData;
            // The new ConnectionInfo is named host:port - connection name, for example db1:27017 -
            // Prod, takes the member's colour, and the member is passed to connectTo so the
            // connection goes straight to that host.
            ConnectionInfo connectionInfo = new ConnectionInfo(node.getConnectionInfo());
            connectionInfo.setName(node.getMember().getHostPortString() + " - " + node.getConnectionInfo().getName());
            connectionInfo.getColorStore().setColor(node.getColor());

            ProgressTrackerDialog progressTrackerDialog = new ProgressTrackerDialog(getShell());
            progressTrackerDialog.setMessage("Direct connection to Replica Member", node.getMember().toString());
            controller.connectTo(connectionInfo, progressTrackerDialog, node.getMember());
        }
    }

    /**
     * Adapts the analysis callback's arguments to showContainingDocs.
     */
    private void containingDocsCallback(AnalysisResult node, Connection connection, String field) {
        showContainingDocs(node, connection, field);
    }

    /**
     * Helper method for drawing the selection vertices
     */
    private static PaintListener tabPaintListener(DTabFolder tabFolder) {
        // For each item with a live control, the colour is the item's own tab colour, else the
        // control's Colored colour, else the connection's colour for its database and collection.
        // A 4-pixel-high tile of that colour is drawn across the top of the tab. If the selected
        // tab has a colour, lines in it are drawn along the folder at the tab height, skipping the
        // selected tab's span.
        return e -> {
            DTabItem selected = tabFolder.getSelection();
            Color selColor = null;
            for (DTabItem item : tabFolder.getItems()) {
                Control ctrl = item.getControl();
                if (ctrl != null && !ctrl.isDisposed()) {

                    Color color = item.getTabColor();
                    if (color == null) {
                        if (ctrl instanceof Colored) {
                            Colored cc = (Colored) ctrl;
                            color = cc.getColor();
                        }

                        if (color == null && ctrl instanceof Connected) {
                            Connected wc = (Connected) ctrl;
                            Connection connection = wc.getConnection();
                            if (connection != null) {
                                color = connection.getColorStore().getColor(new String[]{wc.getDatabase(), wc.getCollection()});
                            }
                        }
                    }

                    if (color != null) {
                        Rectangle bounds = item.getBounds();
                        // Items with zero width, for example hidden by overflow, get no strip.
                        if (bounds.width > 0) {
                            Image img = ImageSource.getColorTile(color, SwtUtils.physical2LogicalX(bounds.width), 4);
                            e.gc.drawImage(img, bounds.x, bounds.y);
                        }
                        if (selected == item) {
                            selColor = color;
                        }
                    }
                }
            }

            if (selColor != null) {
                e.gc.setBackground(selColor);
                Rectangle f = tabFolder.getBounds();
                Rectangle b = selected.getBounds();
                final int h = b.height;
                int dy = 1;
                int dx = 1;
                // hide bottom border for selected item
                if (tabFolder.indexOf(selected) > 0) {
                    // Only when the selected tab is not the first: a line from the folder's left
                    // edge to the tab's left edge, then the tab's left side. For example with the
                    // tab at x = 120 and h = 30: (0,30) to (120,30), then (121,30) to (121,1).
                    SwtUtils.drawCustomRectangle(e.gc, new Point(0, h), new Point(b.x, h), 1);
                    SwtUtils.drawCustomRectangle(e.gc, new Point(b.x + dx, h), new Point(b.x + dx, dy), 1);
                }

                // The tab's right side, then the line from its right edge to the folder's width.
                // For example with x = 120 and width 80: (199,1) to (199,30), then (200,30) to
                // (folder width,30).
                SwtUtils.drawCustomRectangle(e.gc, new Point(b.x + b.width - dx, dy), new Point(b.x + b.width - dx, h), 1);
                SwtUtils.drawCustomRectangle(e.gc, new Point(b.x + b.width, h), new Point(f.width, h), 1);
            }
        };
    }

    /**
     * Menu on the tabs, for handling operations on multiple tabs.
     */
    private Listener tabMenuListener(final DTabFolder dTabFolder) {
        return new Listener() {
            public void handleEvent(Event event) {
                // Converts the display coordinates of the event to the folder; only tabs with a
                // close button, so not the Welcome tab, get the menu.
                Point point = getShell().getDisplay().map(null, dTabFolder, new Point(event.x, event.y));
                final DTabItem activatedTab = dTabFolder.getItem(point);
                if ((activatedTab != null) && activatedTab.getShowClose()) {

                    Menu menuTabItem = new Menu(shell, SWT.POP_UP);

                    AccMenuItem miCloseTab = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miCloseTab.setText("&Close Tab");
                    miCloseTab.setImageBlank();
                    if (OperatingSystem.isWindows()) {
                        miCloseTab.setAccelerator(SWT.MOD1 + SWT.F4);
                    } else {
                        miCloseTab.setAccelerator(SWT.MOD1 + 'W');
                    }
                    miCloseTab.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            activatedTab.dispose();
                        }
                    });

                    AccMenuItem miCloseOtherTab = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miCloseOtherTab.setText("Close &Other Tabs");
                    miCloseOtherTab.setImageBlank();
                    miCloseOtherTab.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Close Other Tabs walks every folder's tabs, while Close Tabs to The
                            // Right and Close All Tabs stay within this folder; tabs without a
                            // close button are always kept.
                            DTabItem[] items = splitViewFolders.getItems();
                            for (DTabItem anItem : items) {
                                if (anItem != activatedTab) {
                                    if (anItem.getShowClose()) {
                                        anItem.dispose();
                                    }
                                }
                            }
                        }
                    });
                    // Enabled by the number of tabs in the clicked tab's own folder.
                    miCloseOtherTab.setEnabled(activatedTab.getParent().getItemCount() > 1);

                    AccMenuItem miCloseTabToTheRight = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miCloseTabToTheRight.setText("Close Tabs to The &Right");
                    miCloseTabToTheRight.setImageBlank();
                    miCloseTabToTheRight.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            DTabItem[] items = dTabFolder.getItems();
                            int currentTabIndex = -1;
                            for (int i = 0; i < items.length; i++) {
                                if (items[i] == activatedTab) {
                                    currentTabIndex = i;
                                    break;
                                }
                            }
                            if (currentTabIndex < 0) {
                                return;
                            }
                            for (int i = currentTabIndex + 1; i < items.length; i++) {
                                if (items[i].getShowClose()) {
                                    items[i].dispose();
                                }
                            }
                        }
                    });
                    // Enabled only when tabs exist to the right; for example index 2 in a folder
                    // of 5 gives 5 > 3, so the item is enabled.
                    miCloseTabToTheRight.setEnabled(dTabFolder.getItemCount() > (dTabFolder.indexOf(activatedTab) + 1));

                    AccMenuItem miCloseAll = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miCloseAll.setText("Close &All Tabs");
                    miCloseAll.setImageBlank();
                    miCloseAll.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            DTabItem[] items = dTabFolder.getItems();
                            for (DTabItem item : items) {
                                if (item.getShowClose()) {
                                    item.dispose();
                                }
                            }
                        }
                    });
                    // Enabled when the folder has more than one tab.
                    miCloseAll.setEnabled(dTabFolder.getItemCount() > 1);

                    new MenuItem(menuTabItem, SWT.SEPARATOR);

                    MenuItem miSplitVertical = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miSplitVertical.setText("Split &Vertically");
                    miSplitVertical.setImage(ImageSource.getImage("/t3/utils/fc/16x16/application_tile_horizontal.png"));

                    miSplitVertical.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            splitViewFolders.split(activatedTab, SWT.HORIZONTAL);
                        }
                    });

                    // Need at least 2 tabs for the split to be enabled
                    if (dTabFolder.getItemCount() < 2) {
                        miSplitVertical.setEnabled(false);
                    }

                    MenuItem miSplitHorizontal = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miSplitHorizontal.setText("Split &Horizontally");
                    miSplitHorizontal.setImage(ImageSource.getImage("/t3/utils/fc/16x16/application_tile_vertical.png"));

                    miSplitHorizontal.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            splitViewFolders.split(activatedTab, SWT.VERTICAL);
                        }
                    });

                    // Need at least 2 tabs for the split to be enabled
                    if (dTabFolder.getItemCount() < 2) {
                        miSplitHorizontal.setEnabled(false);
                    }

                    new MenuItem(menuTabItem, SWT.SEPARATOR);

                    MenuItem miMoveTabToTheRight = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miMoveTabToTheRight.setText("&Move Tab to The Front");
                    miMoveTabToTheRight.setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
                    miMoveTabToTheRight.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Despite the field name, this moves the tab to index 0, the front.
                            activatedTab.moveToIndex(0);
                        }
                    });

                    new MenuItem(menuTabItem, SWT.SEPARATOR);

                    MenuItem miRenameTab = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miRenameTab.setText("Re&name Tab...");
                    miRenameTab.setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
                    miRenameTab.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            InputDialog dlg = new InputDialog(getShell(), "Rename Tab", "Tab Title", activatedTab.getText(), null);
                            int res = dlg.open();
                            if (res == Window.OK) {
                                activatedTab.setText(dlg.getValue());
                            }
                        }
                    });

                    // The chosen colour is stored on the item, and the paint listener uses it
                    // before any other source.
                    ColorPickerUtils.addColorPickerSubmenu(menuTabItem, (v) -> activatedTab.setTabColor(v), null);

                    // The menu is rebuilt on each right click and disposed after it closes.
                    SwtUtils.showPopupMenuAutoDispose(menuTabItem);
                }
            }
        };
    }

    /**
     * Each item gets its own TabDisposedWelcomeListener.
     */
    private DisposeListener tabDisposeListener(DTabItem tabItem) {
        // When a tab is closed, update the availability of the toolbar items
        return new TabDisposedWelcomeListener();
    }

    private MouseListener tabMiddleClickListener(final DTabFolder dTabFolder) {
        return new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Button 2 is the middle button; it closes the tab under the pointer if that tab
                // has a close button.
                if (e.button == 2) {
                    Point point = new Point(e.x, e.y);
                    DTabItem activatedTab = dTabFolder.getItem(point);
                    if ((activatedTab != null) && activatedTab.getShowClose()) {
                        activatedTab.dispose();
                    }
                }
            }
        };
    }

    private FocusListener tabFocusListener(DTabFolder dTabFolder) {
        return new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focus in a folder reapplies the profile of its selected tab, so moving between
                // split folders updates the menus.
                enableToolbarForTab();
            }
        };
    }

    private SelectionListener tabSelectionListener(DTabFolder dTabFolder) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selecting a tab reapplies the matching profile.
                enableToolbarForTab();
            }
        };
    }

    /**
     * Runs after a tab is disposed: it reapplies the profile, and when no tab remains in any
     * folder it reopens the Welcome tab and prints the composite's debug report.
     */
    private class TabDisposedWelcomeListener implements DisposeListener {
        @Override
        public void widgetDisposed(DisposeEvent e) {
            enableToolbarForTab();
            if (splitViewFolders.getItems().length == 0) {
                allTabsClosed();
                splitViewFolders.printDebugReport();
            }
        }
    }
}
