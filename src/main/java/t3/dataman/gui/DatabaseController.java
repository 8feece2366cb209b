package t3.dataman.gui;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.collection.ValidatorInfo;
import t3.dataman.gui.megashell.MegaShell;
import t3.utils.Index.IndexInfo;
import t3.utils.Triple;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.RecentConnection;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.json.JsonParseException;
import t3.utils.mapreduce.MapReduceController;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.storedjs.StoredJSManagementController;
import t3.utils.userrolemanagement.UserManagementController;

/**
 * Controller for connection, database, collection, index, validator, GridFS and management
 * operations. It also serves as the CollectionViewerApp.
 */
public interface DatabaseController extends CollectionViewerApp {

    // -- Initialization -----------------------------------------------------------------------------------

    /**
     * Shows the connect dialog and establishes a connection if one was entered
     */
    void connect();

    /**
     * Opens the collection view with the specified connection ID
     * 
     * @param connectionId the connection id
     */
    void connectTo(UUID connectionId);

    /**
     * Opens the collection view with the specified ConnectionInfo
     * 
     * @param connectionInfo the connection info object
     * @param targetServer The target server to which to connect to if the details in the connection_info is a set such
     * as replica set
     */
    void connectTo(ConnectionInfo connectionInfo, IProgressTracker progressTracker, DBServerDescription targetServer);

    /**
     * Opens the collection view with the specified ConnectionInfo
     * 
     * @param connectionInfo the connection info object
     */
    default void connectTo(ConnectionInfo connectionInfo) {
        // Passes no progress tracker and no target server, so implementations must accept null for
        // both.
        connectTo(connectionInfo, null, null);
    }

    /**
     * Opens the collection view with the specified ConnectionInfo
     * 
     * @param connectionInfo the connection info object
     * @param targetServer The target server to which to connect to if the details in the connection_info is a set such
     * as replica set
     */
    default void connectTo(ConnectionInfo connectionInfo, DBServerDescription targetServer) {
        // Same as the full overload, with a target server but still no progress tracker.
        connectTo(connectionInfo, null, targetServer);
    }

    /**
     * Closes the specified connection and removes the objects in the database view of the specified connection
     * 
     * @param connection The connection to close
     */
    public void closeConnection(Connection connection);

    /**
     * Refreshes the specified collection(s)
     * 
     * @param connection The connection
     * @param selection The selection
     */
    public void refreshConnection(Connection connection, Object selection);

    /**
     * Display all collections in local timezone
     */
    public void resetTimezone();

    /**
     * Clears the specified collections
     * 
     * @param collections The collection list
     */
    public void clearCollections(List<CollectionNode> collections);

    /**
     * Drops the specified collections
     * 
     * @param collections The collection list
     */
    public void dropCollections(List<CollectionNode> collections);

    /**
     * Unlike the clear and drop operations above, this takes a single collection node.
     */
    public void renameCollection(CollectionNode collection);

    /**
     * Adds a new collection into the selected database
     * 
     * @param database The database where the collection will be added to
     * @param collection The collection name
     * @param isFileName Indicate if the collection name is also an file name in GridFS
     * @param cappedVal The capped value, as defined by the user
     * @param cappedMaxDocs The capped maximum number of documents
     * @param indexId Indicate if we should create an _id index for the collection
     * @param noPadding Indicate if we should disable padding
     * @param usePowerOf2Sizes indicate if we should use power of 2 sizes
     * @param validationAction Whether to warn or error on validation failures.
     * @param validationInfo The validator to use
     */
    void addCollection(DatabaseNode database, String collection, boolean isFileName, int cappedVal, int cappedMaxDocs,
            boolean indexId, boolean noPadding, boolean usePowerOf2Sizes, String validationAction,
            ValidatorInfo validationInfo);

    /**
     * Adds a new GridFS file storage bucket
     * 
     * @param database The database where the collection will be added to
     */
    public void addGridFSBucket(DatabaseNode database);

    /**
     * Adds a new database into the connection
     * 
     * @param connectionNode The connection node
     */
    public void addDatabase(ConnectionNode connectionNode);

    /**
     * Drops the specified databases
     * 
     * @param selItems The database list
     */
    public void dropDatabases(List<DatabaseNode> selItems);

    /**
     * Drops the list of indexes
     * 
     * @param indexNodes The index list
     */
    public void dropIndices(List<IndexNode> indexNodes);

    /**
     * Creates a new Search Pane
     * 
     * @param parent The search pane parent
     * @return Return a new Search Pane
     */
    public SearchPane createSearchPane(Composite parent, SearchPane.Owner owner);

