/*
 * Checks JsonParserMongoDB on shell syntax, on extended JSON and on malformed text, and sends a
 * parsed document through three DBValueConverter serializers and back. Parsed values are compared
 * with the BSON or Java objects they must become, such as ObjectId, Date, Long, Decimal128 and
 * BSONTimestamp. Errors are checked for the row, column and position they report.
 */
package t3.utils.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.bson.BsonRegularExpression;
import org.bson.types.BSONTimestamp;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import t3.utils.DBValueConverter;
import t3.utils.export.ExportFormat;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

class JsonParserMongoDBTest {

    private final JsonParserMongoDB parser = new JsonParserMongoDB();

    @Test
    void shellTypesBecomeTheirBsonTypes() throws Exception {
        // The input mixes quote styles, a quoted key, a line comment, a trailing comma in an array
        // and new Date, all of which must parse.
        DBObject doc = parser.parse("{_id: ObjectId(\"5f1d7a2b9c8e4a0012345678\"), 'd': ISODate(\"2020-01-02T03:04:05.678+01:00\"),"
                + " l: NumberLong(\"9007199254740993\"), i: NumberInt(5), dec: NumberDecimal(\"1.10\"), ts: Timestamp(5, 1),"
                + " b: BinData(0, \"AQI=\"), re: /a\\/b+[/]c/gi, n: 7, big: 3000000000, x: 1.5, e: 2e3, s: 'it\\'s', // comment\n"
                + " t: true, nil: null, arr: [1, 'two', {three: 3},], nd: new Date(0), mk: MinKey}");
        assertEquals(new ObjectId("5f1d7a2b9c8e4a0012345678"), doc.get("_id"));
        // The offset is applied: 03:04:05.678 at +01:00 is 02:04:05.678 UTC, which is this
        // millisecond count.
        assertEquals(1577930645678L, ((Date) doc.get("d")).getTime());
        // The quoted long is one more than 2^53, so it comes through only if it is never held as a
        // double.
        assertEquals(9007199254740993L, doc.get("l"));
        assertEquals(5, doc.get("i"));
        assertEquals(new Decimal128(new java.math.BigDecimal("1.10")), doc.get("dec"));
        assertEquals(new BSONTimestamp(5, 1), doc.get("ts"));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) doc.get("b"));
        // The escaped slash comes out unescaped, and the g flag is dropped while i stays.
        assertEquals(new BsonRegularExpression("a/b+[/]c", "i"), doc.get("re"));
        assertEquals(7, doc.get("n"));
        // A bare integer beyond the int range becomes a Long, while 7 stays an Integer and 2e3
        // becomes a double.
        assertEquals(3000000000L, doc.get("big"));
        assertEquals(1.5, doc.get("x"));
        assertEquals(2000.0, doc.get("e"));
        assertEquals("it's", doc.get("s"));
        assertEquals(true, doc.get("t"));
        assertNull(doc.get("nil"));
        BasicDBList arr = (BasicDBList) doc.get("arr");
        assertEquals(3, arr.size());
        assertEquals(3, ((DBObject) arr.get(2)).get("three"));
        assertEquals(new Date(0), doc.get("nd"));
        assertInstanceOf(org.bson.types.MinKey.class, doc.get("mk"));
    }

    @Test
    void extendedJsonIsConvertedAndQueryOperatorsStay() throws Exception {
        // Wrappers such as $oid, $date and $numberLong turn into their values, while the $gt, $lt
        // and $regex objects stay documents.
        DBObject doc = parser.parse("{\"a\": {\"$oid\": \"5f1d7a2b9c8e4a0012345678\"}, \"d\": {\"$date\": \"1970-01-01T00:00:01Z\"},"
                + " \"l\": {\"$numberLong\": \"12\"}, \"q\": {\"$gt\": 1, \"$lt\": 5}, \"r\": {\"$regex\": \"a\", \"$options\": \"i\"}}");
        assertEquals(new ObjectId("5f1d7a2b9c8e4a0012345678"), doc.get("a"));
        assertEquals(new Date(1000), doc.get("d"));
        assertEquals(12L, doc.get("l"));
        assertEquals(2, ((DBObject) doc.get("q")).keySet().size());
        assertEquals("a", ((DBObject) doc.get("r")).get("$regex"));
    }

    @Test
    void errorsTellWhereTheyAre() {
        JsonParseException e = assertThrows(JsonParseException.class, () -> parser.parse("{a: 1,\n  b: }"));
        // Row and column count from 1, position from 0: the closing brace is in row 2, column 6,
        // at character 12.
        assertEquals(2, e.getErrRow());
        assertEquals(6, e.getErrCol());
        assertEquals(12, e.getErrPos());

        // An unquoted word used as a value is named in the message, and the position 7 is its
        // first letter.
        e = assertThrows(JsonParseException.class, () -> parser.parse("{name: John}"));
        assertTrue(e.getMessage().contains("John"), e.getMessage());
        assertEquals(7, e.getErrPos());

        // Also refused: an ObjectId with too few hex digits, text after the document, an open
        // string, a mismatched bracket, blank input, a top level that is not a document, a
        // fractional NumberInt, a top-level $oid wrapper, month 13 and 30 February.
        assertThrows(JsonParseException.class, () -> parser.parse("{a: ObjectId(\"123\")}"));
        assertThrows(JsonParseException.class, () -> parser.parse("{a: 1} x"));
        assertThrows(JsonParseException.class, () -> parser.parse("{a: 'open"));
        assertThrows(JsonParseException.class, () -> parser.parse("{a: [1, 2}"));
        assertThrows(JsonParseException.class, () -> parser.parse("   "));
        assertThrows(JsonParseException.class, () -> parser.parse("5"));
        assertThrows(JsonParseException.class, () -> parser.parse("{a: NumberInt(\"1.5\")}"));
        assertThrows(JsonParseException.class, () -> parser.parse("{\"$oid\": \"5f1d7a2b9c8e4a0012345678\"}"));
        assertThrows(JsonParseException.class, () -> parser.parse("{a: ISODate(\"2020-13-01\")}"));
        assertThrows(JsonParseException.class, () -> parser.parse("{a: {\"$date\": \"2020-02-30T00:00:00Z\"}}"));
    }

    @Test
    void serializedDocumentsParseBackToTheSameValues() throws Exception {
        // Holds values that JSON has no plain form for: a long above 2^53, a quote and a newline
        // in a string, an empty document and array, a UUID, a DBRef, MaxKey and NaN.
        String text = "{_id: ObjectId(\"5f1d7a2b9c8e4a0012345678\"), d: ISODate(\"2021-06-30T12:00:00.125Z\"), l: NumberLong(42),"
                + " big: NumberLong(\"9007199254740993\"), x: 2.0, i: 2, dec: NumberDecimal(\"0.1\"), ts: Timestamp(7, 3),"
                + " bin: BinData(4, \"AAECAwQFBgcICQoLDA0ODw==\"), re: /^a.c$/m, s: \"q\\\"uote\\n\", nested: {arr: [1, [2], {}], e: []},"
                + " u: UUID(\"00112233-4455-6677-8899-aabbccddeeff\"), ref: DBRef(\"c\", 5), mk: MaxKey, nan: NaN}";
        DBObject original = parser.parse(text);
        DBValueConverter converter = new DBValueConverter();
        for (DBValueConverter.Serializer serializer : new DBValueConverter.Serializer[] { converter.getJsonSerializer(),
                converter.getSerializer(ExportFormat.JSON_MONGOEXPORT), converter.getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE) }) {
            String written = serializer.serialize(original).text;
            DBObject back = parser.parse(written);
            // The written text is the message, so a failure shows the whole serialized form.
            assertEquals(original.keySet(), back.keySet(), written);
            for (String key : original.keySet()) {
                Object expected = original.get(key);
                Object actual = back.get(key);
                // Byte arrays compare by identity in equals, so BinData values need
                // assertArrayEquals.
                if (expected instanceof byte[]) {
                    assertArrayEquals((byte[]) expected, (byte[]) actual, key);
                } else {
                    assertEquals(expected, actual, key + " in " + written);
                }
            }
        }
    }
}
