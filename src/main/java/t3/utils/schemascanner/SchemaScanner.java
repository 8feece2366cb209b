package t3.utils.schemascanner;

import t3.utils.connman.Connection;
import t3.utils.document.Document;

/**
 * Reads sample documents of a collection and works out which fields they have.
 */
public class SchemaScanner {

    /**
     * Receives the result of a scan.
     */
    public interface Callback {

        /**
         * Called when a scan ended, possibly from a background thread. The schema document holds
         * one field for each field found.
         */
        void schemaScanDone(Document schemaDocument, boolean errorOccurred);
    }

    /**
     * Reads up to numDocs documents of the collection in the background and reports their schema
     * to callback.
     */
    public void readAndScanDocuments(Connection connection, String database, String collection, int numDocs,
            Callback callback) {
        throw new UnsupportedOperationException("gap");
    }
}
