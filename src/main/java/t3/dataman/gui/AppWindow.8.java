package t3.dataman.gui;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.dataman.gui.gridfsview.GridFsViewTab;
import t3.dataman.gui.statsview.ExplainTab;
import t3.dataman.gui.statsview.IndexPropertiesTab;
import t3.dataman.gui.statsview.ServerBuildInfoTab;
import t3.dataman.gui.statsview.ServerStatusChartsTab;
import t3.dataman.gui.statsview.ServerStatusTab;
import t3.dataman.gui.statsview.StatsTab;
import t3.dataman.gui.taskview.TaskMonitorTab;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.export.ImportCollectionsDialog;
import t3.utils.export.ImportDocumentsWizard;
import t3.utils.export.ImportWizardDialog;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabFolderComposite;
import t3.utils.swt.DTabFolder.DTabItem;
import t3.utils.swt.SwtUtils;

/**
 * Main window logic for opening views and tabs from the open-connections tree and for starting
 * export and import operations. The show* methods act only on the first selected tree item and
 * return null when that item is not of a kind they handle.
 */
public class AppWindow implements NotificationHost
{
    public DatabaseController controller;
    public BackgroundOperationController backgroundOperationController;

    private DTabFolderComposite splitViewFolders;

    private OpenConnectionsTree openConnectionsTree;

    private enum TooltipStyles
    {
        Collection,
        GridFS,
        Index
    }

