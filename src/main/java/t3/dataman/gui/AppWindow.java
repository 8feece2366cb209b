package t3.dataman.gui;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.schemaexplorer.gui.AnalysisController;
import t3.utils.Edition;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.backgroundoperationui.BackgroundOperationTree;
import t3.utils.connman.ProgressTrackerDialog;
import t3.utils.connman.RecentConnection;
import t3.utils.document.SyncType;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.PropertiesDialog;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.DpiSashForm;
import t3.utils.swt.SwtUtils;

public class AppWindow implements NotificationHost
{
    public enum ExportTab
    {CollectionView, AggregationView, IntelliShellView, MapReduceView, None}

    private final Shell shell;

    public DatabaseController controller;
    public BackgroundOperationController backgroundOperationController;
    public AnalysisController analysisController;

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
    final List<Image> appIcons;
    MenuItem      mnShowLicenseManager;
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
    protected AccMenuItem mnCollectionAddDoc;
    protected AccMenuItem mnCollectionAddValidator;
    private AccMenuItem mnIndexModify;
    AccMenuItem           mnGridFSOpen;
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

    private ToolItem      tbitNewConn;

    private ToolItem      tbitAggregation;
    private ToolItem      tbitMapReduce;
    private ToolItem      tbitIntelliShell;
    private ToolItem      tbitImport;
    private ToolItem      tbitExport;

    private ToolItem      tbitUsers;
    private ToolItem      tbitRoles;

    private ToolItem      tbitSE                      = null;

    private ToolItem      tbitDCS                     = null;

    private NotificationBar notificationBar;

    private DTabFolderComposite splitViewFolders;
    private DTabItem            welcomeTabItem;

    private OpenConnectionsTree openConnectionsTree = null;

    private PropertiesDialog preferencesDialog;

    private ExportTab exportTab = ExportTab.None;

    private Composite minimizedTaskBar;

    /* background operation elements - begin */
    private BackgroundOperationTree backgroundOperationTree;
    private              Label lblMinimizedBar                    = null;
    /* background operation elements - end */

    private Composite lhsContainer;
    private DpiSashForm lhsSplitView;

    public AppWindow(Display display)
    {
        appIcons = new ArrayList<>(7);

        String os = "windows";
        if (OperatingSystem.isMac())
        {
            os = "mac";
        }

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
            appIcons.add(ImageDescriptor.createFromFile(
                AppWindow.class, String.format("/t3/dataman/icons/%s/%s/%s", os, edition, file)).createImage());
        }

        Window.setDefaultImages(new Image[]{
            appIcons.get(0),
            appIcons.get(1),
            appIcons.get(2),
            appIcons.get(3),
            appIcons.get(4),
            appIcons.get(5),
            appIcons.get(6)
        });

        shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);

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

        createContents();
        SwtUtils.enableRememberSizeLocationMaximized(shell, "AppWindow.shell.");
        SyncType.initColours(display);
    }

    public Shell getShell()
    {
        return shell;
    }

    public void open()
    {
        shell.open();

        if (AppProperties.INSTANCE.isShowConnectionManagerOnStartup())
        {
            shell.getDisplay().asyncExec(() -> controller.connect());
        }
    }

    public void redrawTabs()
    {
        splitViewFolders.redraw();
    }

    /**
     * Create contents of the window.
     */
    protected void createContents()
    {
        final boolean isMacOSX = OperatingSystem.isMac();

        shell.setLayout(DpiGridLayoutFactory.swtDefaults()
                                            .numColumns(1)
                                            .equalWidth(false)
                                            .spacing(0, 0)
                                            .margins(0, 0)
                                            .extendedMargins(0, 0, 0, 0)
                                            .create());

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
        ToolBar finalToolBar = toolBar;
        tbitNewConn.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (e.detail == SWT.ARROW)
                {
                    Menu connectMenu = new Menu(shell, SWT.POP_UP);
                    controller.getRecentConnections().stream()
                              .map(RecentConnection::getConnectionId)
                              .map(UUID::fromString)
                              .map(controller.getConnectionManager()::getConnectionInfo)
                              .filter(connectionInfo -> connectionInfo != null)
                              .forEach(connectionInfo -> {
                                  MenuItem miRecentConnect = new AccMenuItem(connectMenu, SWT.PUSH);
                                  miRecentConnect.setText(connectionInfo.getName());
                                  miRecentConnect.setImage(ImageSource.getColorTile(
                                      connectionInfo.getColorStore().getColor(), 16, 16));

                                  miRecentConnect.addSelectionListener(new SelectionAdapter()
                                  {
                                      @Override
                                      public void widgetSelected(SelectionEvent e)
                                      {
                                          controller.connectTo(connectionInfo,
                                                               new ProgressTrackerDialog(getShell()),
                                                               null);
                                      }
                                  });
                              });

                    Rectangle rect = tbitNewConn.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);

                    pt = finalToolBar.toDisplay(pt);
                    connectMenu.setLocation(pt.x, pt.y);
                    connectMenu.setVisible(true);
                }
                else
                {
                    controller.connect();
                }
            }
        });

        if (isMacOSX)
        {
            new ToolItem(toolBar, SWT.SEPARATOR);
        }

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
        tbitImport.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                _import();
            }
        });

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
                Program.launch("http://vendor.example/feedback");
            }
        });

        notificationBar = new NotificationBar(shell, SWT.NONE);

        DpiSashForm lhs_rhs_view = new DpiSashForm(shell, SWT.NONE);

        /* LHS views - start */
        lhsContainer = new Composite(lhs_rhs_view, SWT.NONE);
        lhsContainer.setLayout(DpiGridLayoutFactory.fillDefaults()
                                                   .margins(0, 0)
                                                   .extendedMargins(0, 0, 0, 0)
                                                   .spacing(0, 0)
                                                   .create());

        lhsSplitView = new DpiSashForm(lhsContainer, SWT.VERTICAL);
        lhsSplitView.setLayoutData(
            DpiGridDataFactory.swtDefaults()
                              .align(SWT.FILL, SWT.FILL)
                              .grab(true, true)
                              .create());

        openConnectionsTree = new OpenConnectionsTree(lhsSplitView, this);

        createBackgroundOperationTree(lhsContainer, lhsSplitView);
        createMinimizedTaskBar(lhsContainer, lhsSplitView);
        minimizeTaskBar();

        lhsSplitView.setWeights(new int[]{70, 30});
        /* LHS views - end */

        /* RHS views - start */
        splitViewFolders = new DTabFolderComposite(lhs_rhs_view, SWT.NONE);
        splitViewFolders.addFolderSelectionListenerFactory(folder -> _lambda$createContents$6(folder));
        splitViewFolders.addFolderFocusListenerFactory(folder -> _lambda$createContents$7(folder));
        splitViewFolders.addFolderMouseListenerFactory(folder -> _lambda$createContents$8(folder));
        splitViewFolders.addItemDisposeListenerFactory(tabItem -> _lambda$createContents$9(tabItem));
        splitViewFolders.addFolderListenerFactory(SWT.MenuDetect, folder -> _lambda$createContents$10(folder));
        splitViewFolders.addFolderPaintListenerFactory(folder -> _lambda$createContents$12(folder));

        showWelcomeTab();
        /* RHS views - end */

        lhs_rhs_view.setLayoutData(
            DpiGridDataFactory.swtDefaults()
                              .align(SWT.FILL, SWT.FILL)
                              .indent(0, 0)
                              .span(1, 1)
                              .grab(true, true)
                              .create());

        lhs_rhs_view.setWeights(new int[]{2, 5});
        SwtUtils.enableRememberSashWeights(shell, "AppWindow.lhs_rhs_sash.", lhs_rhs_view);
        shell.setText(MongoChef.getAppName() + " - Example Vendor");

        LicenseStatus status = LicenseManager.getInstance().getLicenseStatus();
        if (status.getLicenseType().equals(LicenseStatus.LicenseTypes.TRIAL))
        {
            shell.setText(String.format("%s - TRIAL LICENSE", shell.getText()));
        }
        else if(status.getLicenseType().equals(LicenseStatus.LicenseTypes.NON_COMMERCIAL))
        {
            shell.setText(String.format("", shell.getText(), status.getDescription()));
        }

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
}
