package t3.dataman.gui;

import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.datacomp.ui.ComparisonTab;
import t3.dataman.gui.collection.AddCollectionDialog;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.indexmanager.IndexTab;
import t3.dataman.gui.intellishell.IntelliShellComposite;
import t3.dataman.gui.mapreduce.MapReduceTab;
import t3.dataman.gui.screens.aggregate.AggregationComposite;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.storedjs.StoredJSManager;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.dataman.gui.userrolemanager.RolesTab;
import t3.dataman.gui.userrolemanager.UserTab;
import t3.dataman.gui.welcometab.WelcomeTab;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.gui.AnalysisController;
import t3.utils.Edition;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.export.CopyCollectionDialog;
import t3.utils.export.CopyMode;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportCollectionsDialog;
import t3.utils.export.ExportFormat;
import t3.utils.export.JsonOptions;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;

/**
 * Main application window. It opens tabs for the selected tree node and starts export and copy
 * jobs as background operations. The parent progress is counted in this class.
 */
public class AppWindow implements  NotificationHost {

    // Global UI elements and controllers
    private DTabFolderComposite splitViewFolders;
    public DatabaseController controller;
    public BackgroundOperationController backgroundOperationController;
    public AnalysisController analysisController;
    private DTabItem welcomeTabItem;

