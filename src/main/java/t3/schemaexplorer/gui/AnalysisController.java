package t3.schemaexplorer.gui;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.connman.Connection;

/**
 * Runs schema analyses for analysis tabs and hands "show documents" requests to the main window.
 */
public class AnalysisController {

    /**
     * Shows the documents behind an analysis result: (AnalysisResult, Connection, query string).
     */
    public interface ShowDocsCallback {
        void showDocs(Object result, Object connection, Object query);
    }

    private ShowDocsCallback showDocsCallback;

    public void setShowDocsCallback(ShowDocsCallback showDocsCallback) {
        this.showDocsCallback = showDocsCallback;
    }

    /**
     * Reads every document of the collection and returns its collection node; takes as long as
     * the reading, so call it off the UI thread.
     */
    @SuppressWarnings("deprecation")
    public AnalysisResult analyse(Connection connection, String database, String collection) {
        AnalysisResult result = new AnalysisResult(database, collection, null);
        try (DBCursor documents = connection.getClient().getDB(database).getCollection(collection).find()) {
            for (DBObject document : documents) {
                result.addDocument(document);
            }
        }
        return result;
    }

    /**
     * Shows the documents that hold the result's field (all documents for the collection node).
     */
    public void showDocs(AnalysisResult result, Connection connection) {
        String query = result.getField() == null ? "{}"
                : new BasicDBObject(result.getField(), new BasicDBObject("$exists", true)).toJson();
        showDocsCallback.showDocs(result, connection, query);
    }
}
