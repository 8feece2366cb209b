package t3.utils.schemascanner;

import org.bson.BSONObject;
import org.pmw.tinylog.Logger;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.mongodb.MongoConverter;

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
     * to callback: every field met, in the order first met, typed as first met; embedded objects
     * hold their own fields (the elements of arrays are not looked into). A failure reports the
     * fields found until then.
     */
    @SuppressWarnings("deprecation")
    public void readAndScanDocuments(Connection connection, String database, String collection, int numDocs,
            Callback callback) {
        new Daemon3TThread(() -> {
            Document schema = new Document();
            boolean failed = false;
            try (DBCursor documents = connection.getClient().getDB(database).getCollection(collection).find()
                    .limit(numDocs)) {
                for (DBObject document : documents) {
                    merge(schema, document);
                }
            } catch (RuntimeException e) {
                Logger.warn(e, "Failed to scan {}.{}", database, collection);
                failed = true;
            }
            callback.schemaScanDone(schema, failed);
        }, "schemaScan").start();
    }

    private static void merge(ObjectField schema, BSONObject object) {
        for (String name : object.keySet()) {
            Object value = object.get(name);
            FieldType type = MongoConverter.typeOf(value);
            Field known = schema.getField(name);
            if (known == null) {
                known = type == FieldType.OBJECT ? new ObjectField(name, type) : new Field(name, type);
                schema.addField(known);
            }
            if (known instanceof ObjectField && value instanceof BSONObject && type == FieldType.OBJECT) {
                merge((ObjectField) known, (BSONObject) value);
            }
        }
    }
}
