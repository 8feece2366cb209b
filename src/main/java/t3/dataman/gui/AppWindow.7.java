package t3.dataman.gui;

import com.google.common.base.Strings;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.dataman.gui.collection.EditValidatorDialog;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.mapreduce.MapReduceTab;
import t3.dataman.gui.statsview.AllCollectionStatsTab;
import t3.dataman.gui.statsview.CollectionStatsTab;
import t3.dataman.gui.statsview.DatabaseStatsTab;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.utils.Index.IndexInfo;
import t3.utils.MongoChef;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.dialogs.VersionChooserDialog;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.SwtUtils;
import t3.utils.userrolemanagement.UserManagementController;

/**
 * Main window. It switches menus and toolbar items to match the active tab kind and opens tabs for
 * whatever is selected in the connection tree.
 */
public class AppWindow implements NotificationHost {

    private final Shell shell;

    public DatabaseController controller;

    protected AccMenuItem mnRefreshView;

    private ToolItem tbitAggregation;
    private ToolItem tbitMapReduce;
    private ToolItem tbitIntelliShell;
    private ToolItem tbitImport;
    private ToolItem tbitExport;
    private ToolItem tbitUsers;
    private ToolItem tbitRoles;

    /**
     * Starts null until the toolbar item is assigned.
     */
    private ToolItem tbitSE = null;

    private DTabFolderComposite splitViewFolders;

    /**
     * Starts null. The tab-opening methods read the selection from it, so it must be set before
     * any of them run.
     */
    private OpenConnectionsTree openConnectionsTree = null;

    /**
     * Tells the export action which view kind it applies to. Most toolbar modes set it to None;
     * the map-reduce mode sets MapReduceView.
     */
    private ExportTab exportTab = ExportTab.None;

