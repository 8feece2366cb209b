package t3.utils.userrolemanagement.containers;

/**
 * The resource a privilege applies to: any resource, the cluster, or a database and collection.
 * An empty database or collection name stands for all of them.
 */
public class Resource {

    private final boolean anyResource;
    private final boolean cluster;
    private final String database;
    private final String collection;

    private Resource(boolean anyResource, boolean cluster, String database, String collection) {
        this.anyResource = anyResource;
        this.cluster = cluster;
        this.database = database;
        this.collection = collection;
    }

    /** The resource { anyResource: true }. */
    public static Resource CreateAnyResourceResource() {
        return new Resource(true, false, null, null);
    }

    /** The resource { cluster: true }. */
    public static Resource CreateClusterResource() {
        return new Resource(false, true, null, null);
    }

    /** The resource { db: database, collection: collection }. */
    public static Resource CreateResource(String database, String collection) {
        return new Resource(false, false, database, collection);
    }

    public boolean isAnyResource() {
        return anyResource;
    }

    public boolean isCluster() {
        return cluster;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * A one-line description of the resource, for lists: "anyResource", "cluster" or
     * "database.collection", where an empty name reads "<any database>" or "<any collection>".
     */
    public String toShortString() {
        if (anyResource)
            return "anyResource";
        if (cluster)
            return "cluster";
        String db = database == null || database.isEmpty() ? "<any database>" : database;
        String coll = collection == null || collection.isEmpty() ? "<any collection>" : collection;
        return db + "." + coll;
    }
}
