/*
 * Turns the driver's BSON values into the document and field tree that the views display.
 * convertToDocument adds one field per top-level key of the object. convertToField handles each
 * value: lists become array fields, BSONObject and Map values become object fields, and both are
 * walked recursively. Every other value becomes a single field whose type typeOf picks from the
 * value's Java class.
 */
package t3.utils.mongodb;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

import t3.utils.DBValueConverter;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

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
        Document document = new Document();
        document.setName(name);
        // Fields are added in the order keySet returns, so the document shows keys in the order
        // the object reports them.
        for (String key : object.keySet()) {
            document.addField(convertToField(key, object.get(key)));
        }
        return document;
    }

    /**
     * Converts a driver value into a field of that name: objects and arrays into object fields
     * holding their converted members, other values into fields of their type.
     */
    public static Field convertToField(String name, Object value) {
        // Lists are tested before BSONObject because the driver's BasicDBList is both a List and a
        // BSONObject; testing them in the other order would turn arrays into objects keyed by
        // index.
        if (value instanceof List) {
            ObjectField array = new ObjectField(name, FieldType.ARRAY);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                // Members are named by their index as a string. For example, [7, "x"] gives field
                // "0" of type NUMBER_INT and field "1" of type STRING.
                array.addField(convertToField(String.valueOf(i), list.get(i)));
            }
            return array;
        }
        if (value instanceof BSONObject || value instanceof Map) {
            ObjectField object = new ObjectField(name, FieldType.OBJECT);
            // A Map is walked as it is, while a BSONObject is read through its toMap view; nested
            // values recurse through convertToField again.
            Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : ((BSONObject) value).toMap();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                object.addField(convertToField(String.valueOf(entry.getKey()), entry.getValue()));
            }
            return object;
        }
        // A scalar keeps its raw driver value, and only its type is derived.
        return new Field(name, typeOf(value), value);
    }

    /**
     * The field type of a single driver value.
     */
    public static FieldType typeOf(Object value) {
        if (value == null) {
            return FieldType.NULL;
        } else if (value instanceof String) {
            return FieldType.STRING;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return FieldType.NUMBER_INT;
        } else if (value instanceof Long) {
            return FieldType.NUMBER_LONG;
        } else if (value instanceof Double || value instanceof Float) {
            return FieldType.DOUBLE;
        } else if (value instanceof Decimal128) {
            return FieldType.NUMBER_DECIMAL;
        } else if (value instanceof Boolean) {
            return FieldType.BOOLEAN;
        } else if (value instanceof Date) {
            return FieldType.DATE;
        } else if (value instanceof ObjectId) {
            return FieldType.OBJECT_ID;
        } else if (value instanceof DBRef) {
            return FieldType.DBREF;
        } else if (value instanceof UUID) {
            return FieldType.UUID;
        } else if (value instanceof byte[] || value instanceof Binary) {
            return FieldType.BINARY;
        } else if (value instanceof Pattern || value instanceof BsonRegularExpression) {
            return FieldType.REGEX;
        } else if (value instanceof BSONTimestamp || value instanceof BsonTimestamp) {
            return FieldType.TIMESTAMP;
        } else if (value instanceof CodeWScope) {
            return FieldType.CODE_WITH_SCOPE;
        } else if (value instanceof Code) {
            return FieldType.CODE;
        } else if (value instanceof Symbol) {
            return FieldType.SYMBOL;
        } else if (value instanceof MinKey) {
            return FieldType.MIN_KEY;
        } else if (value instanceof MaxKey) {
            return FieldType.MAX_KEY;
        } else if (value instanceof List) {
            return FieldType.ARRAY;
        } else if (value instanceof BSONObject || value instanceof Map) {
            return FieldType.OBJECT;
        }
        // Any class not listed above, for example a Character, falls back to STRING.
        return FieldType.STRING;
    }
}
