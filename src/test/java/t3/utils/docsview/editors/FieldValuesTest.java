/*
 * Checks FieldValues, which turns the text typed for a field into a value of a chosen FieldType,
 * turns a field back into such text and into a driver value, and reads pasted text into a list of
 * documents. The first test gives each type text it must accept and text it must refuse. The
 * second runs every field of a parsed document through toText, parse and toDriverValue and
 * compares the results as shell JSON. The third covers comments and separators between pasted
 * documents.
 */
package t3.utils.docsview.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.MongoJsonWriter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

class FieldValuesTest {

    /**
     * Comparing shell-mode JSON instead of the objects makes values such as the byte array of
     * BinData compare by content.
     */
    private static final MongoJsonWriter SHELL = new MongoJsonWriter(MongoJsonWriter.Mode.SHELL, false);

    @Test
    void textIsTakenOnlyAsAValueOfTheTypeChosen() {
        // Surrounding spaces are dropped for numbers, but the STRING case below keeps them.
        assertEquals(5, FieldValues.parse(FieldType.NUMBER_INT, " 5 "));
        assertEquals(12345678901L, FieldValues.parse(FieldType.NUMBER_LONG, "12345678901"));
        assertEquals(Double.NaN, FieldValues.parse(FieldType.DOUBLE, "NaN"));
        assertEquals(Decimal128.parse("1.10"), FieldValues.parse(FieldType.NUMBER_DECIMAL, "1.10"));
        assertEquals(true, FieldValues.parse(FieldType.BOOLEAN, "TRUE"));
        assertEquals(new Date(1717113600000L), FieldValues.parse(FieldType.DATE, "2024-05-31"));
        assertEquals(new Date(1717149600000L), FieldValues.parse(FieldType.DATE, "2024-05-31T12:00:00.000+02:00"));
        assertEquals(new Date(1717149600000L), FieldValues.parse(FieldType.DATE, "ISODate(\"2024-05-31T10:00:00Z\")"));
        ObjectId id = new ObjectId();
        assertEquals(id, FieldValues.parse(FieldType.OBJECT_ID, id.toHexString()));
        assertEquals(id, FieldValues.parse(FieldType.OBJECT_ID, "ObjectId('" + id.toHexString() + "')"));
        assertEquals(new BasicDBObject("a", 1), FieldValues.parse(FieldType.OBJECT, "{a: 1}"));
        assertEquals(null, FieldValues.parse(FieldType.NULL, "null"));
        assertEquals(" x ", FieldValues.parse(FieldType.STRING, " x "));
        // Each pair names a type and text it must refuse: 3000000000 is beyond the int range, 5.5
        // is not whole, and an ISODate wrapper is not accepted as an ObjectId.
        for (String[] refused : new String[][] { { "NUMBER_INT", "abc" }, { "NUMBER_INT", "5.5" }, { "NUMBER_INT", "3000000000" },
                { "DOUBLE", "1d" }, { "BOOLEAN", "yes" }, { "DATE", "31.05.2024" }, { "OBJECT_ID", "ISODate('2024-05-31')" },
                { "OBJECT", "[1]" }, { "ARRAY", "{a: 1}" }, { "NULL", "0" } }) {
            FieldType type = FieldType.valueOf(refused[0]);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> FieldValues.parse(type, refused[1]),
                    refused[1]);
            // The message is checked exactly: the text in single quotes, then the type's display
            // name and a full stop.
            assertEquals("'" + refused[1] + "' is not a valid value of type " + type.getDisplayName() + ".", e.getMessage());
        }
    }

    @Test
    void everyValueIsEditedAsTextThatGivesItBackAndWrittenBackAsItWasRead() throws Exception {
        // One field per kind of value, from a string with an escaped newline to MinKey, a regex,
        // binary data and arrays nested in documents, so the round trip covers each of them.
        DBObject read = new JsonParserMongoDB().parse("{s: 'a\\nb', i: 1, l: NumberLong(2), d: 2.5, dec: NumberDecimal('1.5'),"
                + " b: false, date: ISODate('2024-05-31T10:00:00.123Z'), oid: ObjectId('5f0c4e0b9d1a2b3c4d5e6f70'), n: null,"
                + " re: /a.b/i, ts: Timestamp(5, 1), bin: BinData(0, 'AQI='), u: UUID('0123456789abcdef0123456789abcdef'),"
                + " code: Code('x = 1'), min: MinKey, o: {a: [1, {b: 2}]}, arr: [[1], {c: 'd'}]}");
        Document document = MongoConverter.convertToDocument(read, "");
        for (Field field : document.getFields()) {
            // The field's edit text is parsed again with the field's own type and must give the
            // same shell JSON as the field's driver value.
            Object value = FieldValues.parse(field.getType(), FieldValues.toText(field));
            assertEquals(SHELL.write(FieldValues.toDriverValue(field)), SHELL.write(value), field.getName());
        }
        // Converting the whole Document back must give an object equal to the one first read, so
        // nothing is lost on the way through Document.
        assertEquals(read, FieldValues.toDriverValue(document));
    }

    @Test
    void pastedTextHoldsDocumentsOneAfterTheOtherOrInAnArray() throws Exception {
        // Block and line comments and blank lines may sit between documents, and a comma may
        // separate them.
        List<DBObject> docs = FieldValues.parseDocuments("/* 1 */\n{_id: 1}\n\n/* 2 */\n{_id: 2}, {_id: 3}\n// end");
        assertEquals(List.of(new BasicDBObject("_id", 1), new BasicDBObject("_id", 2), new BasicDBObject("_id", 3)), docs);
        // An array counts as its elements, so two from the array plus one after it make a list of
        // three.
        assertEquals(2, FieldValues.parseDocuments("[{a: 1}, {a: 2}] {a: 3}").size() - 1);
        // Every element of a pasted array must be a document; trailing text that is not a document
        // and input with no document at all are refused as well.
        assertThrows(JsonParseException.class, () -> FieldValues.parseDocuments("[{a: 1}, 2]"));
        assertThrows(JsonParseException.class, () -> FieldValues.parseDocuments("{a: 1} x"));
        assertThrows(JsonParseException.class, () -> FieldValues.parseDocuments("  "));
    }
}
