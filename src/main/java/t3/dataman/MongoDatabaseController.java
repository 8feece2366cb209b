package t3.dataman;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoTimeoutException;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.DatabaseController;
import t3.dataman.gui.SearchPane;
import t3.dataman.gui.collection.ValidatorInfo;
import t3.dataman.gui.megashell.MegaShell;
import t3.utils.CurrentOptQuery;
import t3.utils.QueryResult;
import t3.utils.DBValueConverter;
import t3.utils.Index.IndexInfo;
import t3.utils.Triple;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connectiontreemodel.ReplicaMemberNode;
import t3.utils.connectiontreemodel.ReplicaSetNode;
import t3.utils.connman.ConnectDialog;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.ProgressTrackerDialog;
import t3.utils.connman.RecentConnection;
import t3.utils.connman.ServerDescription;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.json.JsonParseException;
import t3.utils.mapreduce.MapReduceController;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.storedjs.StoredJSManagementController;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.UserManagementController24;
import t3.utils.userrolemanagement.UserManagementController26;

/**
 * The program's DatabaseController: connection, database, collection, index, validator, GridFS and
 * management operations against MongoDB servers, through the 3.x Java driver.
 */
public class MongoDatabaseController implements DatabaseController {

    private static final String CONNECTIONS_FILE = "connections.json";

    private final AppWindow appWindow;

    private final ConnectionManager connectionManager;

    private final UserManagementController userManagementController_2_6 = new UserManagementController26();
    private final UserManagementController userManagementController_2_4 = new UserManagementController24();

    /** The input of the connection tree: one node per open connection. */
    private final List<ConnectionNode> connectionNodes = new ArrayList<>();

    public MongoDatabaseController(AppWindow appWindow) {
        this.appWindow = appWindow;
        this.connectionManager = new ConnectionManager(
                Paths.get(System.getProperty("user.home"), ".dataman", CONNECTIONS_FILE), new ServerCommands());
    }

    /**
     * Runs the server-level commands of the connections.
     */
    private static class ServerCommands implements Connection.Connector {

        @Override
        public void getServerStatus(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError) {
            throw new UnsupportedOperationException("gap");
        }

        @Override
        public void getServerBuildInfo(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError) {
            throw new UnsupportedOperationException("gap");
        }

        @Override
        public void getAllCollectionStats(Connection connection, String database, Function<QueryResult, ?> onResult,
                Function<String, ?> onError) {
            throw new UnsupportedOperationException("gap");
        }

        @Override
        public boolean killOperation(Connection connection, String database, Document op, Consumer<String> callback) {
            throw new UnsupportedOperationException("gap");
        }
    }

    @Override
    public void connect() {
        ConnectDialog dialog = new ConnectDialog(appWindow.getShell(), connectionManager);
        if (dialog.open() == Window.OK) {
            connectTo(dialog.getSelectedConnectionInfo(), new ProgressTrackerDialog(appWindow.getShell()), null);
        }
    }

    @Override
    public void connectTo(UUID connectionId) {
        ConnectionInfo connectionInfo = connectionManager.getConnectionInfo(connectionId);
        if (connectionInfo == null) {
            MessageDialog.openError(appWindow.getShell(), "Connect", "The connection no longer exists.");
            return;
        }
        connectTo(connectionInfo, new ProgressTrackerDialog(appWindow.getShell()), null);
    }

