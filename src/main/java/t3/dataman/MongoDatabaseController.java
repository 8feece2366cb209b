/*
 * Serves the program's DatabaseController calls against MongoDB through the driver's
 * DB/DBCollection API. Entry points ask or check on the UI thread, run server work on daemon
 * threads and post results back with Display.asyncExec. Three helpers carry most of that work:
 * inBackground for tree operations done item by item, runGridFsOperation for GridFS views (each
 * cancelled through a flag kept per view in gridFsOperations), and startTask for export and import
 * tasks tracked by id in runningTasks. connectionNodes is the connection tree's input, grown by
 * addConnection and shrunk by closeConnection. The nested ServerCommands answers the connections'
 * serverStatus, buildInfo, collStats and killOp requests.
 */
package t3.dataman;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteError;
import com.mongodb.BulkWriteException;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;
import org.bson.BSONObject;
import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.DatabaseController;
import t3.dataman.gui.SearchPane;
import t3.dataman.gui.collection.AddCollectionDialog;
import t3.dataman.gui.collection.ValidatorInfo;
import t3.dataman.gui.megashell.MegaShell;
import t3.utils.CurrentOptQuery;
import t3.utils.DBValueConverter;
import t3.utils.Daemon3TThread;
import t3.utils.Index.IndexInfo;
import t3.utils.QueryResult;
import t3.utils.StringHelpers;
import t3.utils.Triple;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.collectionview.AbstractCollectionViewer;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.collectionview.QueryBuilderPane;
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
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.ServerDescription;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.FieldValues;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.DocumentText;
import t3.utils.export.ExportFormat;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsResult;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.mapreduce.MapReduceController;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.storedjs.StoredJSManagementController;
import t3.utils.userrolemanagement.UserManagementController24;
import t3.utils.userrolemanagement.UserManagementController26;
import t3.utils.userrolemanagement.UserManagementController;

/**
 * The program's DatabaseController: connection, database, collection, index, validator, GridFS and
 * management operations against MongoDB servers, through the 3.x Java driver.
 */
public class MongoDatabaseController implements DatabaseController {

    /**
     * File name of the saved connections, kept under .dataman in the user's home directory.
     */
    private static final String CONNECTIONS_FILE = "connections.json";

    private final AppWindow appWindow;

    private final ConnectionManager connectionManager;

    private final UserManagementController userManagementController_2_6 = new UserManagementController26();
    private final UserManagementController userManagementController_2_4 = new UserManagementController24();

    /** The input of the connection tree: one node per open connection. */
    private final List<ConnectionNode> connectionNodes = new ArrayList<>();

    public MongoDatabaseController(AppWindow appWindow) {
        this.appWindow = appWindow;
        // The manager stores its saved connections in that file and gets ServerCommands as the
        // Connection.Connector its connections use for server-level commands.
        this.connectionManager = new ConnectionManager(
                Paths.get(System.getProperty("user.home"), ".dataman", CONNECTIONS_FILE), new ServerCommands());
    }

    /**
     * Runs the server-level commands of the connections.
     */
    private static class ServerCommands implements Connection.Connector {

        /**
         * Runs serverStatus on the admin database in the background; the result holds its answer as
         * one document.
         */
        @Override
        public void getServerStatus(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError) {
            // The failure of the command itself, raised by throwOnError, reaches onError as text
            // like any other exception; onResult is called on the background thread, not the UI
            // thread.
            runInBackground("serverStatus", () -> {
                Document status = runCommand(connection, "admin", new BasicDBObject("serverStatus", 1), "(1) {server status}");
                onResult.accept(singleDocumentResult(connection, "admin", status));
            }, onError::accept);
        }

        /**
         * Runs buildInfo on the admin database in the background; the result holds its answer as one
         * document.
         */
        @Override
        public void getServerBuildInfo(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError) {
            runInBackground("buildInfo", () -> {
                Document info = runCommand(connection, "admin", new BasicDBObject("buildInfo", 1), "(1) {build info}");
                onResult.accept(singleDocumentResult(connection, "admin", info));
            }, onError::accept);
        }

        /**
         * Runs collStats on every collection of the database, in name order, in the background; the
         * result holds one document a collection. The first failure ends the run and is reported.
         */
        @Override
        public void getAllCollectionStats(Connection connection, String database, Function<QueryResult, ?> onResult,
                Function<String, ?> onError) {
            runInBackground("collStats", () -> {
                // The cast gives access to getDatabase and its listCollectionNames, which the DB
                // API used elsewhere in this class does not offer.
                MongoClient client = (MongoClient) connection.getClient();
                List<String> names = new ArrayList<>();
                client.getDatabase(database).listCollectionNames().into(names);
                // Sorted ignoring case, so "apple", "Banana" and "cherry" keep that order instead
                // of capitals coming first.
                names.sort(String.CASE_INSENSITIVE_ORDER);
                DocsContainer docs = new DocsContainer(database);
                // n numbers the documents from 1 in that sorted order, so the second collection,
                // say orders, is named "(2) {orders}".
                int n = 0;
                for (String name : names) {
                    n++;
                    docs.addItem(runCommand(connection, database, new BasicDBObject("collStats", name),
                            "(" + n + ") {" + name + "}"));
                }
                QueryResult result = new QueryResult(docs, "", "", "", 0, 0);
                // The total is the number of collections, one result document each.
                result.setTotalCount(names.size());
                result.setServerDescription(connection.getShortString());
                result.setDatabase(database);
                result.setConnection(connection);
                onResult.apply(result);
            }, onError::apply);
        }

        /**
         * Sends killOp for the operation's opid in the background; callback gets the error
         * message, or "" once the server took the request. An entry without opid (an idle
         * connection) is not sent: callback gets why, and false is returned.
         */
        @Override
        public boolean killOperation(Connection connection, String database, Document op, Consumer<String> callback) {
            // getField returns null for a field that is not there, so it is checked before
            // getValue.
            Object opid = op.getField("opid") == null ? null : op.getField("opid").getValue();
            if (opid == null) {
                callback.accept("The entry " + op.getName() + " has no opid: it is no running operation.");
                return false;
            }
            // The kill runs on a daemon thread, and the callback is called from that thread here,
            // not from the UI thread; only the missing-opid answer above comes on the caller's
            // thread.
            new Daemon3TThread(() -> {
                String error = "";
                try {
                    connection.getClient().getDB("admin").command(new BasicDBObject("killOp", 1).append("op", opid))
                            .throwOnError();
                } catch (RuntimeException e) {
                    Logger.warn(e, "killOp {} failed", opid);
                    // Some driver exceptions carry no message; toString then gives at least the
                    // exception's class.
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                callback.accept(error);
            }, "killOp").start();
            // true only means the request was sent off; its outcome reaches callback later.
            return true;
        }
    }

    @Override
    public void connect() {
        ConnectDialog dialog = new ConnectDialog(appWindow.getShell(), connectionManager);
        if (dialog.open() == Window.OK) {
            // A new progress dialog is made for each connect, and no target server is given, so
            // the connection goes to the configured server or replica set.
            connectTo(dialog.getSelectedConnectionInfo(), new ProgressTrackerDialog(appWindow.getShell()), null);
        }
    }