    public enum ExportTab {
        CollectionView,
        AggregationView,
        IntelliShellView,
        MapReduceView,
        None,
    }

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
        // The menu item is only touched while not disposed.
        if (!mnRefreshView.isDisposed()) { mnRefreshView.setEnabled(true); }
        setTabActionsEnabled(true);
    }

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
        // In this mode the toolbar items are disabled one by one instead of through
        // enableServerStatusOptions.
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
        // Export is enabled only when a map-reduce tab is selected and reports itself exportable.
        // With no such tab selected, export stays off.
        if (!tbitExport.isDisposed()) {
	        MapReduceTab mapReduceTab = getSelectedMapReduceTab();
	        tbitExport.setEnabled(mapReduceTab != null ? mapReduceTab.isExportable() : false);
        }
    }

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

    public void disableToolbarConnectionTree() {
        if (!tbitImport.isDisposed()) { tbitImport.setEnabled(false); }
        if (!tbitExport.isDisposed()) { tbitExport.setEnabled(false); }
        exportTab = ExportTab.None;
    }

    public void openAggregationScreen(Connection connection, String database, String collection) {

        // If the server version is unknown, the user must pick one. Cancelling leaves the screen
        // unopened and the toolbar unchanged.
        if (!connection.isVersionKnown()) {
            if (!promptForVersion(connection, "Aggregation Screen")) {
                return;
            }
        }

        createAggregationTab(database, collection, connection);
        closeWelcomeTab();
        enableToolbarAggregationView();
    }

    /**
     * Only looks up an open collection tab matching connection id, database and collection;
     * openCollection does the selecting. It returns (null, null) when the shell is disposed, the
     * connection id is null, or nothing matches.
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
                // Objects.equals lets a null database or collection match a tab holding null. A
                // tab with no connection has a null id and never matches, since connId is non-null
                // here.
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

    CollectionTab openCollection(Connection connection, String database, String collection) {

        enableToolbarCollectionView();
        closeWelcomeTab();

        Pair<DTabItem, CollectionTab> existingTab = new Pair<>(null, null);
        // With multiple collection tabs allowed, the lookup is skipped and a new tab is always
        // created, even for a collection already open.
        if (!AppProperties.INSTANCE.isAllowMultipleCollectionTabs()) {
            existingTab = switchToCollectionTab(connection, database, collection);
        }

        if (existingTab.getFirst() != null) {
            splitViewFolders.setSelection(existingTab.getFirst());
            return existingTab.getSecond();
        }

        CollectionTab tab = createCollectionTab(database, collection, connection);
        tab.startQuery(AppProperties.INSTANCE.getInitNumDocsInDocsView(), 0);
        return tab;
    }

    /**
     * Always opens a new tab, whatever the multiple-tabs setting. The query is built from the
     * serialized id; if it serializes to 5, the query base is "{_id: 5}" and one document is
     * requested.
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

    private enum TooltipStyles {Collection, GridFS, Index}

    /**
     * Selecting a collection opens an "Add Index" tab; selecting an index opens that index for
     * editing. Any other node, no selection, or a placeholder collection returns null and opens
     * nothing.
     */
    IndexTab openIndexTab() {
        // Only the first selected tree item is used, here and in the other open/show methods.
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

        if (collectionNode.isPlaceholder()) {
            return null;
        }

        String databaseName = collectionNode.getParent().getName();
        String collectionName = collectionNode.getName();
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
        // New indexes get an empty original name; existing ones keep theirs so the tab knows which
        // index it edits.
        indexTab.setDatabaseInfo(databaseName, collectionName, isAddNew?"":originalIndexName);

        if (!isAddNew) {
            // Details of an existing index reach the tab through this callback. The Void return
            // type forces the explicit null.
            controller.getIndexInfo(connection, collectionNode.getParent().getName(), collectionNode.getName(), originalIndexName, new Function<IndexInfo,Void>() {
                @Override
                public Void apply(IndexInfo indexInfo) {
                    indexTab.setIndexInfo(indexInfo);
                    return null;
                }
            });
        }

        // Samples up to the configured initial document count from the collection and hands the
        // result to the index tab.
        SchemaScanner schemaScanner = controller.getSchemaScanner();
        schemaScanner.readAndScanDocuments(connection,
                                           collectionNode.getParent().getName(),
                                           collectionNode.getName(),
                                           AppProperties.INSTANCE.getInitNumDocsInDocsView(),
                                           indexTab);

        // The control is attached before selecting the item, so selection shows the new tab's
        // content. The toolbar switches last.
        tabItem.setControl(indexTab);
        splitViewFolders.setSelection(tabItem);

        enableToolbarIndexTab();
        return indexTab;
    }

    /**
     * Only acts on a non-placeholder collection node. Any other selection does nothing.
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

            // The shell is captured so the callback can check it. If the window was disposed
            // before the callback ran, no dialog is opened.
            final Shell shell = getShell();
            controller.getValidator(connection, databaseName, collectionName, validatorInfo -> {
                if (shell.isDisposed()) {
                    return null;
                }

                // A non-empty error message means the current validator could not be read. The
                // edit dialog is then not shown.
                if (!Strings.isNullOrEmpty(validatorInfo.errorMessage)) {
                    MessageDialog.openWarning(shell, "Validator", "Could not read validation information:\n\n" + validatorInfo.errorMessage);
                    return null;
                }

                EditValidatorDialog dlg = new EditValidatorDialog(shell, connection, databaseName);
                dlg.setCollectionName(collectionName);
                dlg.setValidatorInfo(validatorInfo);
                int res = dlg.open();
                // Cancelling the dialog leaves the validator unchanged on the server.
                if (res != org.eclipse.jface.window.Window.OK) {
                    return null;
                }

                controller.addValidator(connection, databaseName, collectionName, dlg.getValidatorInfo(), new Function<String,Void>() {
                    @Override
                    public Void apply(String errMsg) {

                        // A null or empty message counts as success; only a non-empty one shows a
                        // warning.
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

        connection.setServerVersion(dlg.getVersion());
        Logger.debug("Server version set to: " + connection.getServerVersion());
        return true;
    }

    UserTab openUsersTab() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        if (selData instanceof DatabaseNode) {

            DatabaseNode databaseNode = (DatabaseNode) selData;
            // The welcome tab is closed before the version check, so it stays closed even if the
            // user then cancels.
            closeWelcomeTab();
            Connection connection = databaseNode.getParent().getConnection();

            if (!connection.isVersionKnown()) {
                if (!promptForVersion(connection, "User Management")) {
                    return null;
                }
            }

            // Servers older than 2.4.0 are refused. 2.6.0 and later use the 2.6 controller; 2.4.x,
            // e.g. 2.4.9, uses the 2.4 controller.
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

            UserTab userTab = new UserTab(tabFolder, this, userController);
            tabItem.setControl(userTab);
            splitViewFolders.setSelection(tabItem);

            // Database info is set after the tab is shown and before refresh, which loads the
            // users for that database.
            userTab.setDatabaseInfo(connection, databaseNode.getName());
            userTab.refresh();

            enableToolbarUserRoleTab();
            return userTab;
        }

        return null;
    }

    RolesTab openRolesTab() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        if (selData instanceof DatabaseNode) {

            DatabaseNode databaseNode = (DatabaseNode) selData;

            // The $external database is excluded from roles management, though not from user
            // management.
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

            // Same version floor and controller choice as openUsersTab.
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
     * Only a non-placeholder collection node opens collection stats.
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
            // The tab is built on the currently selected folder. Database and collection are set
            // before refresh so the first load targets them.
            StatsTab tab = new CollectionStatsTab(tabFolder, this, connection);

            createStatsTab("Stats: " + databaseNode.getName() + "." + collectionNode.getName(), tab);
            tab.setDatabase(databaseNode.getName());
            tab.setCollection(collectionNode.getName());
            tab.refresh();

            return tab;
        }

        return null;
    }

    StatsTab showDatabaseStats() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        final DatabaseNode databaseNode;
        // Database stats accept a database node or a collection node, which uses its parent
        // database.
        if (selData instanceof DatabaseNode) {
            databaseNode = (DatabaseNode)selData;
        } else if (selData instanceof CollectionNode) {
            databaseNode = ((CollectionNode)selData).getParent();
        } else {
            return null;
        }

        // No stats are shown for the $external database.
        if (databaseNode.isDollarExternal()) {
            return null;
        }

        Connection connection = databaseNode.getParent().getConnection();

        // This mode uses the collection-view toolbar; the other stats tabs leave the toolbar as it
        // is.
        enableToolbarCollectionView();
        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        StatsTab tab = new DatabaseStatsTab(tabFolder, this, connection);

        createStatsTab("Stats: " + databaseNode.getName(), tab);
        tab.setDatabase(databaseNode.getName());
        tab.refresh();

        return tab;
    }

    StatsTab showAllCollectionStats() {

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return null;
        }
        Object selData = sel[0].getData();

        // All-collection stats need a database node; a collection selection returns null.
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
}
