package t3.dataman.gui;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.ui.CompareSyncController;
import t3.datacomp.ui.ComparisonSet;
import t3.datacomp.ui.ComparisonTab;
import t3.datacomp.ui.ResultsTab;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.gui.AnalysisController;
import t3.schemaexplorer.gui.AnalysisTab;
import t3.utils.Connected;
import t3.utils.HandlesFocus;
import t3.utils.OperatingSystem;
import t3.utils.TreeScanner;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.ReplicaMemberNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionPool;
import t3.utils.connman.ProgressTrackerDialog;
import t3.utils.export.CopyMode;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.swt.ColorPickerUtils;
import t3.utils.swt.Colored;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.SwtUtils;

/**
 * The MongoDB Utility Main Window - UI and Actions.
 */
public class AppWindow implements NotificationHost {

    // The application main window.
    private final Shell shell;

    public DatabaseController controller;
    public AnalysisController analysisController;

    /**
     * The folder (tab) container
     */
    private DTabFolderComposite splitViewFolders;

    private OpenConnectionsTree openConnectionsTree = null;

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

    public DTabItem doCreateIntelliShellTab(IntelliShellComposite intelliShellComposite, DTabFolder tabFolder, Shell shell) {
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, 0);
        // The save prompt runs before the tab is disposed, and only while the tab still hosts this
        // composite. A tab whose control was replaced does not prompt.
        tabItem.addPredisposeHookFactory(item -> {
            DTabItem theTabItem = (DTabItem) item;
            Control c = theTabItem.getControl();
            if (c == intelliShellComposite) {
                intelliShellComposite.promptToSave(shell);
            }
        });
        return tabItem;
    }

    public void createAggregationTab(String database, String collection, Connection connection) {

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();

        AggregationComposite aggregationComposite = new AggregationComposite(tabFolder, 0, connection, database, collection, this);

        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, 0);
        // Same guard as the IntelliShell tab. The prompt is parented to the main shell.
        tabItem.addPredisposeHookFactory(item -> {
            DTabItem theTabItem = (DTabItem) item;
            Control c = theTabItem.getControl();
            if (c == aggregationComposite) {
                aggregationComposite.promptToSave(getShell());
            }
        });
        tabItem.setShowClose(true);
        tabItem.setText("Aggregation: " + collection);
        // The composite is given its tab item before becoming the tab's control.
        aggregationComposite.setTopLevelTabItem(tabItem);
        tabItem.setControl(aggregationComposite);

        splitViewFolders.setSelection(tabItem);
    }

    public ComparisonTab createCompareSyncTab(String title, Connection connection, String database, String collection) {
        final DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        // One pool per comparison tab, returned to that tab and to every results tab it creates.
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
                // A null set creates no results tabs.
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

                    // One results tab per comparison, each selected as it is created, so the last
                    // one ends up selected.
                    DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, 0);
                    tabItem.addPredisposeHookFactory(item -> {
                        DTabItem theTabItem = (DTabItem) item;
                        Control c = theTabItem.getControl();
                        if (c == resultsTab) {
                        }
                    });

                    tabItem.setShowClose(true);
                    // The title shows source and target collection names joined by an arrow.
                    tabItem.setText(configData.getSourceConfig().getCollectionName() + "\u2192" + configData.getTargetConfig().getCollectionName());
                    tabItem.setControl(resultsTab);

                    splitViewFolders.setSelection(tabItem);
                }
            }

            public void enableToolbarItems() {
                enableToolbarCompareSyncTab();
            }
        });

        tabItem.setControl(comparisonTab);

        splitViewFolders.setSelection(tabItem);
        // The toolbar is refreshed after the new tab is selected, so it reflects the comparison
        // tab.
        enableToolbarCompareSyncTab();

        return comparisonTab;
    }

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
        // The analysis tab keeps a reference to its own tab item.
        resultTab.setTabItem(tabItem);

        splitViewFolders.setSelection(tabItem);

        return resultTab;
    }

    public void showAndSelectConnection(ConnectionNode connectionNode) {
        Tree tree = openConnectionsTree.getConnTreeViewer().getTree();
        // If the node is not in the tree, nothing is expanded or selected.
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
        // After the main window is gone there are no tabs left to close.
        if (shell.isDisposed()) {
            return;
        }

        if (connection == null) {
            return;
        }

        // Any exception is logged and stops the scan, so tabs after the failing one are left
        // untouched.
        try {
            DTabItem[] tabItems = splitViewFolders.getItems();
            for (DTabItem tabItem : tabItems) {
                Control c = tabItem.getControl();

                Connection c1 = null;
                boolean v = false;
                if (c instanceof Connected) {
                    Connected tab = (Connected) c;
                    c1 = tab.getConnection();
                    v = tab.closeOnConnectionClose();
                }

                // Connections are matched by identity, not equals(). Tabs that are not Connected
                // keep c1 null and never match, because a null connection has already returned.
                if (connection == c1) {
                    // Tabs that opt out of closing stay open. Of those, only an AnalysisTab is
                    // told the connection went away.
                    if (v) {
                        tabItem.dispose();
                    } else if (c instanceof AnalysisTab) {
                        ((AnalysisTab) c).connectionClosed();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public void notifyFocusOn(HandlesFocus item) {
        Logger.debug(item.getParent());
    }

    /**
     * Connect to a given replica set member's specific host, without using replica set semantics.
     */
    public void replicaMemberDirectConnect() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        // Acts only on exactly one selected tree item.
        if ((sel == null) || (sel.length != 1)) {
            return;
        }

        Object selData = sel[0].getData();
        if (selData instanceof ReplicaMemberNode) {
            ReplicaMemberNode node = (ReplicaMemberNode) selData;
            // The new connection is named "<member host:port> - <set connection name>" and keeps
            // the member node's colour. It connects to that single member.
            ConnectionInfo connectionInfo = new ConnectionInfo(node.getConnectionInfo());
            connectionInfo.setName(node.getMember().getHostPortString() + " - " + node.getConnectionInfo().getName());
            connectionInfo.getColorStore().setColor(node.getColor());

            ProgressTrackerDialog progressTrackerDialog = new ProgressTrackerDialog(getShell());
            progressTrackerDialog.setMessage("Direct connection to Replica Member", node.getMember().toString());
            controller.connectTo(connectionInfo, progressTrackerDialog, node.getMember());
        }
    }

    private void containingDocsCallback(AnalysisResult node, Connection connection, String field) {
        showContainingDocs(node, connection, field);
    }

    /**
     * Helper method for drawing the selection vertices
     */
    private static PaintListener tabPaintListener(DTabFolder tabFolder) {
        return e -> {
            DTabItem selected = tabFolder.getSelection();
            Color selColor = null;
            for (DTabItem item : tabFolder.getItems()) {
                Control ctrl = item.getControl();
                if (ctrl != null && !ctrl.isDisposed()) {

                    // Colour precedence: the tab's own colour (set from the tab menu's colour
                    // picker), then a Colored control's colour, then the connection's colour store
                    // keyed by {database, collection}. Tabs with no control or a disposed control
                    // get no stripe.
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
                        if (bounds.width > 0) {
                            // The stripe is 4 high and as wide as the tab. The width is converted
                            // from physical to logical units before the tile is built, and tabs
                            // with zero width are skipped.
                            Image img = ImageSource.getColorTile(color, SwtUtils.physical2LogicalX(bounds.width), 4);
                            e.gc.drawImage(img, bounds.x, bounds.y);
                        }
                        if (selected == item) {
                            selColor = color;
                        }
                    }
                }
            }

            // Lines are drawn in the selected tab's colour around that tab, leaving its bottom
            // edge open. For a tab at x=120, width 80, height 24 in a folder 600 wide, the lines
            // run (0,24)-(120,24), (121,24)-(121,1), (199,1)-(199,24) and (200,24)-(600,24).
            // selected is non-null here, because selColor is only set when an item equals it.
            if (selColor != null) {
                e.gc.setBackground(selColor);
                Rectangle f = tabFolder.getBounds();
                Rectangle b = selected.getBounds();
                final int h = b.height;
                int dy = 1;
                int dx = 1;
                // hide bottom border for selected item
                if (tabFolder.indexOf(selected) > 0) {
                    SwtUtils.drawCustomRectangle(e.gc, new Point(0, h), new Point(b.x, h), 1);
                    SwtUtils.drawCustomRectangle(e.gc, new Point(b.x + dx, h), new Point(b.x + dx, dy), 1);
                }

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
                // The event position is treated as display-relative and mapped into the folder's
                // coordinates before hit-testing a tab. The middle-click listener uses the mouse
                // coordinates directly.
                Point point = getShell().getDisplay().map(null, dTabFolder, new Point(event.x, event.y));
                final DTabItem activatedTab = dTabFolder.getItem(point);
                // Tabs without a close button get no context menu at all.
                if ((activatedTab != null) && activatedTab.getShowClose()) {

                    Menu menuTabItem = new Menu(shell, SWT.POP_UP);

                    AccMenuItem miCloseTab = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miCloseTab.setText("&Close Tab");
                    miCloseTab.setImageBlank();
                    if (OperatingSystem.isWindows()) {
                        // MOD1 is Ctrl on Windows and Linux and Command on macOS. Windows gets
                        // Ctrl+F4, other systems MOD1+W.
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
                            // This collects items from the whole split view, unlike the other
                            // close actions, which use this folder only.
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
                    // Enabled by the clicked tab's own folder count, which includes tabs without a
                    // close button. Only tabs with a close button are disposed.
                    miCloseOtherTab.setEnabled(activatedTab.getParent().getItemCount() > 1);

                    AccMenuItem miCloseTabToTheRight = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miCloseTabToTheRight.setText("Close Tabs to The &Right");
                    miCloseTabToTheRight.setImageBlank();
                    miCloseTabToTheRight.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // The item array is a snapshot taken before any dispose, so indices do
                            // not shift while tabs to the right are closed. If the tab is no
                            // longer in this folder, nothing is closed.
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
                    // Enabled only if a tab follows the clicked one. With 5 tabs, index 2 gives 5
                    // > 3 (enabled), while index 4 gives 5 > 5 (disabled).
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
                    // Tabs without a close button survive Close All, so those tabs remain even
                    // after it runs.
                    miCloseAll.setEnabled(dTabFolder.getItemCount() > 1);

                    new MenuItem(menuTabItem, SWT.SEPARATOR);

                    MenuItem miSplitVertical = new AccMenuItem(menuTabItem, SWT.PUSH);
                    miSplitVertical.setText("Split &Vertically");
                    miSplitVertical.setImage(ImageSource.getImage("/t3/utils/fc/16x16/application_tile_horizontal.png"));

                    miSplitVertical.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Split Vertically passes SWT.HORIZONTAL, and Split Horizontally
                            // passes SWT.VERTICAL. Change the pair together.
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
                            // Index 0 is the front of this folder.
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
                            // The null validator accepts any text, including an empty title.
                            // Cancel leaves the title unchanged.
                            InputDialog dlg = new InputDialog(getShell(), "Rename Tab", "Tab Title", activatedTab.getText(), null);
                            int res = dlg.open();
                            if (res == Window.OK) {
                                activatedTab.setText(dlg.getValue());
                            }
                        }
                    });

                    // A colour chosen here is stored on the tab and wins over control and
                    // connection colours in the paint listener.
                    ColorPickerUtils.addColorPickerSubmenu(menuTabItem, (v) -> activatedTab.setTabColor(v), null);

                    // A new pop-up menu is built for every request and disposed automatically
                    // after it closes.
                    SwtUtils.showPopupMenuAutoDispose(menuTabItem);
                }
            }
        };
    }

    private DisposeListener tabDisposeListener(DTabItem tabItem) {
        // When a tab is closed, update the availability of the toolbar items
        return new TabDisposedWelcomeListener();
    }

    private MouseListener tabMiddleClickListener(final DTabFolder dTabFolder) {
        return new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Button 2 is the middle mouse button. Middle-clicking a closable tab closes it,
                // and tabs without a close button ignore it.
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
                // Toolbar state follows the focused tab as well as the selected one.
                enableToolbarForTab();
            }
        };
    }

    private SelectionListener tabSelectionListener(DTabFolder dTabFolder) {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                enableToolbarForTab();
            }
        };
    }

    public enum ExportTab {
        CollectionView,
        AggregationView,
        IntelliShellView,
        MapReduceView,
        None
    }

    private enum TooltipStyles {
        Collection,
        GridFS,
        Index
    }

    private static class CopyCollectionInfo {
        final CollectionNode sourceCollection;
        final CopyMode copyMode;
        final DocumentInsertionMode documentInsertionMode;
        final String targetName;
        final boolean copyIndices;

        CopyCollectionInfo(CollectionNode sourceCollection, CopyMode copyMode, DocumentInsertionMode documentInsertionMode, String targetName, boolean copyIndices) {
            this.sourceCollection = sourceCollection;
            this.copyMode = copyMode;
            this.documentInsertionMode = documentInsertionMode;
            this.targetName = targetName;
            this.copyIndices = copyIndices;
        }
    }

    private class TabDisposedWelcomeListener implements DisposeListener {
        @Override
        public void widgetDisposed(DisposeEvent e) {
            enableToolbarForTab();
            // When the last tab across the whole split view closes, the all-closed handling runs.
            if (splitViewFolders.getItems().length == 0) {
                allTabsClosed();
                splitViewFolders.printDebugReport();
            }
        }
    }
}