    /**
     * Opens a current-operations tab. A connection node gives a server-wide view. A database or
     * collection node also passes its names, so the tab can be narrowed to them. Names that were
     * not selected stay null.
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
            // $external databases get no operations view; the method returns null and opens no
            // tab.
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

        // The welcome tab is closed first, so the folder selected below is the one the new tab
        // lands in.
        closeWelcomeTab();

        DTabFolder tabFolder = splitViewFolders.getSelectedFolder();
        TaskMonitorTab tab = new TaskMonitorTab(tabFolder, this, connection, databaseNode!=null?databaseNode.getName():null, collectionNode!=null?collectionNode.getName():null);
        DTabItem tabItem = splitViewFolders.createTabItem(tabFolder, SWT.NONE);
        tabItem.setShowClose(true);
        tabItem.setText("Current Operations: " + connection.getConnectionInfo());
        tabItem.setControl(tab);
        splitViewFolders.setSelection(tabItem);

        // The task-monitor toolbar is enabled before the first refresh.
        enableToolbarTaskMonitor();
        tab.refresh();

        return tab;
    }

    /**
     * Any node below a connection resolves to that connection. Unlike showCurrentOps, $external
     * databases are not rejected here.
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

        // Build info is read from the admin database, whatever database or collection is selected.
        tab.setDatabase("admin");

        tab.refresh();

        return tab;
    }

    /**
     * Returns the content composite itself, since this tab is not a StatsTab. No refresh is
     * started here.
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
     * Only an index node opens a tab. Any other selection returns null with no tab and no change
     * to the welcome tab.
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
            // The tooltip names the owning database and collection, because the tab title shows
            // only the index name.
            updateTooltip(tabItem, TooltipStyles.Index, databaseNode.getName(), collectionNode.getName());

            tab.setDatabase(databaseNode.getName());
            tab.setCollection(collectionNode.getName());
            tab.refresh();
        }

        return tab;
    }

    /**
     * Scope comes entirely from the query result, not from the tree selection.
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
     * Opens a collection tab whose first page size the user chooses. Returns null on cancel or on
     * a value below 1.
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
                            // Only positive integers are accepted. For example "0", "-5" and "abc"
                            // all keep OK disabled, with a message.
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

        // The value is parsed and range-checked again after OK, so a bad value returns null
        // instead of throwing.
        int initNumDocs;
        try
        {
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
        // The page size is set on the tab before the query starts with that same count.
        tab.startQuery(initNumDocs, 0);
        return tab;
    }

    /**
     * Runs the export wizard in collection-export mode. Whatever target it returns is started as a
     * background operation, and the task bar is shown.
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

            // Each branch first creates the operation and hands it to the task. The task id that
            // comes back is then attached to it.
            BackgroundOperation op;
            ExportOptions options = wizard.getOptions();
            // FILE and COLLECTION are handled explicitly. Any other target falls through to the
            // clipboard branch.
            if (options.getTarget() == ExportContainer.FILE)
            {
                ExportOptions.FileOptions fileOptions = options.getFileOptions();
                op = backgroundOperationController.createBackgroundOperation(null, null,
                        null, "Export Collection", 2228224,
                        new String[] {String.format("Source: %s.%s @ %s", database, collection, connection.getConnectionInfo().toShortString()),
                                String.format("Target: %s", fileOptions.filePath)});

                // In collection-export mode the trailing empty strings and zeros leave the
                // remaining query parameters unset. This is the same in all three branches.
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
            backgroundOperationController.selectOperation(op);
            maximizeTaskBar();
        }
        catch (JsonParseException ex)
        {
            // A JSON parse failure is only logged. No error dialog is shown and no operation is
            // selected.
            Logger.error("Failed to parse", ex);
        }
        catch (Exception ex)
        {
            // Any other failure is logged and also reported in a dialog.
            Logger.error(ex, "CSV Wizard crashed");
            MessageDialog.openError(getShell(), "CSV Wizard Error", ex.getMessage());
            return;
        }
    }

    /**
     * Imports each chosen file into its own collection of the target database. All files are
     * grouped under one parent operation.
     */
    void importCollections(Connection targetConnection, String targetDatabase)
    {
        // $external databases cannot be import targets, so nothing is opened.
        if (DatabaseNode.isDollarExternal(targetDatabase))
            return;

        ImportCollectionsDialog dlg = new ImportCollectionsDialog(getShell(), targetConnection, targetDatabase);
        int res = dlg.open();
        if (res != InputDialog.OK)
            return;

        List<String> sourceFiles = dlg.getSourceFiles();
        DocumentInsertionMode insertionMode = dlg.getInsertionMode();
        // The parent operation is created even when the file list is empty. In that case it has no
        // children.
        BackgroundOperation parentOp = backgroundOperationController.createBackgroundOperation(null, null,
                null,
                null, "Import Collections - ", 327680,
                new String[] {String.format("Target DB: %s @ %s", targetDatabase, targetConnection.getConnectionInfo().getName())});
        for (String fileName : sourceFiles)
        {
            File sourceFile = new File(fileName);
            String collectionName = "";
            // The collection name is the file name up to its last dot. "users.json" gives "users",
            // "a.b.json" gives "a.b", "data" stays "data", and ".json" gives an empty name.
            int ext = sourceFile.getName().lastIndexOf('.');
            if (ext > 0)
                collectionName = sourceFile.getName().substring(0, ext);
            else if (ext == 0)
                collectionName = "";
            else if (ext < 0)
                collectionName = sourceFile.getName();
            try
            {
                // The name is then URL-decoded: "my%20coll" becomes "my coll" and "a+b" becomes "a
                // b". If decoding fails, the failure is logged and the undecoded name is kept.
                collectionName = URLDecoder.decode(collectionName, "UTF-8");
            } catch (Exception ex)
            {
                Logger.error(ex);
            }
            // Refreshes the target database in the tree. It fills both callback arguments below,
            // so the refresh runs whichever of them fires.
            final Function<String, Void> finishedCallback = s ->
            {
                controller.refreshConnection(targetConnection, targetDatabase);
                return null;
            };
            // The dialog setting applies alike to every file in the loop.
            boolean validateJson = dlg.isValidateJsonSelected();
            if (validateJson)
            {
                // With validation on, the collection-level operation has two children: validation,
                // then import.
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
                // The import operation is created now but gets a task only when validation
                // completes.
                BackgroundOperation opImport = backgroundOperationController.createBackgroundOperation(opCollectionLevel,
                        null,
                        null,
                        null,
                        "Importing documents -", 2686976, new String[] {});
                // collectionName is reassigned above, so the lambda needs an effectively final
                // copy.
                final String fCollectionName = collectionName;
                // The import starts only after validation succeeds. The collection-level operation
                // is then pointed at the import task so it tracks the step that is running.
                opValidation.setCompletionCallback((Function<String, Void>) msg ->
                {
                    int taskId = controller.getDocsViewController().importDocumentsFromJsonFile(targetConnection, targetDatabase, fCollectionName, opImport, fileName, insertionMode);
                    opImport.setTaskId(taskId);
                    opCollectionLevel.setTaskId(taskId);
                    return null;
                });
                // A failure in either step cancels the whole collection-level operation for this
                // file.
                opValidation.setFailureCallback((Function<String, Void>) msg ->
                {
                    backgroundOperationController.cancelBackgroundOperation(opCollectionLevel);
                    return null;
                });
                opImport.setFailureCallback((Function<String, Void>) msg ->
                {
                    backgroundOperationController.cancelBackgroundOperation(opCollectionLevel);
                    return null;
                });
                // Both callbacks are in place before validation is started, however quickly it
                // finishes.
                int taskId = controller.getDocsViewController().validateJsonFile(fileName, opValidation);
                opValidation.setTaskId(taskId);
                // Until the import starts, the collection-level operation tracks the validation
                // task.
                opCollectionLevel.setTaskId(taskId);
            }
            else
            {
                // Without validation there is a single operation per file, which runs the import
                // directly.
                BackgroundOperation opCollectionLevel = backgroundOperationController.createBackgroundOperation(parentOp,
                        null,
                        finishedCallback,
                        finishedCallback,
                        fileName + " \u2192 " + targetDatabase + '.' + collectionName, 2752512, new String[] {"Importing documents"});
                int taskId = controller.getDocsViewController().importDocumentsFromJsonFile(targetConnection, targetDatabase, collectionName, opCollectionLevel, fileName, insertionMode);
                opCollectionLevel.setTaskId(taskId);
            }
        }
        // The parent operation is selected once, after every file has been queued.
        backgroundOperationController.selectOperation(parentOp);
        maximizeTaskBar();
    }

