/*
 * Builds a connection tree over a StandInMongoServer, started for each test with a shop database
 * of four collections. The connection opens through a ConnectionManager whose file lives in a
 * temporary folder, and a ConnectionNode root reads the databases. The tests check how collection
 * nodes classify themselves, and that a new read reuses existing database, collection and index
 * nodes and drops vanished ones. They also check that a colour belongs to one node and how a tree
 * shows a failed read. Every test closes the connection and stops the server afterwards.
 */
package t3.utils.connectiontreemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.dataman.ProgramFixture;
import t3.stubs.StandInMongoServer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;

/**
 * The nodes of the connection tree against a stand-in server: which collections are GridFS
 * buckets, and how reading again keeps the nodes shown.
 */
class ConnectionTreeModelTest {

    @TempDir
    Path dir;
    private StandInMongoServer server;
    private int port;
    private ConnectionManager manager;
    private Connection connection;
    private ConnectionNode root;

    @BeforeEach
    void connect() {
        server = new StandInMongoServer();
        port = server.start(0);
        // Each insert creates its database and collection. fs.files has fs.chunks beside it, while
        // photos.files has no chunks collection.
        insert("shop", "orders");
        insert("shop", "fs.files");
        insert("shop", "fs.chunks");
        insert("shop", "photos.files");
        manager = new ConnectionManager(dir.resolve("connections.json"), null);
        ConnectionInfo info = new ConnectionInfo();
        info.setHost("127.0.0.1");
        info.setPort(port);
        connection = manager.openConnection(info, null);
        root = new ConnectionNode("stand-in", connection);
        // The databases are read once here, so each test starts with the shop node present.
        root.updateDatabases();
    }

    @AfterEach
    void stop() {
        manager.closeConnection(connection);
        server.stop();
    }

    private void insert(String database, String collection) {
        // Data is written by a separate driver client. The tree sees it only after the connection
        // reads the names again.
        try (MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port))) {
            client.getDatabase(database).getCollection(collection).insertOne(new Document("x", 1));
        }
    }

    private CollectionNode collection(DatabaseNode database, String name) {
        // get() throws when no collection has the name, which fails the test.
        return database.getCollections().stream().filter(c -> c.getName().equals(name)).findFirst().get();
    }

    @Test
    void aBucketNeedsBothItsFilesAndChunksCollections() {
        DatabaseNode shop = root.getDatabase("shop");
        shop.populateCollections();
        assertTrue(collection(shop, "fs.files").isGridFsBucket());
        assertEquals("fs", collection(shop, "fs.files").getBucketName());
        assertFalse(collection(shop, "fs.chunks").isGridFsBucket());
        assertFalse(collection(shop, "photos.files").isGridFsBucket());
        // A name with nothing before .files is not a bucket.
        assertFalse(new CollectionNode(".files", shop).isGridFsBucket());
        assertTrue(collection(shop, "orders").isValidatable());
        // system.js takes no validator but counts as stored JavaScript. The local database is
        // excluded from validation as a whole.
        assertFalse(new CollectionNode("system.js", shop).isValidatable());
        assertTrue(new CollectionNode("system.js", shop).isStoredJS());
        assertFalse(CollectionNode.isValidatableDatabase("local"));
    }

    @Test
    void readingAgainKeepsTheNodesShownAndDropsTheGoneOnes() {
        DatabaseNode shop = root.getDatabase("shop");
        shop.populateCollections();
        CollectionNode orders = collection(shop, "orders");
        insert("shop", "added");
        insert("hr", "staff");
        try (MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port))) {
            client.getDatabase("shop").getCollection("photos.files").drop();
        }
        java.util.concurrent.CountDownLatch read = new java.util.concurrent.CountDownLatch(2);
        // Both reads report through their callbacks. The latch waits up to ten seconds for both
        // before the nodes are updated from the names they read.
        connection.refreshCollectionNames("shop", err -> { read.countDown(); return null; });
        connection.refreshDatabaseNames(err -> { read.countDown(); return null; });
        assertTrue(awaitQuietly(read));

        root.updateDatabases();
        // The shop node is the same object after the update, and its collections are marked
        // unloaded until populateCollections runs again.
        assertSame(shop, root.getDatabase("shop"));
        assertEquals(List.of("hr", "shop"), root.getDatabases().stream().map(DNode::getName).collect(Collectors.toList()));
        assertFalse(shop.hasLoadedCollections());
        shop.populateCollections();
        // orders keeps its node, photos.files is gone after the drop, and added appears, all in
        // name order.
        assertSame(orders, collection(shop, "orders"));
        assertEquals(List.of("added", "fs.chunks", "fs.files", "orders"),
                shop.getCollections().stream().map(DNode::getName).collect(Collectors.toList()));

        // updateIndexes returns true only when the list changed. The first call creates the nodes,
        // and the same list again returns false.
        assertTrue(orders.updateIndexes(List.of("_id_", "x_1")));
        IndexNode x = (IndexNode) orders.children.get(1);
        assertFalse(orders.updateIndexes(List.of("_id_", "x_1")));
        // With _id_ gone, the existing x_1 node moves to the front instead of being replaced.
        assertTrue(orders.updateIndexes(List.of("x_1")));
        assertSame(x, orders.children.get(0));
        assertFalse(x.isIdIndex());
    }

    /**
     * An interrupt counts as a timeout, so the assertion fails rather than the test throwing.
     */
    private static boolean awaitQuietly(java.util.concurrent.CountDownLatch latch) {
        try {
            return latch.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Test
    void aColourBelongsToItsNodeAlone() {
        DatabaseNode shop = root.getDatabase("shop");
        shop.populateCollections();
        // A colour set on a node is written into the connection's colour store under the database
        // and collection names.
        collection(shop, "orders").setColor(new Color(new RGB(0, 128, 0)));
        assertEquals(new RGB(0, 128, 0), connection.getColorStore().getColor("shop", "orders").getRGB());
        // Neither the parent database nor a sibling collection picks the colour up.
        assertNull(shop.getColor());
        assertNull(collection(shop, "fs.files").getColor());
    }

    @Test
    void aDatabaseWhoseCollectionsCannotBeReadSaysSoOnce() {
        Shell shell = new Shell(ProgramFixture.display());
        try {
            // An anonymous subclass with an empty popup menu is enough to get a real tree and
            // viewer.
            AbstractConnectionsTree tree = new AbstractConnectionsTree(shell) {
                @Override
                protected void fillPopupMenu() {
                }
            };
            tree.getConnTreeViewer().setInput(List.of(root));
            // The server stops before the node is expanded, so reading the collections fails.
            server.stop();
            DatabaseNode shop = root.getDatabase("shop");
            tree.getConnTreeViewer().expandToLevel(shop, 1);
            TreeItem item = t3.utils.TreeScanner.find(tree.getConnTree().getItems(), shop);
            // Right after expanding, the node shows a single Loading... child while the read is
            // pending.
            assertEquals("Loading...", item.getItem(0).getText());
            ProgramFixture.runUntil(() -> item.getItem(0).getText().startsWith("Failed to read collections"), 10000);
            // The event loop keeps running a little longer so that a second message would have
            // time to appear. The item count then shows only one was added.
            ProgramFixture.spin(300);
            assertTrue(shop.hasLoadedCollections());
            assertEquals(1, item.getItemCount());
            // The failed read still marks the collections as loaded, with one placeholder child.
            assertTrue(shop.getCollections().get(0).isPlaceholder());
        } finally {
            shell.dispose();
            // A new server is started and stored in the field so that the AfterEach method has one
            // to stop.
            server = new StandInMongoServer();
            server.start(0);
        }
    }
}
