package t3.schemaexplorer.data;

import com.mongodb.DBObject;

/**
 * A node of a schema analysis: the collection it was taken from and the sort of its documents.
 */
public class AnalysisResult {

    private String database;
    private String collection;
    private DBObject sortBase;

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * The sort to show the documents behind this result with, or null for none.
     */
    public DBObject getSortBase() {
        return sortBase;
    }
}