    /**
     * Builds content assist for the given mega shell.
     */
    MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell megaShell);

    /**
     * Every CollectionTab returns this scanner from its own getSchemaScanner.
     */
    SchemaScanner getSchemaScanner();

    /**
     * Returns nothing. Success text goes to callback and failure text to error, so callers cannot
     * rely on the index existing when this returns.
     */
    void createIndex(Connection connection, String database, String collection, IndexInfo initialData, boolean isCmd,
            String rawCmd, Function<String, ?> callback, Function<String, ?> error);

    /**
     * The index info arrives through callback rather than as a return value.
     */
    void getIndexInfo(Connection connection, String database, String collection, String field,
            Function<IndexInfo, ?> callback);

    /**
     * The validator arrives through callback rather than as a return value.
     */
    void getValidator(Connection connection, String database, String collection, Function<ValidatorInfo, ?> callback);

    /**
     * The outcome is reported as text through callback. No separate error function is taken here,
     * unlike createIndex.
     */
    void addValidator(Connection connection, String database, String collection, ValidatorInfo validator,
            Function<String, ?> callback);
    
    /**
     * Validate that the given JSON is a properly formed object or array
     */
	Document validateJson(String json) throws JsonParseException;
    
    // -- User Role Management Methods ------------------------------------------------------------

    /**
     * Retrieves management controller for user management. It handles user/role creation.
     */
    UserManagementController getUserManagementController_2_6();
    
    /**
     * Retrieves management controller for user management. It handles user/role creation.
     */
    UserManagementController getUserManagementController_2_4();

    // -- Stored JS Management ------------------------------------------------------------

    /**
     * Retrieves management controller for Stored JS. It manages creation of new function,
     * dropping a function and editing a function.
     */
    StoredJSManagementController getStoredJSManagementController();

    // -- Map reduce Management ------------------------------------------------------------

    /**
     * Retrieves management controller for map/reduce. Editing a map/reduce view will prompt
     * the user to choose the view to filter inputs into the map/reduce, and choose the 
     * destinations.
     */
    MapReduceController getMapReduceController();
    
    // -- DBRef Methods ------------------------------------------------------------
    
    /**
     * Retrieves a DBRef object from the field
     * @param refField The field to extract the ID, db and collection reference
     * @return A triple object, containing the ID, db and collection reference, respectively
     */
    Triple<Object, String, String> getDbRef(Field refField);
    
    /**
     * The retrieveFilesBy* methods share their paging and sort parameters. skip and numToRetrieve
     * choose the slice, and sortField with sortOrder sets the order. Files are delivered through
     * callbacks, and only the boolean comes back directly.
     */
    boolean retrieveFilesByName(Connection connection, String selectedDatabase, String bucket,
            GridFsViewControllerCallbacks callbacks, String fileName, int skip, int numToRetrieve,
            GridFsField sortField, int sortOrder);

    boolean retrieveFilesById(Connection connection, String selectedDatabase, String bucket,
            GridFsViewControllerCallbacks callbacks, String fileId, int skip, int numToRetrieve,
            GridFsField sortField, int sortOrder);

    /**
     * Takes the date as text, plus a skipTime flag.
     */
    boolean retrieveFilesByDate(Connection connection, String selectedDatabase, String bucket,
            GridFsViewControllerCallbacks callbacks, String date, boolean skipTime, int skip, int numToRetrieve,
            GridFsField sortField, int sortOrder);

    /**
     * Takes the size range as text, plus an inclusive flag.
     */
    boolean retrieveFilesBySize(Connection connection, String selectedDatabase, String bucket,
            GridFsViewControllerCallbacks callbacks, String range, boolean inclusive, int skip, int numToRetrieve,
            GridFsField sortField, int sortOrder);

    boolean retrieveFilesByType(Connection connection, String selectedDatabase, String bucket,
            GridFsViewControllerCallbacks callbacks, String content, int skip, int numToRetrieve,
            GridFsField sortField, int sortOrder);

    boolean retrieveFilesByMD5(Connection connection, String selectedDatabase, String bucket,
            GridFsViewControllerCallbacks callbacks, String md5, int skip, int numToRetrieve,
            GridFsField sortField, int sortOrder);

    /**
     * The file operations report through the callbacks object passed in. cancelGridFSOperation
     * receives only that object.
     */
    void writeOutFiles(Connection connection, String database, String bucket,
            GridFsViewControllerCallbacks callbacks, List<GridFsFile> files, String outputDir);

    void removeFiles(Connection connection, String database, String bucket,
            GridFsViewControllerCallbacks callbacks, List<GridFsFile> selectedFiles);

    /**
     * replace and splitChunk are single flags, so they apply alike to every file in the list.
     */
    void addFiles(Connection connection, String database, String bucket,
            GridFsViewControllerCallbacks callbacks, List<File> selectedFiles, boolean replace, boolean splitChunk);

    void openFile(Connection connection, String database, String bucket,
            GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile);

    void renameFile(Connection connection, String database, String bucket,
            GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String name);

    void changeContentType(Connection connection, String database, String bucket,
            GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String contentType);

    void cancelGridFSOperation(GridFsViewControllerCallbacks callbacks);

    /**
     * Metadata is passed as JSON text. Unlike the other single-file edits, this returns a boolean.
     */
    boolean updateMetaData(Connection connection, String database, String bucket,
            GridFsViewControllerCallbacks callbacks, GridFsFile selectedFile, String metaDataJson);

    // -- Data Access Methods ----------------------------------------------------------------------------------
    
    void clearRecentConnections();

    /**
     * The return type is a Collection, so it promises no index-based order.
     */
    Collection<RecentConnection> getRecentConnections();

}