    /**
     * Runs the import wizard for one target collection and starts the chosen import as a
     * background operation.
     */
    void importIntoCollection(Connection connection, String database, String collection)
    {
        String targetConnectionInfo;
        // A connection without connection info is passed to the wizard as an empty string.
        if (connection.getConnectionInfo() != null)
            targetConnectionInfo = connection.getShortString();
        else
            targetConnectionInfo = "";

        ImportDocumentsWizard wizard = new ImportDocumentsWizard(controller.getConnectionManager(), targetConnectionInfo, database, collection, controller.createDBValueConverter());
        WizardDialog dlg = new ImportWizardDialog(getShell(), wizard);
        dlg.setPageSize(600, 400);
        int res = dlg.open();
        // On cancel, any source connection the wizard opened is closed here. Nothing else would
        // release it.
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
            // Only a null clipboard text is rejected here. An empty string still goes on to the
            // import.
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
            // CSV files need the wizard's CSV options. A JSON import takes the file path alone.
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
     * Enables the GridFS toolbar and opens a tab for the bucket, showing its contents at once.
     */
    void openGridFS(Connection connection, String database, String bucket)
    {
        enableToolbarGridFSView();

        closeWelcomeTab();
        GridFsViewTab tab = createGridFSTab(database, bucket, connection);
        tab.setDatabase(database);
        tab.setBucket(bucket);
        tab.refreshView();
    }

    /**
     * When the last tab closes, the welcome tab takes its place.
     */
    private void allTabsClosed()
    {
        showWelcomeTab();
    }

    void dropSelectedDatabases()
    {
        List<DatabaseNode> databases = openConnectionsTree.getActionableDatabases();
        // If any selected database is $external, nothing is dropped, not even the others.
        if (DatabaseNode.containsDollarExternal(databases))
            return;

        controller.dropDatabases(databases);
    }

    void clearSelectedCollections()
    {
        // Only the first element of the actionable-collections result is used. The same applies in
        // dropSelectedCollections.
        List<CollectionNode> collectionNodes = openConnectionsTree.getActionableCollections().getFirst();
        controller.clearCollections(collectionNodes);
    }

    void dropSelectedCollections()
    {
        List<CollectionNode> collections = openConnectionsTree.getActionableCollections().getFirst();
        controller.dropCollections(collections);
    }

    void renameSelectedCollection()
    {
        // Only the first selected item is used, and only when it is a real collection node.
        TreeItem[] sel = openConnectionsTree.getConnTree().getSelection();
        if ((sel == null) || (sel.length == 0))
            return;

        Object selData = sel[0].getData();
        if (selData instanceof CollectionNode)
        {
            // Placeholder nodes cannot be renamed.
            if (((CollectionNode) selData).isPlaceholder())
                return;

            controller.renameCollection((CollectionNode) selData);
        }
    }

    /**
     * Copies every non-system collection of the source database into the target database.
     * Collection names are first re-read from the server so the tree list is current. Null
     * arguments do nothing.
     */
    void copyDatabaseCollections(final DatabaseNode sourceDatabase, final DatabaseNode targetDatabase)
    {
        if ((sourceDatabase == null) || (targetDatabase == null))
            return;

        sourceDatabase.getParent().getConnection().refreshCollectionNames(sourceDatabase.getName(),
        errMsg ->
        {
            // The callback can run after the window is gone. Widgets are not touched once the
            // shell is disposed.
            if (getShell().isDisposed())
                return null;

            // A non-empty error message means the names could not be read, and no copy starts.
            if (!Strings.isNullOrEmpty(errMsg))
            {
                getShell().getDisplay().asyncExec(() -> MessageDialog.openError(getShell(), "Copy Database", "Failed to read source collection names:\n\n" + errMsg));
                return null;
            }

            // The tree is updated and the copy started through asyncExec, so that work runs on the
            // UI thread.
            getShell().getDisplay().asyncExec(() ->
            {
                // The node is repopulated from the names just read before its collections are
                // listed.
                sourceDatabase.populateCollections();
                openConnectionsTree.getConnTreeViewer().refresh(sourceDatabase, true);

                List<CollectionNode> sourceCollections = new ArrayList<>();
                for (CollectionNode sourceCollection : sourceDatabase.getCollections())
                {
                    // Collections named "system." plus anything are never copied.
                    if (sourceCollection.getName().startsWith("system."))
                        continue;

                    sourceCollections.add(sourceCollection);
                }

                copyCollections(sourceCollections, targetDatabase, true);
            });

            return null;
        });
    }

}