    /**
     * Opens the connection in the background while the progress tracker shows; then adds it to
     * the connection tree, or tells why it failed. Cancelling drops the connection when it comes.
     */
    @Override
    public void connectTo(ConnectionInfo connectionInfo, IProgressTracker progressTracker, DBServerDescription targetServer) {
        Shell shell = appWindow.getShell();
        Display display = shell.getDisplay();
        IProgressTracker tracker = progressTracker != null ? progressTracker : new ProgressTrackerDialog(shell);
        ProgressTrackerDialog dialog = tracker instanceof ProgressTrackerDialog ? (ProgressTrackerDialog) tracker : null;
        if (dialog == null || !dialog.hasMessage()) {
            tracker.setMessage("Connecting", "Connecting to " + connectionInfo.toShortString() + "...");
        }
        AtomicBoolean cancelled = new AtomicBoolean();
        if (dialog != null) {
            dialog.open(() -> cancelled.set(true));
        }
        Thread thread = new Thread(() -> {
            Connection connection = null;
            String error = null;
            try {
                connection = connectionManager.openConnection(connectionInfo, targetServer);
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to connect to {}", connectionInfo.toDumpString());
                error = describeConnectError(connectionInfo, targetServer, e);
            }
            Connection opened = connection;
            String errMsg = error;
            if (display.isDisposed()) {
                return;
            }
            display.asyncExec(() -> {
                if (dialog != null) {
                    dialog.close();
                }
                if (cancelled.get() || shell.isDisposed()) {
                    connectionManager.closeConnection(opened);
                    return;
                }
                if (errMsg != null) {
                    MessageDialog.openError(shell, "Connection Failed", errMsg);
                } else {
                    addConnection(opened, targetServer);
                }
            });
        }, "connect");
        thread.setDaemon(true);
        thread.start();
    }

    private static String describeConnectError(ConnectionInfo info, DBServerDescription targetServer, RuntimeException e) {
        String server = targetServer != null ? targetServer.getHostPortString() : info.getHost() + ":" + info.getPort();
        String reason;
        if (e instanceof MongoTimeoutException) {
            reason = "No MongoDB server answered at " + server + ".";
        } else if (e instanceof MongoSecurityException) {
            reason = "The server at " + server + " refused the credentials.";
        } else {
            reason = "The connection to " + server + " failed.";
        }
        return "Unable to connect to " + info.getName() + ".\n\n" + reason + "\n\nDetails: " + e.getMessage();
    }

    /**
     * Adds the tree nodes of a new connection: the replica set and its members when the server
     * reports one (not for a direct connection to a member), then the databases.
     */
    private void addConnection(Connection connection, DBServerDescription targetServer) {
        ConnectionNode connectionNode = new ConnectionNode(connection.getConnectionInfo().getName(), connection);
        ServerDescription servers = connection.getServerDescription();
        if (targetServer == null && servers.getReplicaSetName() != null) {
            ReplicaSetNode setNode = new ReplicaSetNode("Replica Set: " + servers.getReplicaSetName(), connectionNode);
            for (DBServerDescription member : servers.getMembers()) {
                new ReplicaMemberNode(member.toString(), setNode, member);
            }
        }
        for (String database : connection.getDatabaseNames()) {
            new DatabaseNode(database, connectionNode);
        }
        connectionNodes.add(connectionNode);
        appWindow.setConnectionTreeContent(connectionNodes);
        appWindow.updateConnectionTree();
        appWindow.showAndSelectConnection(connectionNode);
        appWindow.refreshWelcomePage();
    }

    /**
     * Closes the connection's tabs, removes it from the tree and closes it.
     */
    @Override
    public void closeConnection(Connection connection) {
        appWindow.closeTabs(connection);
        connectionNodes.removeIf(node -> node.getConnection() == connection);
        connectionManager.closeConnection(connection);
        appWindow.updateConnectionTree();
    }

    /**
     * Reads the databases of the connection again and updates its tree nodes; the collections of
     * each database are read again when shown. selection (a tree node or a database name) names
     * the database to show expanded afterwards. Callable from any thread.
     */
    @Override
    public void refreshConnection(Connection connection, Object selection) {
        Display display = appWindow.getShell().getDisplay();
        connection.refreshDatabaseNames(errMsg -> {
            if (!display.isDisposed()) {
                display.asyncExec(() -> updateConnectionNode(connection, selection, errMsg));
            }
            return null;
        });
    }