    @Override
    public void connectTo(UUID connectionId) {
        // The id may belong to an entry deleted since the caller read it, for example from the
        // recent connections list; then the lookup gives null.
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
        // Without a tracker a ProgressTrackerDialog is made here, so cancel and close below work
        // as they do for one passed in.
        IProgressTracker tracker = progressTracker != null ? progressTracker : new ProgressTrackerDialog(shell);
        ProgressTrackerDialog dialog = tracker instanceof ProgressTrackerDialog ? (ProgressTrackerDialog) tracker : null;
        // A dialog that already holds a message set by the caller keeps it; any other tracker
        // always gets the default text.
        if (dialog == null || !dialog.hasMessage()) {
            tracker.setMessage("Connecting", "Connecting to " + connectionInfo.toShortString() + "...");
        }
        AtomicBoolean cancelled = new AtomicBoolean();
        if (dialog != null) {
            // Cancel only sets the flag; the connect attempt cannot be interrupted and runs to its
            // end, and the flag is read when its outcome comes.
            dialog.open(() -> cancelled.set(true));
        }
        Thread thread = new Thread(() -> {
            Connection connection = null;
            String error = null;
            try {
                // With targetServer set the connection goes to that one server instead of what the
                // connection info names.
                connection = connectionManager.openConnection(connectionInfo, targetServer);
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to connect to {}", connectionInfo.toDumpString());
                error = describeConnectError(connectionInfo, targetServer, e);
            }
            // Copied into effectively final locals for the UI-thread lambda below.
            Connection opened = connection;
            String errMsg = error;
            // Once the display is disposed nothing can be posted to it.
            if (display.isDisposed()) {
                return;
            }
            display.asyncExec(() -> {
                if (dialog != null) {
                    dialog.close();
                }
                // A connection that arrives after Cancel, or after the main window was closed, is
                // closed at once instead of entering the tree.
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
        // The target server's host:port when connecting to one member, else the host and port of
        // the connection info, for example "db1:27017".
        String server = targetServer != null ? targetServer.getHostPortString() : info.getHost() + ":" + info.getPort();
        String reason;
        // Timeouts and refused credentials get their own explanation; every kind of failure ends
        // with the driver's message after "Details:".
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
        // The node's label is the saved connection's name, not its host.
        ConnectionNode connectionNode = new ConnectionNode(connection.getConnectionInfo().getName(), connection);
        ServerDescription servers = connection.getServerDescription();
        // A replica set node only for a set reached through the set as a whole; a connection to
        // one member (targetServer set) shows no set.
        if (targetServer == null && servers.getReplicaSetName() != null) {
            ReplicaSetNode setNode = new ReplicaSetNode("Replica Set: " + servers.getReplicaSetName(), connectionNode);
            for (DBServerDescription member : servers.getMembers()) {
                // Each node is given its parent when it is built and is not kept here.
                new ReplicaMemberNode(member.toString(), setNode, member);
            }
        }
        // One node per database name the connection holds at this moment; the collections are
        // filled in later.
        for (String database : connection.getDatabaseNames()) {
            new DatabaseNode(database, connectionNode);
        }
        // The tree input is set again with the whole list before the refresh, then the new node is
        // shown, selected and the welcome page updated.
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
        // The connection's tabs are closed before its node is removed and before the connection
        // itself is closed.
        appWindow.closeTabs(connection);
        // Matched by identity, the very Connection object the node was built with.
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
        // The refresh reports through this callback, which may run on any thread, so the tree
        // update is posted to the UI thread; a null or empty errMsg means success, and null is the
        // callback's required return value.
        connection.refreshDatabaseNames(errMsg -> {
            if (!display.isDisposed()) {
                display.asyncExec(() -> updateConnectionNode(connection, selection, errMsg));
            }
            return null;
        });
    }

    private void updateConnectionNode(Connection connection, Object selection, String errMsg) {
        Shell shell = appWindow.getShell();
        // The connection may have been closed in the meantime; then it has no node and nothing is
        // updated.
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
        // The node rebuilds its database children from the freshly read names before the viewer
        // refreshes it and its subtree.
        connectionNode.updateDatabases();
        TreeViewer viewer = appWindow.getOpenConnectionsTree().getConnTreeViewer();
        viewer.refresh(connectionNode, true);
        String database = null;
        // selection may be a database name or any tree node at or below a database; each case
        // comes down to the name of that database.
        if (selection instanceof String) {
            database = (String) selection;
        } else if (selection instanceof DatabaseNode) {
            database = ((DatabaseNode) selection).getName();
        } else if (selection instanceof CollectionNode) {
            database = ((CollectionNode) selection).getDatabaseName();
        } else if (selection instanceof IndexNode) {
            // An index node's parent is its collection node, which knows the database.
            database = ((IndexNode) selection).getParent().getDatabaseName();
        }
        // The database may have gone with the refresh; then nothing is expanded.
        DatabaseNode databaseNode = database == null ? null : connectionNode.getDatabase(database);
        if (databaseNode != null) {
            viewer.setExpandedState(databaseNode, true);
        }
        // Menus are brought in line with the tree as it is after the refresh.
        appWindow.getOpenConnectionsTree().activateMenus();
    }

    @Override
    public void resetTimezone() {
        DBValueConverter.resetTimezone();
    }

    /**
     * Removes all documents of the collections, keeping their indexes and options.
     */
    @Override
    public void clearCollections(List<CollectionNode> collections) {
        // An empty list returns without asking. The question lists the full names, for example
        // "shop.a, shop.b" for two collections.
        if (collections.isEmpty() || !confirm("Clear " + StringHelpers.pluralise("Collection", collections.size()),
                "Remove all documents from " + names(collections, MongoDatabaseController::fullName)
                        + "?\n\nThe indexes and options are kept.", "Clear")) {
            return;
        }
        // remove with an empty query deletes every document, and unlike drop it keeps the
        // collection with its indexes and options. The collections are cleared one after another,
        // and those cleared before a failure stay cleared.
        inBackground("clearCollections", collections, c -> c.getConnection().getClient().getDB(c.getDatabaseName())
                .getCollection(c.getName()).remove(new BasicDBObject()), MongoDatabaseController::fullName,
                (cleared, errMsg) -> {
                    // collectionCleared runs for every success even when others failed; then the
                    // joined errors follow.
                    cleared.forEach(appWindow::collectionCleared);
                    if (!errMsg.isEmpty()) {
                        appWindow.collectionOperationFailed(errMsg);
                    }
                });
    }

    @Override
    public void dropCollections(List<CollectionNode> collections) {
        // The message speaks of "Its" or "Their" documents depending on how many collections are
        // dropped.
        if (collections.isEmpty() || !confirm("Drop " + StringHelpers.pluralise("Collection", collections.size()),
                "Drop " + names(collections, MongoDatabaseController::fullName)
                        + "?\n\n" + (collections.size() == 1 ? "Its" : "Their") + " documents and indexes are lost.",
                "Drop")) {
            return;
        }
        inBackground("dropCollections", collections, c -> {
            c.getConnection().getClient().getDB(c.getDatabaseName()).getCollection(c.getName()).drop();
            // After each drop the connection reads its collection names again, so what it lists
            // matches the server.
            c.getConnection().refreshCollectionNames(c.getDatabaseName(), null);
        }, MongoDatabaseController::fullName, (dropped, errMsg) -> {
            // collectionsDropped gets only the collections that really were dropped.
            appWindow.collectionsDropped(dropped);
            if (!errMsg.isEmpty()) {
                appWindow.collectionOperationFailed(errMsg);
            }
        });
    }

    @Override
    public void renameCollection(CollectionNode collection) {
        Connection connection = collection.getConnection();
        String database = collection.getDatabaseName();
        String oldName = collection.getName();
        InputDialog dialog = new InputDialog(appWindow.getShell(), "Rename Collection",
                "New name of the collection " + database + "." + oldName + ":", oldName,
                name -> name.equals(oldName) ? "" : collectionNameError(connection, database, name));
        if (dialog.open() != Window.OK) {
            return;
        }
        String newName = dialog.getValue();
        // The node is the single item only so that inBackground reports one result; the rename
        // itself uses the names captured above.
        inBackground("renameCollection", List.of(collection), c -> {
            // Renames within the same database, then has the connection read its collection names
            // again.
            connection.getClient().getDB(database).getCollection(oldName).rename(newName);
            connection.refreshCollectionNames(database, null);
        }, c -> database + "." + oldName, (done, errMsg) -> {
            // The tree learns the new name only when the rename succeeded.
            if (errMsg.isEmpty()) {
                appWindow.collectionRenamed(collection, newName);
            } else {
                appWindow.collectionOperationFailed(errMsg);
            }
        });
    }

    /**
     * The arguments as AppWindow.addCollection passes them, from the Add Collection dialog.
     */
    @Override
    public void addCollection(DatabaseNode database, String collection, boolean capped, int size, int max,
            boolean autoIndexId, boolean usePowerOf2, boolean noPadding, String storageEngine, ValidatorInfo validatorInfo) {
        // A database node's parent is its connection node; false tells createCollection that the
        // database exists already.
        createCollection(database.getParent(), database.getName(), false, collection, capped, size, max, autoIndexId,
                usePowerOf2, noPadding, storageEngine, validatorInfo);
    }

    /**
     * Asks for the bucket's name and creates its files and chunks collections with the indexes
     * GridFS uses.
     */
    @Override
    public void addGridFSBucket(DatabaseNode database) {
        Connection connection = database.getConnection();
        String db = database.getName();
        InputDialog dialog = new InputDialog(appWindow.getShell(), "Add GridFS Bucket",
                "Name of the new GridFS bucket in " + db + ":",
                connection.getCollectionNames(db, true).contains("fs.files") ? "" : "fs", name -> {
                    String error = name.isEmpty() ? "Enter the name of the bucket."
                            : collectionNameError(connection, db, name + ".files");
                    // Both collection names must be free: bucket "images" needs images.files and
                    // images.chunks, and the first error found is shown.
                    return error != null ? error : collectionNameError(connection, db, name + ".chunks");
                });
        if (dialog.open() != Window.OK) {
            return;
        }
        String bucket = dialog.getValue();
        inBackground("addGridFSBucket", List.of(bucket), b -> {
            DB mongoDb = connection.getClient().getDB(db);
            // Creating an index creates its collection, so these two calls make both: the files
            // index on filename and uploadDate, and a unique chunks index on files_id and n, which
            // allows each chunk number once per file.
            mongoDb.getCollection(b + ".files").createIndex(new BasicDBObject("filename", 1).append("uploadDate", 1));
            mongoDb.getCollection(b + ".chunks").createIndex(new BasicDBObject("files_id", 1).append("n", 1),
                    new BasicDBObject("unique", true));
            // The connection reads its collection names again, so the new pair is listed.
            connection.refreshCollectionNames(db, null);
        }, b -> db + "." + b, (done, errMsg) -> {
            if (errMsg.isEmpty()) {
                appWindow.gridFSBucketAdded(database, bucket);
            } else {
                appWindow.collectionOperationFailed(errMsg);
            }
        });
    }

    /**
     * Asks for the name of the new database, then (in the Add Collection dialog) for its first
     * collection, as MongoDB keeps a database only while it holds a collection; creates both and
     * shows them.
     */
    @Override
    public void addDatabase(ConnectionNode connectionNode) {
        Shell shell = appWindow.getShell();
        Connection connection = connectionNode.getConnection();
        InputDialog nameDialog = new InputDialog(shell, "Add Database",
                "Name of the new database (MongoDB creates it with its first collection, which you enter next):", "",
                name -> databaseNameError(connection, name));
        if (nameDialog.open() != Window.OK) {
            return;
        }
        String database = nameDialog.getValue();
        // The dialog gets the new database's name, so the collection is checked against that
        // database.
        AddCollectionDialog dialog = new AddCollectionDialog(shell, connection, database);
        if (dialog.open() != Window.OK) {
            return;
        }
        // true makes createCollection report success as a new database and a failure as a database
        // failure.
        createCollection(connectionNode, database, true, dialog.getCollectionName(), dialog.isCapped(), dialog.getSize(),
                dialog.getMax(), dialog.isAutoIndexId(), dialog.isUsePowerOf2(), dialog.isNoPadding(),
                dialog.getStorageEngine(), dialog.getValidatorInfo());
    }

    @Override
    public void dropDatabases(List<DatabaseNode> selItems) {
        if (selItems.isEmpty() || !confirm("Drop " + StringHelpers.pluralise("Database", selItems.size()), "Drop "
                + names(selItems, DatabaseNode::getName) + "?\n\nAll " + (selItems.size() == 1 ? "its" : "their")
                + " collections and documents are lost.", "Drop")) {
            return;
        }
        // Each database is dropped through the client by name; databases dropped before a failure
        // stay dropped.
        inBackground("dropDatabase", selItems, d -> d.getConnection().getClient().dropDatabase(d.getName()),
                DatabaseNode::getName, (dropped, errMsg) -> {
                    // databasesDropped gets only the databases that really went, before any error
                    // text.
                    appWindow.databasesDropped(dropped);
                    if (!errMsg.isEmpty()) {
                        appWindow.databaseDropFailed(errMsg);
                    }
                });
    }

    /**
     * Asks, then drops the indexes in the background and removes the dropped ones from the tree;
     * the indexes that could not be dropped are named in a message.
     */
    @Override
    public void dropIndices(List<IndexNode> indexNodes) {
        Shell shell = appWindow.getShell();
        Display display = shell.getDisplay();
        // Singular or plural title, used for the question, its confirming button and the error
        // message.
        String title = indexNodes.size() > 1 ? "Drop Indices" : "Drop Index";
        String names = indexNodes.stream().map(n -> n.getParent().getName() + "." + n.getName())
                .collect(Collectors.joining(", "));
        // Only button 0, the confirming button named by the title, goes on; Cancel is the default
        // button.
        if (MessageDialogs.openDialog(shell, title, "Drop " + names + "?", MessageDialog.CONFIRM, title, "Cancel", true) != 0) {
            return;
        }
        new Daemon3TThread(() -> {
            List<IndexNode> dropped = new ArrayList<>();
            StringBuilder errors = new StringBuilder();
            // Each index is dropped on its own; a failure is noted and the remaining indexes are
            // still tried.
            for (IndexNode node : indexNodes) {
                try {
                    @SuppressWarnings("deprecation")
                    DB db = node.getConnection().getClient().getDB(node.getParent().getDatabaseName());
                    db.getCollection(node.getParent().getName()).dropIndex(node.getName());
                    dropped.add(node);
                } catch (RuntimeException e) {
                    Logger.warn(e, "Dropping the index {} failed", node.getName());
                    // Each failure adds a line "name: message" to the text shown at the end.
                    errors.append(node.getName()).append(": ").append(errorMessage(e)).append('\n');
                }
            }
            if (display.isDisposed()) {
                return;
            }
            display.asyncExec(() -> {
                // indicesDropped gets only the indexes really dropped, before any error message.
                appWindow.indicesDropped(dropped);
                if (errors.length() > 0) {
                    MessageDialog.openError(shell, title, "Some indexes could not be dropped:\n\n" + errors);
                }
            });
        }, "dropIndexes").start();
    }

    @Override
    public SearchPane createSearchPane(Composite parent, SearchPane.Owner owner) {
        return new QueryBuilderPane(parent, owner);
    }

    @Override
    public MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell megaShell) {
        return new MegaShellContentAssistProcessor(megaShell);
    }

    @Override
    public SchemaScanner getSchemaScanner() {
        return schemaScanner;
    }

    /**
     * Builds the index in the background with createIndexes, the options as they are; an index
     * without a name gets the server's default name (e.g. "qty_1_item_-1"). With isModify the index
     * originalIndexName is dropped first. callback gets the name, error the server's message, both
     * on the UI thread after the collection's index nodes were refreshed.
     */
    @Override
    public void createIndex(Connection connection, String database, String collection, IndexInfo initialData,
            boolean isModify, String originalIndexName, Function<String, ?> callback, Function<String, ?> error) {
        // The fields become the key document, such as { qty: 1, item: -1 }; the options are merged
        // in beside "key", so a "name" among them sets the index name.
        DBObject key = (DBObject) FieldValues.toDriverValue(initialData.getDocFields());
        BasicDBObject spec = new BasicDBObject("key", key);
        spec.putAll((BSONObject) FieldValues.toDriverValue(initialData.getDocOptions()));
        // A missing or empty name is replaced by the joined field and value pairs; a text index
        // with the value "text" on title gives "title_text".
        if (Strings.isNullOrEmpty(spec.getString("name"))) {
            spec.put("name", key.keySet().stream().map(k -> k + "_" + key.get(k)).collect(Collectors.joining("_")));
        }
        // The name is fixed here, on the calling thread, and it is also what callback receives.
        String name = spec.getString("name");
        Display display = appWindow.getShell().getDisplay();
        new Daemon3TThread(() -> {
            String errMsg = null;
            try {
                // The check runs on the background thread so an empty key reaches error the same
                // way a server failure does, after the refresh.
                if (key.keySet().isEmpty()) {
                    throw new IllegalArgumentException("Add at least one field to the index.");
                }
                @SuppressWarnings("deprecation")
                DB db = connection.getClient().getDB(database);
                // A modify drops the old index first, so the new index can take over its name.
                if (isModify && !Strings.isNullOrEmpty(originalIndexName)) {
                    db.getCollection(collection).dropIndex(originalIndexName);
                }
                // createIndexes takes a list of specs; this one holds key, name and the options
                // side by side.
                db.command(new BasicDBObject("createIndexes", collection).append("indexes", List.of(spec))).throwOnError();
            } catch (RuntimeException e) {
                Logger.warn(e, "Creating the index {} on {}.{} failed", name, database, collection);
                errMsg = errorMessage(e);
            }
            String failure = errMsg;
            if (display.isDisposed()) {
                return;
            }
            display.asyncExec(() -> {
                // The index nodes are refreshed on both outcomes, since a modify may have dropped
                // the old index even when the new build failed.
                refreshIndexNodes(connection, database, collection);
                if (failure == null) {
                    callback.apply(name);
                } else {
                    error.apply(failure);
                }
            });
        }, "createIndex").start();
    }

    /**
     * Reads the definition of the index named indexName in the background and gives it to callback
     * on the UI thread: the key as fields, the rest (without "v" and "ns") as options. A text
     * index's key as the server keeps it ({ _fts: "text", _ftsx: 1 }) becomes its weighted fields,
     * each of type "text". A failure shows its message instead.
     */
    @Override
    public void getIndexInfo(Connection connection, String database, String collection, String indexName,
            Function<IndexInfo, ?> callback) {
        Shell shell = appWindow.getShell();
        Display display = shell.getDisplay();
        new Daemon3TThread(() -> {
            // spec is the listIndexes entry. For a text index over title and body the key is {
            // _fts: "text", _ftsx: 1 } and weights is { title: 1, body: 1 }, which become the
            // fields title and body, each holding "text".
            IndexInfo info = new IndexInfo();
            String errMsg = null;
            try {
                DBObject spec = readIndex(connection, database, collection, indexName);
                DBObject key = (DBObject) spec.get("key");
                Document fields = new Document();
                for (String name : key.keySet()) {
                    // _ftsx is internal and left out; without a weights document, _fts falls
                    // through to the plain branch and is kept as an ordinary field.
                    if (name.equals("_fts") && spec.get("weights") instanceof DBObject) {
                        ((DBObject) spec.get("weights")).keySet().forEach(n -> fields.addField(new Field(n, FieldType.STRING, "text")));
                    } else if (!name.equals("_ftsx")) {
                        fields.addField(MongoConverter.convertToField(name, key.get(name)));
                    }
                }
                info.setDocFields(fields);
                // key, v and ns are taken out, so what remains are the options such as name,
                // unique or weights.
                spec.removeField("key");
                spec.removeField("v");
                spec.removeField("ns");
                info.setDocOptions(MongoConverter.convertToDocument(spec, ""));
            } catch (RuntimeException e) {
                Logger.warn(e, "Reading the index {} of {}.{} failed", indexName, database, collection);
                errMsg = errorMessage(e);
            }
            String failure = errMsg;
            if (display.isDisposed()) {
                return;
            }
            display.asyncExec(() -> {
                // A failure shows its own message, and callback is not called at all.
                if (failure != null) {
                    MessageDialog.openError(shell, "Modify Index", "The index could not be read:\n\n" + failure);
                } else {
                    callback.apply(info);
                }
            });
        }, "getIndexInfo").start();
    }

    @Override
    public void getValidator(Connection connection, String database, String collection, Function<ValidatorInfo, ?> callback) {
        // One ValidatorInfo is filled on the background thread and handed to callback on the UI
        // thread once inBackground is done; a collection without validation leaves its fields
        // unset.
        ValidatorInfo info = new ValidatorInfo();
        inBackground("getValidator", List.of(collection), c -> {
            // collectionOptions throws when the collection is missing, which reaches errorMessage
            // below like any server error.
            DBObject options = collectionOptions(connection, database, c);
            if (options.get("validator") instanceof DBObject) {
                info.validator = MongoConverter.convertToDocument((DBObject) options.get("validator"), "validator");
            }
            if (options.get("validationLevel") != null) {
                info.validationLevel = options.get("validationLevel").toString();
            }
            if (options.get("validationAction") != null) {
                info.validationAction = options.get("validationAction").toString();
            }
        }, c -> database + "." + c, (read, errMsg) -> {
            // errorMessage is null on success and the error text otherwise; callback runs in both
            // cases.
            info.errorMessage = errMsg.isEmpty() ? null : errMsg;
            callback.apply(info);
        });
    }

    /**
     * Sets the validator, level and action with collMod; an empty validator removes the validator.
     */
    @Override
    public void addValidator(Connection connection, String database, String collection, ValidatorInfo validator,
            Function<String, ?> callback) {
        // An empty validator document clears the rules; level and action are sent as given.
        DBObject command = new BasicDBObject("collMod", collection)
                .append("validator", validator.validator == null ? new BasicDBObject() : FieldValues.toDriverValue(validator.validator))
                .append("validationLevel", validator.validationLevel)
                .append("validationAction", validator.validationAction);
        // The command is the single item; callback gets "" on success, else the error text.
        inBackground("collMod", List.of(command), c -> command(connection, database, c), c -> database + "." + collection,
                (done, errMsg) -> callback.apply(errMsg));
    }

    @Override
    public Document validateJson(String json) throws JsonParseException {
        // The JSON text is parsed first, then converted to the program's Document form with an
        // empty name.
        return MongoConverter.convertToDocument(new JsonParserMongoDB().parse(json), "");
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
        return storedJSManagementController;
    }

    @Override
    public MapReduceController getMapReduceController() {
        return mapReduceController;
    }

    /**
     * The id, database and collection a DBRef field points to; the database is null when the
     * reference names none.
     */
    @Override
    public Triple<Object, String, String> getDbRef(Field refField) {
        // The cast requires the field's value to be a driver DBRef; getDatabaseName is null for a
        // reference without a database.
        DBRef ref = (DBRef) refField.getValue();
        return new Triple<>(ref.getId(), ref.getDatabaseName(), ref.getCollectionName());
    }

    @Override
    public boolean retrieveFilesByName(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String fileName, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        return retrieveFiles(connection, selectedDatabase, bucket, callbacks, containing("filename", fileName), skip,
                numToRetrieve, sortField, sortOrder);
    }

    /**
     * The id is an ObjectId's 24 hex digits, optionally as ObjectId("..."), or any other id value
     * in the shell's JSON (a number, a quoted string, ...). No text finds every file.
     */
    @Override
    public boolean retrieveFilesById(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String fileId, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        String text = fileId == null ? "" : fileId.trim();
        DBObject query = new BasicDBObject();
        // Exactly 24 hex digits become an ObjectId; any other text is parsed as the value of _id
        // in the shell's JSON, such as 42, "a.txt" or ObjectId("...").
        if (text.matches("[0-9a-fA-F]{24}")) {
            query.put("_id", new ObjectId(text));
        } else if (!text.isEmpty()) {
            try {
                query = new JsonParserMongoDB().parse("{ \"_id\" : " + text + " }");
            } catch (JsonParseException e) {
                // false tells the view the text is unusable, and no search starts.
                return false;
            }
            // More than the one _id key means the text closed the value and added fields of its
            // own, as in "1, x: 2"; such input is refused.
            if (query.keySet().size() != 1) {
                return false;
            }
        }
        return retrieveFiles(connection, selectedDatabase, bucket, callbacks, query, skip, numToRetrieve, sortField,
                sortOrder);
    }

    /**
     * after (the view's "Uploaded after") finds files uploaded after the date, else before it.
     */
    @Override
    public boolean retrieveFilesByDate(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String date, boolean after, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        // parseGridFsDate returns null for text it cannot read, which is refused like a bad id.
        Date when = parseGridFsDate(date);
        if (when == null) {
            return false;
        }
        // $gt or $lt: a file uploaded exactly at the given instant matches neither.
        DBObject query = new BasicDBObject("uploadDate", new BasicDBObject(after ? "$gt" : "$lt", when));
        return retrieveFiles(connection, selectedDatabase, bucket, callbacks, query, skip, numToRetrieve, sortField,
                sortOrder);
    }

    /**
     * larger (the view's "File size larger") finds files larger than the size in bytes, else
     * smaller ones.
     */
    @Override
    public boolean retrieveFilesBySize(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String range, boolean larger, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        // Accepts a plain byte count or shell forms such as NumberLong(1024), NumberInt("1024") or
        // '1024'; at most 18 digits, so the number always fits in a long.
        Matcher m = Pattern.compile("(?:NumberLong|NumberInt)?\\(?\\s*[\"']?(\\d{1,18})[\"']?\\s*\\)?")
                .matcher(range == null ? "" : range.trim());
        if (!m.matches()) {
            return false;
        }
        // Compared as a long: "2048" with larger gives { length: { $gt: 2048 } }.
        DBObject query = new BasicDBObject("length", new BasicDBObject(larger ? "$gt" : "$lt", Long.parseLong(m.group(1))));
        return retrieveFiles(connection, selectedDatabase, bucket, callbacks, query, skip, numToRetrieve, sortField,
                sortOrder);
    }

    @Override
    public boolean retrieveFilesByType(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String content, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        return retrieveFiles(connection, selectedDatabase, bucket, callbacks, containing("contentType", content), skip,
                numToRetrieve, sortField, sortOrder);
    }

    /**
     * The MD5 is hex digits: all 32 find that checksum, fewer the checksums starting with them.
     */
    @Override
    public boolean retrieveFilesByMD5(Connection connection, String selectedDatabase, String bucket, GridFsViewControllerCallbacks callbacks, String md5, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        // The input is lower-cased before matching, so "AB12" searches for "ab12".
        String hex = md5 == null ? "" : md5.trim().toLowerCase();
        if (!hex.matches("[0-9a-f]{0,32}")) {
            return false;
        }
        DBObject query = hex.isEmpty() ? new BasicDBObject()
                : new BasicDBObject("md5", hex.length() == 32 ? hex : Pattern.compile("^" + hex));
        return retrieveFiles(connection, selectedDatabase, bucket, callbacks, query, skip, numToRetrieve, sortField,
                sortOrder);
    }

    /**
     * Saves each file under its name without any folders into outputDir, after asking once
     * whether to overwrite files that are there already.
     */
    @Override
    public void writeOutFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, List<GridFsFile> files, String outputDir) {
        Shell shell = appWindow.getShell();
        List<File> targets = new ArrayList<>();
        List<String> existing = new ArrayList<>();
        for (GridFsFile file : files) {
            // Every name is checked before anything is written, so one unusable name stops the
            // whole save with a message.
            String name = baseName(file.getName());
            if (name == null) {
                MessageDialog.openInformation(shell, "Save To Disk", "\"" + file.getName() + "\" can't be used as a file name.\n\nPlease rename the file first.");
                return;
            }
            File target = new File(outputDir, name);
            targets.add(target);
            // Existing files are collected so that one question covers all of them.
            if (target.exists()) {
                existing.add(name);
            }
        }
        // Cancel here saves none of the files, not just the existing ones.
        if (!existing.isEmpty() && MessageDialogs.openDialog(shell, "Save To Disk", "These files exist in " + outputDir + " already:\n\n"
                + String.join("\n", existing) + "\n\nOverwrite them?", MessageDialog.QUESTION, "&Overwrite", "&Cancel", false) != 0) {
            return;
        }
        // toSave and targets share their indices, so the i-th file is written to the i-th target.
        List<GridFsFile> toSave = new ArrayList<>(files);
        runGridFsOperation(callbacks, "Save To Disk", cancelled -> {
            GridFS gridFs = new GridFS(connection.getClient().getDB(database), bucket);
            // Progress counts bytes against the sum of the sizes: files of 300 and 700 bytes
            // report 30 after the first.
            Progress progress = new Progress(callbacks, toSave.stream().mapToLong(GridFsFile::getSize).sum(), cancelled);
            // A cancel between files stops before the next one; a file under way stops at its next
            // block through Progress.checkCancelled.
            for (int i = 0; i < toSave.size() && !cancelled.get(); i++) {
                writeGridFsFile(gridFs, toSave.get(i), targets.get(i), progress);
            }
        });
    }

    @Override
    public void removeFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, List<GridFsFile> selectedFiles) {
        Display display = appWindow.getShell().getDisplay();
        List<GridFsFile> toRemove = new ArrayList<>(selectedFiles);
        runGridFsOperation(callbacks, "Remove Files", cancelled -> {
            GridFS gridFs = new GridFS(connection.getClient().getDB(database), bucket);
            // Progress counts files here: removing 4 files reports 25, 50, 75 and 100.
            Progress progress = new Progress(callbacks, toRemove.size(), cancelled);
            for (GridFsFile file : toRemove) {
                if (cancelled.get()) {
                    break;
                }
                // GridFS.remove deletes the matching files documents together with their chunks.
                gridFs.remove(new BasicDBObject("_id", file.getId()));
                // Each removal is shown at once, so after a cancel the view matches what was
                // really removed.
                uiLater(display, () -> callbacks.removeFile(file));
                progress.add(1);
            }
            uiLater(display, () -> callbacks.updateView());
        });
    }

    /**
     * withPath stores each file under its absolute path, else under its name alone; replace
     * removes the bucket's other files of that name once the new one is stored.
     */
    @Override
    public void addFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, List<File> selectedFiles, boolean withPath, boolean replace) {
        Display display = appWindow.getShell().getDisplay();
        List<File> toAdd = new ArrayList<>(selectedFiles);
        runGridFsOperation(callbacks, "Add Files", cancelled -> {
            GridFS gridFs = new GridFS(connection.getClient().getDB(database), bucket);
            // Progress counts the bytes read from disk against the files' total size on disk.
            Progress progress = new Progress(callbacks, toAdd.stream().mapToLong(File::length).sum(), cancelled);
            GridFsFile last = null;
            for (File file : toAdd) {
                if (cancelled.get()) {
                    break;
                }
                // The stored name is either the full local path or the bare file name.
                String name = withPath ? file.getAbsolutePath() : file.getName();
                GridFSInputFile stored;
                // The bytes read from disk drive the progress; a cancel makes the next read throw,
                // which ends the whole operation without an error message.
                try (InputStream in = new ProgressInputStream(new FileInputStream(file), progress)) {
                    stored = gridFs.createFile(in, name);
                    // contentTypeOf may give null, which is stored as the content type as it is.
                    stored.setContentType(contentTypeOf(file));
                    try {
                        stored.save();
                    } catch (MongoException e) {
                        // A failed save may have written some chunks already; they are removed by
                        // files_id before the failure is passed on.
                        gridFs.getDB().getCollection(bucket + ".chunks").remove(new BasicDBObject("files_id", stored.getId()));
                        throw e;
                    }
                }
                if (replace) {
                    // With replace, older files of the same name are removed only after the new
                    // one is saved, sparing the new one by its _id.
                    gridFs.remove(new BasicDBObject("filename", name).append("_id", new BasicDBObject("$ne", stored.getId())));
                }
                // Read back from the files collection, so the view gets the length, upload date
                // and md5 as the server stored them.
                GridFsFile added = toGridFsFile(gridFs.getDB().getCollection(bucket + ".files").findOne(stored.getId()));
                // addFile gets replace too, so the view can drop its own rows for the replaced
                // files.
                uiLater(display, () -> callbacks.addFile(added, replace));
                last = added;
            }
            GridFsFile select = last;
            // updateView gets the last file added, or null when none was.
            uiLater(display, () -> callbacks.updateView(select));
        });
    }

