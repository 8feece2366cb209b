package t3.utils.mongodb.json.parser;

import com.mongodb.DBObject;

import t3.utils.json.JsonParseException;

/**
 * Parser for the JSON of the mongo shell, with its types such as ObjectId, ISODate and
 * NumberLong.
 */
public class JsonParserMongoDB {

    /**
     * @param json the text of one document
     * @return the document
     * @throws JsonParseException if the text is not a valid document
     */
    public DBObject parse(String json) throws JsonParseException {
        throw new UnsupportedOperationException("gap");
    }
}