    /**
     * One copy decision per source collection. All decisions are collected before any copy starts.
     * targetName stays the source name unless the user picked a new target.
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

    void exportDatabaseCollections(DatabaseNode sourceDatabase) {
        if (sourceDatabase == null) return;
        // An empty list makes exportCollections load the database's collection names into the
        // dialog, which offers all of them.
        exportCollections(sourceDatabase.getConnection(), sourceDatabase.getName(), new ArrayList<>());
    }

    void exportCollections(Connection sourceConnection, String sourceDatabase, List<String> collections) {

        ExportCollectionsDialog dlg = new ExportCollectionsDialog(getShell(), sourceConnection, sourceDatabase, collections);
        // With no preselection, names are fetched in the background and pushed into the open
        // dialog. On a read error the dialog gets an empty list, so nothing is preselected.
        if (collections.size() == 0) {
            sourceConnection.refreshCollectionNames(sourceDatabase, errMsg -> {
                // The callback can arrive after the window has closed; touching the disposed shell
                // would throw.
                if (getShell().isDisposed()) return null;
                if (!Strings.isNullOrEmpty(errMsg)) {
                    // asyncExec puts the error dialog on the UI thread.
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
        // Cancel or closing the dialog aborts before any background operation is created.
        if (res != Window.OK) {
            return;
        }
        File targetDir = dlg.getTargetFolder();
        ExportFormat exportFormat = dlg.getExportFormat();
        // From here on, the user's selection in the dialog replaces the list passed in.
        collections = dlg.getSelectedCollections();

        BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(null, null, null, null,
                "Export Collections - ", 65536, new String[] {
                String.format("Source DB: %s @ %s", sourceDatabase, sourceConnection.getConnectionInfo().getName())
        });
        // Held in an array so the lambdas can change it: [0] is finished, [1] is total. With 3
        // collections the parent shows 1/3, then 2/3, and the third callback marks it done. This
        // only adds up if each child invokes exactly one of its two callbacks, once.
        int[] overallProgress = {0, collections.size()};
        parentOp.updateProgress(overallProgress[0], overallProgress[1]);

        for (String collection : collections) {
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
            // Spaces come back as spaces, but other escapes stay. "a b/c" becomes "a b%2Fc",
            // written to "a b%2Fc.json".
            fileName = fileName.replaceAll("%20", " ");
            File targetFile = new File(targetDir, fileName + ".json");
            BackgroundOperation op = backgroundOperationController.createBackgroundOperation(parentOp, null, finishedCallback, finishedCallback,
                    collection + " \u2192 " + targetFile.getAbsolutePath(),
                    2228224, new String[0]);
            try {
                int taskId = controller.getDocsViewController().exportDocumentsToFile(sourceConnection, sourceDatabase, collection, op, targetFile.getAbsolutePath(), exportFormat, new JsonOptions(), "", "", "", 0, 0);
                // The task id ties this child operation to the running export.
                op.setTaskId(taskId);
            } catch (JsonParseException ex) {
                // this should not really happen here
                Logger.debug(ex);
            }
        }
        // Selecting the parent and maximizing the task bar shows the user the progress right away.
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
        // Returns false for a null target or a $external database. Otherwise it returns true as
        // soon as the name refresh is requested, not when the copy succeeds.
        if (targetDatabase == null || targetDatabase.isDollarExternal()) {
            return false;
        }

        // The list is copied because the copy runs later, after the refresh callback.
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
     * First pass asks the user about every name clash and records the answers. Cancelling any
     * dialog returns before any operation exists, so nothing in the batch is copied. Second pass
     * starts one child operation per collection.
     */
    private void _copyCollections(List<CollectionNode> sourceCollections, DatabaseNode targetDatabase, boolean isCopyDB) {
        List<CopyCollectionInfo> copyOps = new ArrayList<>();

        Connection targetConnection = targetDatabase.getParent().getConnection();
        // These are the names loaded by the refresh in copyCollections.
        List<String> targetCollections = targetConnection.getCollectionNames(targetDatabase.getName(), false);

        // Used only after the user ticks apply-to-all. Later clashing collections then reuse the
        // first answer without a dialog.
        boolean applyToAll = false, applyToAllcopyIndices = true;
        DocumentInsertionMode applyToAllDuplIdPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
        CopyMode applyToAllCopyMode = CopyMode.APPEND;
        for (int i = 0; i < sourceCollections.size(); i++) {
            CollectionNode sourceCollection = sourceCollections.get(i);
            CopyMode copyMode = CopyMode.APPEND;
            DocumentInsertionMode documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
            boolean copyIndices = true;
            String targetName = sourceCollection.getName();

            // Without a clash the defaults apply: append under the same name, new ids on clash,
            // indexes copied.
            if (targetCollections.contains(sourceCollection.getName())) {
                // source collection already exists in target database
                if (!applyToAll) {
                    // if not "applyToAll", present copy dialog
                    DatabaseNode sourceDatabase = sourceCollection.getParent();
                    Connection sourceConnection = sourceDatabase.getParent().getConnection();

                    // ask user for collection name & copy mode
                    String targetCollectionName = "";
                    // Suggests the first free name: "Copy_of_X", then "Copy(1)_of_X",
                    // "Copy(2)_of_X" and so on. A name is skipped if it exists in the target or an
                    // earlier collection of this batch already took it. targetCollections is not
                    // updated during the loop, so the second check is needed.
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
                        // Leaves the whole batch, including the collections already answered.
                        return;
                    }
                    copyMode = dlg.getCopyMode();
                    documentInsertionMode = dlg.getIdPolicy();
                    copyIndices = dlg.isIndicesCopied();
                    // Only TRUNCATE survives as a distinct mode, passed on as a boolean to
                    // copyCollection.
                    if (copyMode == CopyMode.CREATE_NEW_TARGET) {
                        // new target name -> this is actually a copy to alternative name
                        targetName = dlg.getTargetName();
                        copyMode = CopyMode.APPEND;
                        documentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
                    }
                    else if (copyMode == CopyMode.TRUNCATE) {
                        // Truncate always overwrites on id clashes, whatever the dialog returned.
                        documentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
                    }

                    if (dlg.isApplyToAll()) {
                        applyToAll = true;
                        // The stored values are the ones after the conversions above.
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

        // Only reached when the source list was empty.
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
        // Same counting as in exportCollections. In addition, each finished collection refreshes
        // the target in the connection tree.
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
            parentOp.setTaskId(taskId);    // set at every iteration
        }
        backgroundOperationController.selectOperation(parentOp);
        maximizeTaskBar();
    }

    void addCollection() {
        // Only the first selected tree item is used.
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
            // A selected collection stands for its parent database. Any other node type does
            // nothing.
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
        // Databases flagged $external get no bucket.
        if (selDatabase != null && !selDatabase.isDollarExternal()) {
            controller.addGridFSBucket(selDatabase);
        }
    }

    void addDatabase() {
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        Object selData = sel[0].getData();
        // Connection, database and collection selections all resolve to the owning connection. A
        // collection without a parent database is ignored.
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

    void dropSelectedIndices() {
        List<IndexNode> indexNodes = openConnectionsTree.getActionableIndexes().getFirst();
        if (indexNodes.size() == 0) {
            return;
        }
        // If containsIdIndex flags the selection, nothing is dropped, not even the other selected
        // indexes.
        if (OpenConnectionsTree.containsIdIndex(indexNodes)) {
            return;
        }
        controller.dropIndices(indexNodes);
    }

    void initCompareSync() {
        // Editions other than Pro and Enterprise get a notice instead of the feature.
        if (!Edition.isPro() && !Edition.isEnterprise()) {
            int res = MessageDialogs.openDialog(getShell(), "Compare & Sync",
                    "Compare && Sync is available in MongoChef Pro and MongoChef Enterprise.\n" +
                    "Download a free trial to explore this feature.", 2,
                    "Download", IDialogConstants.CLOSE_LABEL, false);
            if (res == 1) {
                // Opens the link with the system's default program.
                Program.launch("http://vendor.example/download/");
            }
            return;
        }

        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        Connection connection = null;
        String database = null;
        String collection = null;
        // The tab opens even with no selection. Connection, database and collection are filled
        // only as deep as the selected node goes; the rest stays null.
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
        // Schema analysis needs a selected collection. Any other selection does nothing.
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

    private void showContainingDocs(AnalysisResult result, Connection connection, String query) {
        CollectionTab docsTab = createCollectionTab(result.getDatabase(), result.getCollection(), connection, "Docs: " + result.getDatabase() + "." + result.getCollection());
        docsTab.setDatabase(result.getDatabase());
        docsTab.setCollection(result.getCollection());
        docsTab.setQueryBase(query);
        // Without a sort from the analysis result, the empty document "{}" is used.
        if (result.getSortBase() != null) {
            docsTab.setQuerySort(result.getSortBase().toString());
        }
        else {
            docsTab.setQuerySort("{}");
        }
        // Starts with the configured initial number of documents.
        docsTab.startQuery(AppProperties.INSTANCE.getInitNumDocsInDocsView(), 0);
    }

    private Control getSelectedControl() {
        DTabItem tabItem = getSelectedTabItem();
        if (tabItem == null || tabItem.isDisposed()) {
            return null;
        }
        return tabItem.getControl();
    }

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

    private DTabItem getSelectedTabItem() {
        // After the folder is disposed this returns null instead of querying it.
        if (splitViewFolders.isDisposed()) {
            return null;
        }
        return splitViewFolders.getSelection();
    }

    public DTabItem getTabItem(Control control) {
        // Same disposal guard as getSelectedTabItem.
        if (splitViewFolders.isDisposed()) {
            return null;
        }
        return splitViewFolders.getTabItem(control);
    }

    public OpenConnectionsTree getOpenConnectionsTree() {
        return openConnectionsTree;
    }

    private OpenConnectionsTree openConnectionsTree = null;

    public void setAnalysisController(AnalysisController analysisController) {
        this.analysisController = analysisController;
        // Casts the callback's arguments to their concrete types before passing them on.
        analysisController.setShowDocsCallback((result, connection, query) -> _lambda$setAnalysisController$33((AnalysisResult) result,
                (Connection) connection, (String) query));
    }

    public void setController(DatabaseController controller) {
        this.controller = controller;
        // The welcome tab can exist before the controller is set, so it gets the controller here.
        if (welcomeTabItem != null && !welcomeTabItem.isDisposed()) {
            WelcomeTab tab = (WelcomeTab)welcomeTabItem.getControl();
            tab.setController(controller);
        }
    }

    public void setConnectionTreeContent(List<?> connections) {
        openConnectionsTree.getConnTreeViewer().setInput(connections);
    }

    public void updateConnectionTree() {
        // true also updates the labels, not just the structure.
        openConnectionsTree.getConnTreeViewer().refresh(true);
        openConnectionsTree.getConnTree().setFocus();
        // Menus are re-enabled after each refresh.
        openConnectionsTree.activateMenus();
    }

    public CollectionTab createCollectionTab(String database, String collection, Connection connection) {
        // The tab title is the collection name.
        return createCollectionTab(database, collection, connection, collection);
    }
}