    /**
     * Writes the file into a new temporary folder and opens it with the system's viewer for its
     * type; without one, tells where the file is.
     */
    @Override
    public void openFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile) {
        Display display = appWindow.getShell().getDisplay();
        runGridFsOperation(callbacks, "View File", cancelled -> {
            GridFS gridFs = new GridFS(connection.getClient().getDB(database), bucket);
            // A new temp folder for each view keeps it from clashing with an earlier file of the
            // same name.
            File dir = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), "gridfs").toFile();
            dir.deleteOnExit();
            String name = baseName(selectedFile.getName());
            // A name that baseName refuses falls back to the id with non-word characters replaced
            // by underscores.
            File target = new File(dir, name != null ? name : String.valueOf(selectedFile.getId()).replaceAll("\\W", "_"));
            // deleteOnExit deletes in the reverse order of registration, so the file, registered
            // after its folder, is deleted first and the folder is empty by then.
            target.deleteOnExit();
            writeGridFsFile(gridFs, selectedFile, target, new Progress(callbacks, selectedFile.getSize(), cancelled));
            uiLater(display, () -> {
                // Program.launch returns false when the system has no program for the file; a
                // cancelled write launches nothing.
                if (!cancelled.get() && !Program.launch(target.getAbsolutePath())) {
                    MessageDialog.openInformation(appWindow.getShell(), "View File",
                            "There is no viewer for this type of file.\n\nThe file was saved to " + target.getAbsolutePath());
                }
            });
        });
    }

    @Override
    public void renameFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String name) {
        // Null, empty or unchanged names update nothing, but the view still leaves its busy state
        // through operationDone.
        if (name == null || name.isEmpty() || name.equals(selectedFile.getName())) {
            if (name != null && name.isEmpty()) {
                MessageDialog.openInformation(appWindow.getShell(), "Rename File", "A file name can't be empty.");
            }
            uiLater(appWindow.getShell().getDisplay(), callbacks::operationDone);
            return;
        }
        updateGridFsFile(connection, database, bucket, callbacks, selectedFile, "Rename File",
                new BasicDBObject("$set", new BasicDBObject("filename", name)));
    }

    /**
     * An empty content type removes it from the file.
     */
    @Override
    public void changeContentType(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String contentType) {
        // $unset removes the field; its value "" is ignored by the server.
        DBObject update = contentType == null || contentType.isEmpty()
                ? new BasicDBObject("$unset", new BasicDBObject("contentType", ""))
                : new BasicDBObject("$set", new BasicDBObject("contentType", contentType));
        updateGridFsFile(connection, database, bucket, callbacks, selectedFile, "Change Content Type", update);
    }

    @Override
    public void cancelGridFSOperation(GridFsViewControllerCallbacks callbacks) {
        // Only a view with an operation running has a flag; otherwise nothing happens.
        AtomicBoolean cancelled = gridFsOperations.get(callbacks);
        if (cancelled != null) {
            cancelled.set(true);
        }
    }

    /**
     * Sets the file's metadata to the document in metaDataJson, or removes it when that is null.
     * Text that is not a JSON document is refused with a message, and false is returned.
     */
    @Override
    public boolean updateMetaData(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String metaDataJson) {
        DBObject update;
        // A null text removes the metadata field outright, which is different from an empty
        // document.
        if (metaDataJson == null) {
            update = new BasicDBObject("$unset", new BasicDBObject("metadata", ""));
        } else {
            DBObject metadata;
            try {
                metadata = new JsonParserMongoDB().parse(metaDataJson);
            } catch (JsonParseException e) {
                MessageDialog.openError(appWindow.getShell(), "Edit Meta Data", "The meta data is not valid JSON:\n\n"
                        + e.getMessage() + " at line " + e.getErrRow() + ", col " + e.getErrCol());
                return false;
            }
            // A JSON array parses to a list type, which is refused because metadata must be a
            // document.
            if (metadata instanceof List) {
                MessageDialog.openError(appWindow.getShell(), "Edit Meta Data", "The meta data must be a document, not an array.");
                return false;
            }
            // $set replaces the whole metadata field; other fields of the file document stay as
            // they are.
            update = new BasicDBObject("$set", new BasicDBObject("metadata", metadata));
        }
        updateGridFsFile(connection, database, bucket, callbacks, selectedFile, "Edit Meta Data", update);
        return true;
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
        return docsViewController;
    }

    /**
     * Drops the task's result when it comes (the server's work is not stopped).
     */
    @Override
    public void cancelTask(int taskId) {
        // Removing the id makes checkRunning throw at the task's next batch and keeps its result
        // from being shown; copyCollection and refreshCurrentOps check the same set.
        runningTasks.remove(taskId);
    }

    @Override
    public CellEditorProvider getCellEditorProvider() {
        return cellEditorProvider;
    }

    /**
     * Orders table columns by name, ignoring case, with the id field first.
     */
    @Override
    public Comparator<String> createColComparator() {
        // Ties that differ only in case are broken case-sensitively, so the order is total: "_id",
        // "Age", "name", "Name" sort as _id, Age, Name, name.
        return (a, b) -> {
            boolean aIsId = "_id".equals(a);
            boolean bIsId = "_id".equals(b);
            if (aIsId || bIsId) {
                return aIsId == bIsId ? 0 : (aIsId ? -1 : 1);
            }
            int byName = String.CASE_INSENSITIVE_ORDER.compare(a, b);
            return byName != 0 ? byName : a.compareTo(b);
        };
    }

    @Override
    public DBValueConverter createDBValueConverter() {
        return new MongoConverter();
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /** Creates the editors of values. */
    private final CellEditorProvider cellEditorProvider = new CellEditorProvider();

    /** The document jobs: export, import, copy, current operations, index properties and explain. */
    private final DocsViewController docsViewController = new MongoDocsViewController();

    /**
     * Runs the document jobs of the views. Exports and imports go through startTask, while
     * copyCollection, refreshCurrentOps and refreshIndexProperties start their own daemon threads.
     * Every task id comes from lastTaskId and stays in runningTasks while its result is awaited.
     */
    private class MongoDocsViewController implements DocsViewController {

        /**
         * Writes the documents of the query (whole collection for empty texts) to the file. CSV
         * without fields writes every top-level field met. A null op gets an operation of its own.
         */
        @Override
        public int exportDocumentsToFile(Connection connection, String database, String collection, BackgroundOperation op,
                String filePath, ExportFormat format, Object formatOptions, String query, String projection,
                String sort, int skip, int limit) throws JsonParseException {
            // Parsed on the calling thread, so bad JSON is thrown to the caller before any task
            // starts.
            DBObject[] find = parseFind(query, projection, sort);
            DBCollection source = connection.getClient().getDB(database).getCollection(collection);
            return startTask("Export Documents", op, database + "." + collection + " \u2192 " + filePath, (taskId, o) -> {
                // For CSV without fields this reads the matching documents once more, only to
                // collect their field names.
                Object options = csvFields(format, formatOptions, source, find, skip, limit);
                try (DocumentText.DocWriter writer = new DocumentText.DocWriter(
                        Files.newBufferedWriter(Paths.get(filePath), StandardCharsets.UTF_8), format, options);
                        DBCursor cursor = find(source, find, skip, limit)) {
                    // DBCursor.size() counts with skip and limit applied, which gives the total
                    // for progress.
                    int total = cursor.size();
                    int done = 0;
                    for (DBObject doc : cursor) {
                        writer.write(doc);
                        // Every 500 documents the task checks for a cancel and reports progress,
                        // such as 1500 of 4000 after the third batch.
                        if (++done % BATCH == 0) {
                            checkRunning(taskId);
                            o.updateProgress(done, total);
                        }
                    }
                }
            });
        }

        /**
         * Inserts the documents of the query (of the whole collection if wholeCollection) into the
         * target collection; a target connection other than the source is closed at the end.
         */
        @Override
        public int exportDocumentsToCollection(Connection connection, String database, String collection,
                BackgroundOperation op, String query, String projection, String sort, int skip, int limit,
                Connection targetConnection, String targetDatabase, String targetCollection, boolean wholeCollection,
                DocumentInsertionMode insertionMode, ConnectionManager connectionManager, boolean copyIndexes)
                throws JsonParseException {
            // Three nulls mean no query, projection or sort; with wholeCollection skip and limit
            // are 0, which the driver takes as no skip and no limit.
            DBObject[] find = wholeCollection ? new DBObject[3] : parseFind(query, projection, sort);
            DBCollection source = connection.getClient().getDB(database).getCollection(collection);
            return startTask("Export Documents", op, database + "." + collection + " \u2192 " + targetDatabase + "."
                    + targetCollection, (taskId, o) -> {
                try (DBCursor cursor = find(source, find, wholeCollection ? 0 : skip, wholeCollection ? 0 : limit)) {
                    DBCollection target = targetConnection.getClient().getDB(targetDatabase).getCollection(targetCollection);
                    insertAll(taskId, o, target, cursor, cursor.size(), insertionMode);
                    if (copyIndexes) {
                        for (DBObject index : source.getIndexInfo()) {
                            // Every collection has its _id index already, so that one is skipped.
                            if (!"_id_".equals(index.get("name"))) {
                                BasicDBObject indexOptions = new BasicDBObject(index.toMap());
                                // key, v and ns describe the index rather than options to create
                                // it with; name, unique and the rest are passed on.
                                indexOptions.keySet().removeAll(List.of("key", "v", "ns"));
                                target.createIndex((DBObject) index.get("key"), indexOptions);
                            }
                        }
                    }
                } finally {
                    // Compared by identity: only a separate target connection, opened for this
                    // export, is closed.
                    if (targetConnection != connection) {
                        connectionManager.closeConnection(targetConnection);
                    }
                }
            });
        }

        /**
         * Puts the documents of the query on the clipboard as text of the format.
         */
        @Override
        public int exportDocumentsToClipboard(Connection connection, String database, String collection,
                BackgroundOperation op, ExportFormat format, Object formatOptions, String query, String projection,
                String sort, int skip, int limit, Shell shell) throws JsonParseException {
            DBObject[] find = parseFind(query, projection, sort);
            DBCollection source = connection.getClient().getDB(database).getCollection(collection);
            return startTask("Export Documents", op, database + "." + collection + " \u2192 clipboard", (taskId, o) -> {
                StringWriter text = new StringWriter();
                try (DocumentText.DocWriter writer = new DocumentText.DocWriter(text, format,
                        csvFields(format, formatOptions, source, find, skip, limit));
                        DBCursor cursor = find(source, find, skip, limit)) {
                    for (DBObject doc : cursor) {
                        writer.write(doc);
                    }
                }
                // A task cancelled while reading leaves the clipboard alone.
                checkRunning(taskId);
                // The clipboard is used on the UI thread; syncExec waits there, so the task ends
                // only once the text is set.
                shell.getDisplay().syncExec(() -> {
                    Clipboard clipboard = new Clipboard(shell.getDisplay());
                    try {
                        clipboard.setContents(new Object[] {text.toString()}, new Transfer[] {TextTransfer.getInstance()});
                    } finally {
                        clipboard.dispose();
                    }
                });
            });
        }

        /**
         * Inserts the documents of a JSON file: one JSON array, or documents one after another.
         */
        @Override
        public int importDocumentsFromJsonFile(Connection connection, String database, String collection,
                BackgroundOperation op, String filePath, DocumentInsertionMode insertionMode) {
            // The whole file is read and parsed before the first insert, so a parse failure writes
            // nothing.
            return startTask("Import Documents", op, filePath + " \u2192 " + database + "." + collection, (taskId, o) ->
                    insertAll(taskId, o, connection, database, collection,
                            DocumentText.parseJson(Files.readString(Paths.get(filePath))), insertionMode));
        }

        /**
         * Inserts the documents of a CSV file; a malformed line fails the import before anything is
         * written, naming the line.
         */
        @Override
        public int importDocumentsFromCSVFile(String filePath, CsvOptions csvOptions, Connection connection, String database,
                String collection, BackgroundOperation op, DocumentInsertionMode insertionMode) {
            return startTask("Import Documents", op, filePath + " \u2192 " + database + "." + collection, (taskId, o) ->
                    insertAll(taskId, o, connection, database, collection,
                            DocumentText.parseCsv(Files.readString(Paths.get(filePath)), csvOptions), insertionMode));
        }

        /**
         * Inserts the documents of the text: CSV with a header line, or JSON.
         */
        @Override
        public int importDocumentsFromClipboard(Connection connection, String database, String collection, String text,
                BackgroundOperation op, ExportFormat format, DocumentInsertionMode insertionMode) {
            return startTask("Import Documents", op, "clipboard \u2192 " + database + "." + collection, (taskId, o) ->
                    insertAll(taskId, o, connection, database, collection, format == ExportFormat.CSV
                            ? DocumentText.parseCsv(text, new CsvOptions()) : DocumentText.parseJson(text), insertionMode));
        }

        /**
         * Inserts every document of the source collection; a source connection other than the
         * target is closed at the end.
         */
        @Override
        public int importDocumentsFromCollection(Connection connection, String database, String collection,
                BackgroundOperation op, Connection sourceConnection, String sourceDatabase, String sourceCollection,
                DocumentInsertionMode insertionMode, ConnectionManager connectionManager) {
            return startTask("Import Documents", op, sourceDatabase + "." + sourceCollection + " \u2192 " + database + "."
                    + collection, (taskId, o) -> {
                try (DBCursor cursor = sourceConnection.getClient().getDB(sourceDatabase).getCollection(sourceCollection).find()) {
                    // The source cursor gives its own size as the total for progress.
                    insertAll(taskId, o, connection.getClient().getDB(database).getCollection(collection), cursor,
                            cursor.size(), insertionMode);
                } finally {
                    if (sourceConnection != connection) {
                        connectionManager.closeConnection(sourceConnection);
                    }
                }
            });
        }

        @Override
        public int validateJsonFile(String filePath, BackgroundOperation op) {
            // Only parses the file; the documents are dropped, and a parse failure becomes the
            // task's error message.
            return startTask("Validate JSON", op, filePath, (taskId, o) -> DocumentText.parseJson(Files.readString(Paths.get(filePath))));
        }

        /**
         * Copies the documents in the background, in batches, reporting progress to op; creates a
         * missing target with the source's options first, empties it first with truncateTarget,
         * and copies the indexes last with copyIndexes. Cancelling stops after the current batch.
         * A failure is shown in a message, and op ends as cancelled.
         */
        @Override
        public int copyCollection(Connection sourceConnection, String sourceDatabase, String sourceCollection,
                BackgroundOperation op, Connection targetConnection, String targetDatabase, String targetCollection,
                DocumentInsertionMode insertionMode, boolean truncateTarget, ConnectionManager connectionManager,
                boolean copyIndexes) {
            // This job runs on its own thread rather than through startTask, but its id is
            // registered the same way, so cancelTask works on it.
            int taskId = lastTaskId.incrementAndGet();
            runningTasks.add(taskId);
            Display display = appWindow.getShell().getDisplay();
            String what = sourceDatabase + "." + sourceCollection + " to " + targetDatabase + "." + targetCollection;
            new Daemon3TThread(() -> {
                try {
                    DBCollection source = sourceConnection.getClient().getDB(sourceDatabase).getCollection(sourceCollection);
                    DB targetDb = targetConnection.getClient().getDB(targetDatabase);
                    DBCollection target = targetDb.getCollection(targetCollection);
                    // A missing target is created with the source's listCollections options, such
                    // as capped and size, so the copy keeps them; truncateTarget applies only to a
                    // target that exists.
                    if (!targetDb.collectionExists(targetCollection)) {
                        BasicDBObject create = new BasicDBObject("create", targetCollection);
                        create.putAll(collectionOptions(sourceConnection, sourceDatabase, sourceCollection));
                        command(targetConnection, targetDatabase, create);
                    } else if (truncateTarget) {
                        target.remove(new BasicDBObject());
                    }
                    // getCount is read before copying, so documents added meanwhile can push
                    // copied past it; Math.max then keeps the total at least as large as the count
                    // done.
                    int total = (int) source.getCount();
                    int copied = 0;
                    List<DBObject> batch = new ArrayList<>();
                    try (DBCursor cursor = source.find()) {
                        // Checked before each document: after a cancel the batch collected so far
                        // is dropped, not written.
                        while (cursor.hasNext() && runningTasks.contains(taskId)) {
                            batch.add(cursor.next());
                            // A batch is written at 1000 documents or at the cursor's end, so 2500
                            // documents go as 1000, 1000 and 500.
                            if (batch.size() == 1000 || !cursor.hasNext()) {
                                DocumentText.insert(target, batch, insertionMode);
                                copied += batch.size();
                                batch.clear();
                                op.updateProgress(copied, Math.max(total, copied));
                            }
                        }
                    }
                    if (copyIndexes && runningTasks.contains(taskId)) {
                        for (DBObject index : source.getIndexInfo()) {
                            if (!"_id_".equals(index.get("name"))) {
                                BasicDBObject options = new BasicDBObject(index.toMap());
                                options.keySet().removeAll(List.of("key", "v", "ns"));
                                target.createIndex((DBObject) index.get("key"), options);
                            }
                        }
                    }
                    // remove gives false when the task was cancelled meanwhile, so a cancelled
                    // copy does not report done.
                    if (runningTasks.remove(taskId)) {
                        op.operationDone();
                    }
                } catch (RuntimeException e) {
                    Logger.warn(e, "Copying {} failed", what);
                    // After a cancel a failure is only logged; otherwise the operation is
                    // cancelled and the error shown.
                    if (runningTasks.remove(taskId) && !display.isDisposed()) {
                        display.asyncExec(() -> {
                            appWindow.backgroundOperationController.cancelBackgroundOperation(op);
                            if (!appWindow.getShell().isDisposed()) {
                                MessageDialog.openError(appWindow.getShell(), "Copy Collection Failed",
                                        "Failed to copy " + what + ":\n\n" + errorText(e));
                            }
                        });
                    }
                }
            }, "copyCollection").start();
            return taskId;
        }

        /**
         * Runs currentOp with the query's filter on the admin database in the background and shows
         * the operations from pageStartIndex on in viewer, each identified by its opid; then runs
         * selectionCode. A failure shows the server's answer in the viewer, with showWarnings in a
         * message too. A cancelled task shows nothing.
         */
        @Override
        public int refreshCurrentOps(Connection connection, String database, AbstractCollectionViewer viewer,
                int pageStartIndex, boolean showWarnings, CurrentOptQuery query, Runnable selectionCode) {
            int taskId = lastTaskId.incrementAndGet();
            runningTasks.add(taskId);
            Display display = viewer.getDisplay();
            // The command and the server text are taken on the calling thread, before the work
            // starts.
            DBObject command = query.toCommand();
            String serverDescription = connection.getShortString();
            new Daemon3TThread(() -> {
                DocsContainer ops = new DocsContainer("Current Operations");
                String error = null;
                int start = 0;
                long started = System.nanoTime();
                try {
                    CommandResult reply = connection.getClient().getDB("admin").command(command);
                    reply.throwOnError();
                    List<?> inprog = (List<?>) reply.get("inprog");
                    // A page start past the list, such as 50 when 20 operations come back, starts
                    // again from the first.
                    start = pageStartIndex < inprog.size() ? pageStartIndex : 0;
                    for (int i = start; i < inprog.size(); i++) {
                        DBObject op = (DBObject) inprog.get(i);
                        // Entries without an opid are named by their desc field instead; numbering
                        // is 1-based over the whole list, not the page.
                        Object id = op.containsField("opid") ? op.get("opid") : op.get("desc");
                        Document document = MongoConverter.convertToDocument(op, "(" + (i + 1) + ") " + id);
                        // Marks opid as the document's id field; killOperation reads that field
                        // back.
                        document.setIdFieldName("opid");
                        ops.addItem(document);
                    }
                } catch (RuntimeException e) {
                    Logger.warn(e, "currentOp failed on {}", serverDescription);
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                    // A failure is shown as one document with ok 0 and errmsg, so the viewer still
                    // gets a result.
                    ops.addItem(MongoConverter.convertToDocument(new BasicDBObject("ok", 0).append("errmsg", error),
                            "currentOp failed"));
                }
                QueryResult result = new QueryResult(ops, command.toString(), "", "", 0, 0);
                result.setDuration(java.time.Duration.ofNanos(System.nanoTime() - started));
                result.setTaskId(taskId);
                result.setConnection(connection);
                result.setServerDescription(serverDescription);
                result.setPageStart(start);
                // The total counts the operations before the page too: page start 20 with 15 shown
                // gives 35.
                result.setTotalCount(start + ops.getItems().size());
                String errMsg = error;
                if (display.isDisposed()) {
                    return;
                }
                display.asyncExec(() -> {
                    // remove both ends the task and tells whether it was cancelled; a cancelled
                    // refresh shows nothing.
                    if (!runningTasks.remove(taskId) || viewer.isDisposed()) {
                        return;
                    }
                    if (errMsg != null && showWarnings) {
                        MessageDialog.openError(viewer.getShell(), "Current Operations",
                                "The current operations could not be read:\n\n" + errMsg);
                    }
                    viewer.showResult(result, true);
                    selectionCode.run();
                });
            }, "currentOp").start();
            return taskId;
        }

        /**
         * Reads the index's entry of listIndexes in the background and shows it in viewer as one
         * document; a failure shows the error there.
         */
        @Override
        public void refreshIndexProperties(Connection connection, String database, String collection, String indexName,
                AbstractCollectionViewer viewer) {
            Display display = viewer.getDisplay();
            new Daemon3TThread(() -> {
                DBObject properties;
                try {
                    properties = readIndex(connection, database, collection, indexName);
                } catch (RuntimeException e) {
                    Logger.warn(e, "Reading the properties of the index {} failed", indexName);
                    // The error replaces the properties as one document with ok 0 and errmsg,
                    // shown in the viewer like a result.
                    properties = new BasicDBObject("ok", 0).append("errmsg", errorMessage(e));
                }
                QueryResult result = new QueryResult(MongoConverter.convertToDocument(properties, "(1) {" + indexName + "}"));
                result.setServerDescription(connection.getShortString());
                result.setDatabase(database);
                result.setCollection(collection);
                result.setConnection(connection);
                if (!display.isDisposed()) {
                    display.asyncExec(() -> viewer.showResult(result, false));
                }
            }, "indexProperties").start();
        }

        @Override
        public int exportResultInBackground(String detail, Callable<Integer> export) {
            // export is the task's whole work; its Integer result is not used.
            return startTask("Export Documents", null, detail, (taskId, op) -> export.call());
        }

        @Override
        public void showExplainResult(QueryResult result) {
            appWindow.showExplainResult(result);
        }
    }

    private final StoredJSManagementController storedJSManagementController = new StoredJSManagementController();

    /** The ids of the background tasks whose results are still awaited; cancelTask drops an id. */
    private final Set<Integer> runningTasks = ConcurrentHashMap.newKeySet();

    /**
     * Each task gets the next id from here, starting at 1.
     */
    private final AtomicInteger lastTaskId = new AtomicInteger();

    private final MapReduceController mapReduceController = new MapReduceController();

    /** The cancel flag of the running GridFS operation of each view. */
    private final Map<GridFsViewControllerCallbacks, AtomicBoolean> gridFsOperations = new ConcurrentHashMap<>();

    /** The work of one GridFS operation; it stops early once cancelled is set. */
    private interface GridFsWork {
        void run(AtomicBoolean cancelled) throws Exception;
    }

    /**
     * Runs the work on a daemon thread, then ends the view's busy state; a failure that is not a
     * cancel is shown in a message.
     */
    private void runGridFsOperation(GridFsViewControllerCallbacks callbacks, String title, GridFsWork work) {
        Display display = appWindow.getShell().getDisplay();
        AtomicBoolean cancelled = new AtomicBoolean();
        // A new operation of the same view replaces its flag; the two-argument remove below then
        // leaves the newer flag in place.
        gridFsOperations.put(callbacks, cancelled);
        new Daemon3TThread(() -> {
            String error = null;
            try {
                work.run(cancelled);
            } catch (Exception e) {
                // A cancelled operation ends silently whatever it threw, since the cancel itself
                // makes reads and writes throw.
                if (!cancelled.get()) {
                    Logger.warn(e, "GridFS operation failed: {}", title);
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
            }
            gridFsOperations.remove(callbacks, cancelled);
            String errMsg = error;
            uiLater(display, () -> {
                // operationDone runs on success and failure alike, so the view always leaves its
                // busy state.
                callbacks.operationDone();
                if (errMsg != null && !appWindow.getShell().isDisposed()) {
                    MessageDialog.openError(appWindow.getShell(), title, title + " failed.\n\n" + errMsg);
                }
            });
        }, "GridFS " + title).start();
    }

    private static void uiLater(Display display, Runnable runnable) {
        // Once the display is disposed the runnable is dropped.
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    /**
     * Finds one page of the bucket's files: skip -1 asks for the last page.
     */
    private boolean retrieveFiles(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
            DBObject query, int skip, int numToRetrieve, GridFsField sortField, int sortOrder) {
        Display display = appWindow.getShell().getDisplay();
        runGridFsOperation(callbacks, "Find Files", cancelled -> {
            DBCollection filesCollection = connection.getClient().getDB(database).getCollection(bucket + ".files");
            GridFsResult result = new GridFsResult();
            result.files = new ArrayList<>();
            result.limit = Math.max(numToRetrieve, 0);
            result.from = skip;
            // skip -1 starts at the last full multiple of limit below the count: 45 files at 20 a
            // page start at 40, 40 files at 20; no limit or no match starts at 0.
            if (skip < 0) {
                long count = filesCollection.count(query);
                result.from = result.limit == 0 || count == 0 ? 0 : (int) ((count - 1) / result.limit * result.limit);
            }
            // The sort is set before the first hasNext, while the cursor can still be changed; a
            // limit of 0 means no limit.
            try (DBCursor cursor = filesCollection.find(query).skip(result.from).limit(result.limit)) {
                if (sortField != null) {
                    cursor.sort(new BasicDBObject(gridFsKey(sortField), sortOrder < 0 ? -1 : 1));
                }
                // A cancel stops reading at the next document and keeps the partial page from
                // being shown.
                while (!cancelled.get() && cursor.hasNext()) {
                    result.files.add(toGridFsFile(cursor.next()));
                }
            }
            if (!cancelled.get()) {
                uiLater(display, () -> callbacks.showResult(result));
            }
        });
        return true;
    }

    private static String gridFsKey(GridFsField field) {
        switch (field) {
            case ID: return "_id";
            case NAME: return "filename";
            case SIZE: return "length";
            case TYPE: return "contentType";
            case UPLOAD_DATE: return "uploadDate";
            // Every other field sorts by md5.
            default: return "md5";
        }
    }

    /** Matches the key's values that hold the text, ignoring case; no text matches everything. */
    private static DBObject containing(String key, String text) {
        if (text == null || text.isEmpty()) {
            return new BasicDBObject();
        }
        // The text is escaped so it matches literally: "a.b" finds "xa.bz" but not "axb".
        return new BasicDBObject(key, Pattern.compile(text.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0"), Pattern.CASE_INSENSITIVE));
    }

    /**
     * A date as the views show it (ISO 8601 with offset), optionally in ISODate("..."); without
     * an offset, or as a day alone, in the zone dates are shown in. Null if it is none.
     */
    private static Date parseGridFsDate(String text) {
        String t = text == null ? "" : text.trim();
        // Strips ISODate("...") or new Date('...') down to the date text inside.
        Matcher m = Pattern.compile("(?:ISODate|new Date)\\(\\s*[\"'](.*)[\"']\\s*\\)").matcher(t);
        if (m.matches()) {
            t = m.group(1).trim();
        }
        // Times without an offset are read in the zone the views show dates in: the system zone or
        // UTC.
        ZoneId zone = AppProperties.INSTANCE.isDisplayDatesInLocalTimezone() ? ZoneId.systemDefault() : ZoneOffset.UTC;
        try {
            // A space between the day and the time is accepted in place of T. The forms are tried
            // in turn: a date-time with offset, then one without it, then a day alone, which
            // starts at midnight.
            return Date.from(OffsetDateTime.parse(t.replaceFirst(" ", "T")).toInstant());
        } catch (DateTimeParseException e) {
            // next form
        }
        try {
            return Date.from(LocalDateTime.parse(t.replaceFirst(" ", "T")).atZone(zone).toInstant());
        } catch (DateTimeParseException e) {
            // next form
        }
        try {
            return Date.from(LocalDate.parse(t).atStartOfDay(zone).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** A document of the bucket's files collection as the view shows it. */
    private static GridFsFile toGridFsFile(DBObject doc) {
        Object metadata = doc.get("metadata");
        Document metaData = null;
        String metadataError = null;
        // An array or any other value that is not a document becomes an error text instead of
        // metadata.
        if (metadata instanceof List || (metadata != null && !(metadata instanceof BSONObject))) {
            metadataError = "Illegal meta data: " + MongoConverter.typeOf(metadata) + " instead of a document";
        } else if (metadata != null) {
            metaData = MongoConverter.convertToDocument((BSONObject) metadata, "metadata");
        }
        Object name = doc.get("filename");
        Object length = doc.get("length");
        Object type = doc.get("contentType");
        Object uploadDate = doc.get("uploadDate");
        Object md5 = doc.get("md5");
        // Missing or odd-typed fields become null, or 0 for the length, rather than failing the
        // page.
        return new GridFsFile(doc.get("_id"), name == null ? null : name.toString(),
                length instanceof Number ? ((Number) length).longValue() : 0, type == null ? null : type.toString(),
                uploadDate instanceof Date ? (Date) uploadDate : null, md5 == null ? null : md5.toString(), metaData,
                metadataError);
    }

    /** The last part of a file name stored with its path; null if that is no usable file name. */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        // Cuts after the last / or \, whichever comes later, so "x/y\a.txt" gives "a.txt"; a name
        // ending in a separator gives "" and is refused.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return base.isEmpty() || base.equals(".") || base.equals("..") ? null : base;
    }

    private static String contentTypeOf(File file) {
        try {
            // The system's probe is tried first, then a guess from the file name; both may give
            // null.
            String type = Files.probeContentType(file.toPath());
            if (type != null) {
                return type;
            }
        } catch (IOException e) {
            // guessed from the name below
        }
        return URLConnection.guessContentTypeFromName(file.getName());
    }

    /** Writes the stored file's bytes to target; a cancelled write leaves no file behind. */
    private static void writeGridFsFile(GridFS gridFs, GridFsFile file, File target, Progress progress) throws IOException {
        GridFSDBFile stored = gridFs.findOne(new BasicDBObject("_id", file.getId()));
        // The file may have been removed since the view listed it.
        if (stored == null) {
            throw new IOException("The file " + file.getName() + " is no longer in the bucket.");
        }
        try (InputStream in = stored.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            // 64 KiB blocks; a cancel is checked before each block is written.
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                progress.checkCancelled();
                out.write(buffer, 0, n);
                progress.add(n);
            }
        } catch (IOException e) {
            // On any I/O failure the partial file is deleted, a cancel included, since
            // checkCancelled throws IOException.
            target.delete();
            throw e;
        }
    }

    /** Reports the share of the work done to the view; throws once the operation is cancelled. */
    private static final class Progress {
        private final GridFsViewControllerCallbacks callbacks;
        private final long total;
        private final AtomicBoolean cancelled;
        private long done;

        Progress(GridFsViewControllerCallbacks callbacks, long total, AtomicBoolean cancelled) {
            this.callbacks = callbacks;
            this.total = total;
            this.cancelled = cancelled;
        }

        void add(long amount) {
            done += amount;
            if (total > 0) {
                // A percentage capped at 100: 150 of 600 bytes reports 25; a total of 0 reports
                // nothing.
                callbacks.updateProgress((int) Math.min(100, done * 100 / total));
            }
        }

        void checkCancelled() throws IOException {
            if (cancelled.get()) {
                // Thrown as IOException so it passes through stream code, which can only throw
                // that type.
                throw new IOException("cancelled");
            }
        }
    }

    /** Counts the bytes read into the progress, and fails the read once the operation is cancelled. */
    private static final class ProgressInputStream extends FilterInputStream {
        private final Progress progress;

        ProgressInputStream(InputStream in, Progress progress) {
            super(in);
            this.progress = progress;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Checked before each read, so an upload stops at its next read once cancelled.
            progress.checkCancelled();
            int n = super.read(b, off, len);
            // End of stream (-1) adds nothing.
            if (n > 0) {
                progress.add(n);
            }
            return n;
        }
    }

    /**
     * Applies the update to the file's document in the files collection, then shows the file as
     * it is now in place of the old one.
     */
    private void updateGridFsFile(Connection connection, String database, String bucket, GridFsViewControllerCallbacks callbacks,
            GridFsFile file, String title, DBObject update) {
        Display display = appWindow.getShell().getDisplay();
        runGridFsOperation(callbacks, title, cancelled -> {
            DBCollection filesCollection = connection.getClient().getDB(database).getCollection(bucket + ".files");
            DBObject query = new BasicDBObject("_id", file.getId());
            // Only the files document changes; the chunks stay as they are.
            filesCollection.update(query, update);
            DBObject doc = filesCollection.findOne(query);
            // findOne gives null when the file was removed meanwhile, which ends the operation
            // with a message.
            if (doc == null) {
                throw new IOException("The file " + file.getName() + " is no longer in the bucket.");
            }
            GridFsFile updated = toGridFsFile(doc);
            uiLater(display, () -> {
                // The old entry is removed and the new one added, so the view shows the file as it
                // is now and selects it.
                callbacks.removeFile(file);
                callbacks.addFile(updated, false);
                callbacks.updateView(updated);
            });
        });
    }

    /**
     * Creates the collection with the options given, in the background; then shows it (and a new
     * database) in the tree and opens it, or tells why it failed.
     */
    private void createCollection(ConnectionNode connectionNode, String database, boolean newDatabase, String collection,
            boolean capped, int size, int max, boolean autoIndexId, boolean usePowerOf2, boolean noPadding,
            String storageEngine, ValidatorInfo validatorInfo) {
        BasicDBObject command = new BasicDBObject("create", collection);
        if (capped) {
            // A capped collection needs a size; max is sent only when it is positive.
            command.append("capped", true).append("size", size);
            if (max > 0) {
                command.append("max", max);
            }
        }
        if (!autoIndexId) {
            // Sent only when false, so the server's default applies otherwise.
            command.append("autoIndexId", false);
        }
        // flags is a bit set: 1 for power-of-2 sizes, 2 for no padding, so both give 3.
        int flags = (usePowerOf2 ? 1 : 0) | (noPadding ? 2 : 0);
        if (flags != 0) {
            command.append("flags", flags);
        }
        try {
            // A null or empty options document adds nothing; invalid JSON ends here, on the UI
            // thread, before any thread starts.
            DBObject engine = storageEngine == null ? null : new JsonParserMongoDB().parse(storageEngine);
            if (engine != null && !engine.keySet().isEmpty()) {
                command.append("storageEngine", engine);
            }
        } catch (JsonParseException e) {
            appWindow.collectionOperationFailed("The storage engine options are no valid JSON: " + e.getMessage());
            return;
        }
        // A validator with no fields adds none of the three validation options.
        if (validatorInfo != null && validatorInfo.validator != null && !validatorInfo.validator.getFields().isEmpty()) {
            command.append("validator", FieldValues.toDriverValue(validatorInfo.validator))
                    .append("validationLevel", validatorInfo.validationLevel)
                    .append("validationAction", validatorInfo.validationAction);
        }
        Connection connection = connectionNode.getConnection();
        // The create command is the single item, so a failure is reported under
        // database.collection.
        inBackground("createCollection", List.of(command), c -> {
            command(connection, database, c);
            connection.refreshCollectionNames(database, null);
        }, c -> database + "." + collection, (done, errMsg) -> {
            // A failure of a new database's first collection is reported as a failure to add the
            // database.
            if (!errMsg.isEmpty()) {
                if (newDatabase) {
                    appWindow.databaseAddFailed(errMsg);
                } else {
                    appWindow.collectionOperationFailed(errMsg);
                }
                return;
            }
            if (newDatabase) {
                appWindow.databaseAdded(connectionNode, database);
            }
            // For a new database, databaseAdded runs first and adds the database node that
            // collectionAdded looks up here.
            appWindow.collectionAdded(connectionNode.getDatabase(database), collection);
        });
    }

    /**
     * Runs action on each item on a thread of its own; then, on the UI thread unless the window
     * has closed, done gets the items it succeeded on and, for the others, their names with the
     * error messages ("" if there were none).
     */
    private <T> void inBackground(String name, List<T> items, Consumer<T> action, Function<T, String> itemName,
            BiConsumer<List<T>, String> done) {
        Display display = appWindow.getShell().getDisplay();
        // The items are done in list order on this one thread, and a failure does not stop the
        // items after it.
        new Daemon3TThread(() -> {
            List<T> succeeded = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (T item : items) {
                try {
                    action.accept(item);
                    succeeded.add(item);
                } catch (RuntimeException e) {
                    Logger.warn(e, "{} of {} failed", name, itemName.apply(item));
                    // itemName is called on failure only, giving lines such as "shop.orders: "
                    // followed by the error text.
                    errors.add(itemName.apply(item) + ": " + errorText(e));
                }
            }
            if (!display.isDisposed()) {
                display.asyncExec(() -> {
                    if (!appWindow.getShell().isDisposed()) {
                        // The errors are joined with a blank line between them; no errors give "".
                        done.accept(succeeded, String.join("\n\n", errors));
                    }
                });
            }
        }, name).start();
    }

    private static String errorText(RuntimeException e) {
        if (e instanceof MongoCommandException) {
            return ((MongoCommandException) e).getErrorMessage();
        }
        if (e instanceof BulkWriteException && !((BulkWriteException) e).getWriteErrors().isEmpty()) {
            List<BulkWriteError> errors = ((BulkWriteException) e).getWriteErrors();
            // Only the first write error is shown, with the count: three failed documents add "(3
            // of the documents written at once)".
            return errors.get(0).getMessage() + " (" + errors.size() + " of the documents written at once)";
        }
        return Strings.isNullOrEmpty(e.getMessage()) ? e.toString() : e.getMessage();
    }

    private static CommandResult command(Connection connection, String database, DBObject command) {
        // throwOnError turns an answer with ok 0 into an exception, so callers get only successful
        // answers.
        CommandResult result = connection.getClient().getDB(database).command(command);
        result.throwOnError();
        return result;
    }

    /**
     * Whether the user confirms the action; Cancel is the default button.
     */
    private boolean confirm(String title, String message, String action) {
        // Returns true only for the first button, the one named by action.
        return MessageDialogs.openDialog(appWindow.getShell(), title, message, MessageDialog.WARNING, action,
                IDialogConstants.CANCEL_LABEL, false) == 0;
    }

    private static <T> String names(List<T> items, Function<T, String> name) {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(name.apply(item)));
        // Fifteen items give the names that joinMax allows, followed by " and 5 more".
        return StringHelpers.joinMax(", ", names, 10) + (names.size() > 10 ? " and " + (names.size() - 10) + " more" : "");
    }

    private static String fullName(CollectionNode collection) {
        return collection.getDatabaseName() + "." + collection.getName();
    }

    /**
     * Why name can't be the name of a new database of the connection, or null if it can.
     */
    private static String databaseNameError(Connection connection, String name) {
        if (name.isEmpty()) {
            return "Enter the name of the database.";
        }
        // The characters are checked first, then the length in UTF-8 bytes, so 32 two-byte
        // characters (64 bytes) are refused.
        if (name.matches(".*[/\\\\. \"$*<>:|?\0].*")) {
            return "A database name must not contain spaces or any of / \\ . \" $ * < > : | ?";
        }
        if (name.getBytes(StandardCharsets.UTF_8).length >= 64) {
            return "A database name must be shorter than 64 bytes.";
        }
        for (String existing : connection.getDatabaseNames()) {
            // Compared ignoring case: "Shop" is refused while "shop" exists.
            if (existing.equalsIgnoreCase(name)) {
                return "The database " + existing + " exists already.";
            }
        }
        return null;
    }

    /**
     * Why name can't be the name of a new collection of the database, or null if it can.
     */
    private static String collectionNameError(Connection connection, String database, String name) {
        if (name.trim().isEmpty()) {
            return "Enter the name of the collection.";
        }
        // $ and the null character may appear anywhere in the name; the trimmed check above only
        // rejects names that are all blanks.
        if (name.indexOf('$') >= 0 || name.indexOf('\0') >= 0) {
            return "A collection name must not contain $ or the null character.";
        }
        if (name.startsWith("system.")) {
            return "'system.' is reserved for internal use in MongoDB.";
        }
        // Counted in characters with the dot: a 10-character database name leaves at most 109 for
        // the collection.
        if ((database + "." + name).length() > 120) {
            return "<database>.<collection> must not be longer than 120 characters.";
        }
        // Compared exactly, unlike database names.
        if (connection.getCollectionNames(database, true).contains(name)) {
            return "The collection " + name + " exists already.";
        }
        return null;
    }

    /**
     * The options of the collection as listCollections shows them (validator, capped, ...).
     */
    private static DBObject collectionOptions(Connection connection, String database, String collection) {
        CommandResult reply = command(connection, database,
                new BasicDBObject("listCollections", 1).append("filter", new BasicDBObject("name", collection)));
        // listCollections with a name filter answers with a cursor whose firstBatch holds the one
        // match, or nothing.
        List<?> batch = (List<?>) ((DBObject) reply.get("cursor")).get("firstBatch");
        if (batch.isEmpty()) {
            throw new IllegalStateException("The collection does not exist.");
        }
        Object options = ((DBObject) batch.get(0)).get("options");
        // A collection without options gets an empty document.
        return options instanceof DBObject ? (DBObject) options : new BasicDBObject();
    }

    private final SchemaScanner schemaScanner = new SchemaScanner();

    /** The server's own message of a failed command, else the exception's. */
    private static String errorMessage(RuntimeException e) {
        if (e instanceof MongoCommandException) {
            return ((MongoCommandException) e).getErrorMessage();
        }
        // Used where only the message counts; errorText also condenses bulk write errors.
        return Strings.isNullOrEmpty(e.getMessage()) ? e.toString() : e.getMessage();
    }

    /** The index's entry of listIndexes; throws when there is none. */
    @SuppressWarnings("deprecation")
    private static DBObject readIndex(Connection connection, String database, String collection, String indexName) {
        // Searches the listIndexes entries for an exact name match.
        return connection.getClient().getDB(database).getCollection(collection).getIndexInfo().stream()
                .filter(index -> indexName.equals(index.get("name"))).findFirst()
                .orElseThrow(() -> new IllegalStateException("The index " + indexName + " does not exist."));
    }

    /** Has the tree read the indexes of the collection again (if its node is shown). */
    private void refreshIndexNodes(Connection connection, String database, String collection) {
        // Only that connection's node, database and collection are refreshed; a database or
        // collection missing from the tree is skipped.
        connectionNodes.stream().filter(n -> n.getConnection() == connection).map(n -> n.getDatabase(database))
                .filter(Objects::nonNull).flatMap(d -> d.getCollections().stream())
                .filter(c -> c.getName().equals(collection))
                .forEach(c -> appWindow.getOpenConnectionsTree().getConnTreeViewer().refresh(c, true));
    }


    /** Documents written or read between two progress reports and cancellation checks. */
    private static final int BATCH = 500;

    /** The work of an export or import task, on its own thread; it fails by throwing. */
    private interface DocumentTask {
        void run(int taskId, BackgroundOperation op) throws Exception;
    }

    /**
     * Runs the task on its own thread for op; a null op gets a new top-level operation. The operation
     * ends done, or, when the task throws, cancelled with the error shown in a message. A cancelled
     * task stops at its next batch and reports nothing.
     */
    private int startTask(String title, BackgroundOperation op, String detail, DocumentTask task) {
        int taskId = lastTaskId.incrementAndGet();
        // Registered before the thread starts, so a cancel can arrive at any time after the id is
        // returned.
        runningTasks.add(taskId);
        BackgroundOperation operation = op;
        if (operation == null) {
            // A null op gets a new top-level operation titled by title with detail as its text,
            // selected so the user sees it run.
            operation = appWindow.backgroundOperationController.createBackgroundOperation(null, null, null, title, 0,
                    new String[] {detail});
            operation.setTaskId(taskId);
            appWindow.backgroundOperationController.selectOperation(operation);
        }
        BackgroundOperation o = operation;
        Display display = appWindow.getShell().getDisplay();
        new Daemon3TThread(() -> {
            String error = null;
            try {
                task.run(taskId, o);
            } catch (CancellationException e) {
                // A cancelled task, where checkRunning threw, returns without touching the
                // operation; cancelTask already removed its id.
                return;
            } catch (Exception e) {
                Logger.error(e, "{} failed: {}", title, detail);
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // A cancel that comes after the work finished still suppresses both the done report
            // and the error.
            if (!runningTasks.remove(taskId)) {
                return;
            }
            if (error == null) {
                // operationDone is called on the task's own thread, not on the UI thread.
                o.operationDone();
                return;
            }
            String message = detail + "\n\n" + error;
            display.asyncExec(() -> {
                appWindow.backgroundOperationController.cancelBackgroundOperation(o);
                if (!appWindow.getShell().isDisposed()) {
                    MessageDialog.openError(appWindow.getShell(), title, message);
                }
            });
        }, title).start();
        return taskId;
    }

    private void checkRunning(int taskId) {
        if (!runningTasks.contains(taskId)) {
            // Thrown inside the task so its stack unwinds; startTask catches it and reports
            // nothing.
            throw new CancellationException();
        }
    }

    /** Query, projection and sort from their JSON texts; null for an empty text. */
    private static DBObject[] parseFind(String query, String projection, String sort) throws JsonParseException {
        DBObject[] find = new DBObject[3];
        String[] texts = {query, projection, sort};
        for (int i = 0; i < 3; i++) {
            // Blank texts, such as "  ", mean no query, projection or sort.
            find[i] = texts[i] == null || texts[i].isBlank() ? null : new JsonParserMongoDB().parse(texts[i]);
        }
        return find;
    }

    private static DBCursor find(DBCollection collection, DBObject[] find, int skip, int limit) {
        // A null projection gives whole documents; skip 0 and limit 0 mean no skip and no limit.
        DBCursor cursor = collection.find(find[0] == null ? new BasicDBObject() : find[0], find[1]).skip(skip).limit(limit);
        return find[2] == null ? cursor : cursor.sort(find[2]);
    }

    /** For CSV without fields, options naming every top-level field of the documents; else the options given. */
    private static Object csvFields(ExportFormat format, Object formatOptions, DBCollection source, DBObject[] find,
            int skip, int limit) {
        // Other formats, and CSV options that already list fields, are returned unchanged.
        if (format != ExportFormat.CSV || formatOptions instanceof CsvOptions && !((CsvOptions) formatOptions).fields.isEmpty()) {
            return formatOptions;
        }
        CsvOptions options = new CsvOptions();
        if (formatOptions instanceof CsvOptions) {
            // The delimiter and header choice carry over; only the field list is filled in.
            options.delimiter = ((CsvOptions) formatOptions).delimiter;
            options.header = ((CsvOptions) formatOptions).header;
        }
        try (DBCursor cursor = find(source, find, skip, limit)) {
            options.fields = DocumentText.fieldNames(cursor);
        }
        return options;
    }

    private void insertAll(int taskId, BackgroundOperation op, Connection connection, String database, String collection,
            List<DBObject> docs, DocumentInsertionMode insertionMode) {
        // A list is its own total, so progress is reported against its size.
        insertAll(taskId, op, connection.getClient().getDB(database).getCollection(collection), docs.iterator(),
                docs.size(), insertionMode);
    }

    /** Inserts the documents in batches, reporting progress of total. */
    private void insertAll(int taskId, BackgroundOperation op, DBCollection target, Iterator<DBObject> docs, int total,
            DocumentInsertionMode insertionMode) {
        List<DBObject> batch = new ArrayList<>();
        int done = 0;
        while (docs.hasNext()) {
            batch.add(docs.next());
            // A batch is written at 500 documents or at the last one, so 1200 go as 500, 500 and
            // 200.
            if (batch.size() == BATCH || !docs.hasNext()) {
                // Checked before each write, so after a cancel the current batch is not written.
                checkRunning(taskId);
                DocumentText.insert(target, batch, insertionMode);
                done += batch.size();
                batch.clear();
                op.updateProgress(done, total);
            }
        }
    }

        /**
         * Runs the command on the database and returns its answer, without "ok", as a document of
         * that name; throws the server's error.
         */
        private static Document runCommand(Connection connection, String database, BasicDBObject command, String name) {
            @SuppressWarnings("deprecation")
            CommandResult result = ((MongoClient) connection.getClient()).getDB(database).command(command);
            result.throwOnError();
            // ok is dropped so only the command's own fields show.
            result.removeField("ok");
            return MongoConverter.convertToDocument(result, name);
        }

        private static QueryResult singleDocumentResult(Connection connection, String database, Document document) {
            QueryResult result = new QueryResult(document);
            result.setServerDescription(connection.getShortString());
            result.setDatabase(database);
            result.setConnection(connection);
            return result;
        }

        /**
         * Runs the work on a thread of its own; a failure goes to onError as a message.
         */
        private static void runInBackground(String name, Runnable work, Consumer<String> onError) {
            // Each call starts its own daemon thread named after the command; success is reported
            // by the work itself.
            Thread thread = new Thread(() -> {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    Logger.debug(e, "{} failed", name);
                    // A failure without a message is reported through toString, which names the
                    // exception's class.
                    onError.accept(Strings.isNullOrEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                }
            }, name);
            thread.setDaemon(true);
            thread.start();
        }
}
