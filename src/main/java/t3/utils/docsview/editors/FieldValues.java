package t3.utils.docsview.editors;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bson.BSONObject;
import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.MongoJsonWriter;
import t3.utils.mongodb.json.MongoJsonWriter.Mode;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * The text a value is edited as, and the value of a type that an edited text stands for.
 * Strings, numbers and booleans are edited plainly, dates as ISO-8601 text in UTC, objects and
 * arrays as indented JSON and the other types in the mongo shell's syntax, e.g. ObjectId("...").
 */
public final class FieldValues {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    private FieldValues() {
    }

    /**
     * The text the field's value is edited as.
     */
    public static String toText(Field field) {
        Object value = field.getValue();
        switch (field.getType()) {
            case OBJECT:
            case ARRAY:
                return new MongoJsonWriter(Mode.SHELL, true).write(field);
            case STRING:
                return value == null ? "" : value.toString();
            case SYMBOL:
                return ((Symbol) value).getSymbol();
            case CODE:
                return ((Code) value).getCode();
            case DATE:
                return ISO.format(Instant.ofEpochMilli(((Date) value).getTime()));
            case NUMBER_INT:
            case NUMBER_LONG:
            case DOUBLE:
            case NUMBER_DECIMAL:
            case BOOLEAN:
            case NULL:
                return String.valueOf(value);
            default:
                return new MongoJsonWriter(Mode.SHELL, false).write(value);
        }
    }

    /**
     * The value of the type that the text stands for.
     *
     * @throws IllegalArgumentException if the text is no value of that type; its message says so
     */
    public static Object parse(FieldType type, String text) {
        String trimmed = text.trim();
        try {
            switch (type) {
                case STRING:
                    return text;
                case SYMBOL:
                    return new Symbol(text);
                case CODE:
                    return new Code(text);
                case NUMBER_INT:
                    return Integer.parseInt(trimmed);
                case NUMBER_LONG:
                    return Long.parseLong(trimmed);
                case DOUBLE:
                    return trimmed.matches("-?Infinity|NaN") ? Double.parseDouble(trimmed)
                            : new BigDecimal(trimmed).doubleValue();
                case NUMBER_DECIMAL:
                    return Decimal128.parse(trimmed);
                case BOOLEAN:
                    if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
                        return Boolean.valueOf(trimmed.toLowerCase(Locale.ROOT));
                    }
                    break;
                case OBJECT_ID:
                    if (trimmed.matches("[0-9a-fA-F]{24}")) {
                        return new ObjectId(trimmed);
                    }
                    return shellValue(type, trimmed);
                case DATE:
                    return shellValue(type, trimmed.matches("\\d.*") ? "ISODate(\"" + trimmed + "\")" : trimmed);
                default:
                    return shellValue(type, trimmed);
            }
        } catch (NumberFormatException | JsonParseException e) {
            // reported below
        }
        throw new IllegalArgumentException("'" + text + "' is not a valid value of type " + type.getDisplayName() + ".");
    }

    private static Object shellValue(FieldType type, String text) throws JsonParseException {
        Object value = new JsonParserMongoDB().parse("{\"v\": " + text + "\n}").get("v");
        if (MongoConverter.typeOf(value) != type) {
            throw new JsonParseException("type", 0, 1, 1);
        }
        return value;
    }

    /**
     * The field's value as the driver writes it: objects and arrays with their embedded fields.
     */
    public static Object toDriverValue(Field field) {
        if (!(field instanceof ObjectField)) {
            return field.getValue();
        }
        boolean isArray = field.getType() == FieldType.ARRAY;
        BSONObject object = isArray ? new BasicDBList() : new BasicDBObject();
        int index = 0;
        for (Field member : ((ObjectField) field).getFields()) {
            object.put(isArray ? String.valueOf(index++) : member.getName(), toDriverValue(member));
        }
        return object;
    }

    /**
     * The documents of a text: one document, an array of documents, or documents one after the
     * other (as Copy Document(s) and the JSON view write them), with or without commas between.
     *
     * @throws JsonParseException if the text holds anything else
     */
    public static List<DBObject> parseDocuments(String text) throws JsonParseException {
        JsonParserMongoDB parser = new JsonParserMongoDB();
        List<DBObject> docs = new ArrayList<>();
        String rest = text;
        while (docs.isEmpty() || !rest.replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", "").trim().isEmpty()) {
            DBObject parsed;
            try {
                parsed = parser.parse(rest);
                rest = "";
            } catch (JsonParseException e) {
                if (!e.getMessage().startsWith("Unexpected text after")) {
                    throw e;
                }
                parsed = parser.parse(rest.substring(0, e.getErrPos()));
                rest = rest.substring(e.getErrPos()).replaceFirst("^\\s*,", "");
            }
            for (Object doc : parsed instanceof List ? (List<?>) parsed : List.of(parsed)) {
                if (!(doc instanceof DBObject) || doc instanceof List) {
                    throw new JsonParseException("An array must hold documents only", 0, 1, 1);
                }
                docs.add((DBObject) doc);
            }
        }
        return docs;
    }
}