    private void updateConnectionNode(Connection connection, Object selection, String errMsg) {
        Shell shell = appWindow.getShell();
        ConnectionNode connectionNode = connectionNodes.stream()
                .filter(node -> node.getConnection() == connection)
                .findFirst().orElse(null);
        if (shell.isDisposed() || connectionNode == null) {
            return;
        }
        if (!Strings.isNullOrEmpty(errMsg)) {
            MessageDialog.openError(shell, "Refresh Failed", "Failed to read the databases:\n\n" + errMsg);
            return;
        }
        connectionNode.updateDatabases();
        TreeViewer viewer = appWindow.getOpenConnectionsTree().getConnTreeViewer();
        viewer.refresh(connectionNode, true);
        String database = null;
        if (selection instanceof String) {
            database = (String) selection;
        } else if (selection instanceof DatabaseNode) {
            database = ((DatabaseNode) selection).getName();
        } else if (selection instanceof CollectionNode) {
            database = ((CollectionNode) selection).getDatabaseName();
        } else if (selection instanceof IndexNode) {
            database = ((IndexNode) selection).getParent().getDatabaseName();
        }
        DatabaseNode databaseNode = database == null ? null : connectionNode.getDatabase(database);
        if (databaseNode != null) {
            viewer.setExpandedState(databaseNode, true);
        }
        appWindow.getOpenConnectionsTree().activateMenus();
    }

    @Override
    public void resetTimezone() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void clearCollections(List<CollectionNode> collections) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void dropCollections(List<CollectionNode> collections) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void renameCollection(CollectionNode collection) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void addCollection(DatabaseNode database, String collection, boolean isFileName, int cappedVal, int cappedMaxDocs, boolean indexId, boolean noPadding, boolean usePowerOf2Sizes, String validationAction, ValidatorInfo validationInfo) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void addGridFSBucket(DatabaseNode database) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void addDatabase(ConnectionNode connectionNode) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void dropDatabases(List<DatabaseNode> selItems) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void dropIndices(List<IndexNode> indexNodes) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public SearchPane createSearchPane(Composite parent, SearchPane.Owner owner) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell megaShell) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public SchemaScanner getSchemaScanner() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void createIndex(Connection connection, String database, String collection, IndexInfo initialData, boolean isCmd, String rawCmd, Function<String, ?> callback, Function<String, ?> error) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void getIndexInfo(Connection connection, String database, String collection, String field, Function<IndexInfo, ?> callback) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void getValidator(Connection connection, String database, String collection, Function<ValidatorInfo, ?> callback) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void addValidator(Connection connection, String database, String collection, ValidatorInfo validator, Function<String, ?> callback) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Document validateJson(String json) throws JsonParseException {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public UserManagementController getUserManagementController_2_6() {
        return userManagementController_2_6;
    }

    @Override
    public UserManagementController getUserManagementController_2_4() {
        return userManagementController_2_4;
    }

    @Override
    public StoredJSManagementController getStoredJSManagementController() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public MapReduceController getMapReduceController() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Triple<Object, String, String> getDbRef(Field refField) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean retrieveFilesByName(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String fileName, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean retrieveFilesById(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String fileId, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean retrieveFilesByDate(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String date, boolean skipTime, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean retrieveFilesBySize(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String range, boolean inclusive, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean retrieveFilesByType(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String content, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean retrieveFilesByMD5(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String md5, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void writeOutFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, List<GridFsFile> files, String outputDir) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void removeFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, List<GridFsFile> selectedFiles) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void addFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, List<File> selectedFiles, boolean replace, boolean splitChunk) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void openFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void renameFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String name) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void changeContentType(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String contentType) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void cancelGridFSOperation(GridFsViewControllerCallbacks callbacks) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean updateMetaData(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String metaDataJson) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void clearRecentConnections() {
        connectionManager.clearRecentConnections();
    }

    @Override
    public Collection<RecentConnection> getRecentConnections() {
        return connectionManager.getRecentConnections();
    }

    @Override
    public DocsViewController getDocsViewController() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void cancelTask(int taskId) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public CellEditorProvider getCellEditorProvider() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Comparator<String> createColComparator() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public DBValueConverter createDBValueConverter() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
