package t3.utils.mongodb;

import org.bson.BSONObject;

import t3.utils.DBValueConverter;
import t3.utils.document.Document;

/**
 * Converts between the driver's MongoDB objects and the documents the views show.
 */
public class MongoConverter extends DBValueConverter {

    /**
     * Converts a driver object into a document.
     *
     * @param object the object, for example a DBObject or a CommandResult
     * @param name the name of the new document
     * @return the document
     */
    public static Document convertToDocument(BSONObject object, String name) {
        throw new UnsupportedOperationException("gap");
    }
}
