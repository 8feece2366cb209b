/*
 * Writes documents through DocumentText.DocWriter and reads them back with parseJson and parseCsv,
 * so every format is checked as a round trip. DOC holds one value of each kind that needs care: a
 * string with a comma, quotes and a newline, an int beside a long, a double, a date, a
 * subdocument, a list, and digits with a leading zero. Error messages must name the line where the
 * text goes wrong. The insertion modes are run through a MongoClient against the server the test
 * starts.
 */
package t3.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.stubs.StandInMongoServer;
import t3.utils.json.JsonParseException;

/**
 * The export formats written and read back, their errors, and the insertion modes.
 */
class DocumentTextTest {

    /**
     * The list is added empty here and filled in the static block below.
     */
    private static final DBObject DOC = new BasicDBObject("_id", new ObjectId("5f1d0c3e8a0b4c2d3e4f5a6b"))
            .append("name", "a, \"quoted\"\nline").append("n", 5).append("big", 5L).append("x", 2.0)
            .append("when", new Date(1600000000000L)).append("sub", new BasicDBObject("k", true))
            .append("list", new BasicDBList()).append("zip", "00123");

    static {
        ((BasicDBList) DOC.get("list")).addAll(List.of(1, "two"));
    }

    /**
     * The writer is closed by try-with-resources before the output is read, so whatever close
     * adds, such as the closing bracket of an array, is in the text.
     */
    private static String write(ExportFormat format, Object options, DBObject... docs) throws Exception {
        StringWriter out = new StringWriter();
        try (DocumentText.DocWriter writer = new DocumentText.DocWriter(out, format, options)) {
            for (DBObject doc : docs) {
                writer.write(doc);
            }
        }
        return out.toString();
    }

    @Test
    void everyJsonFormatReadsBackAsTheSameDocuments() throws Exception {
        JsonOptions array = new JsonOptions();
        array.asArray = true;
        DBObject second = new BasicDBObject("_id", 2);
        for (ExportFormat format : List.of(ExportFormat.JSON_MONGO_SHELL, ExportFormat.JSON_MONGOEXPORT,
                ExportFormat.JSON_SIMPLE_MULTILINE)) {
            for (JsonOptions options : List.of(new JsonOptions(), array)) {
                // For each format, documents written one after another and in array form must
                // parse back into equal DBObjects, int and long kept apart and the date intact.
                assertEquals(List.of(DOC, second), DocumentText.parseJson(write(format, options, DOC, second)), format.name());
            }
        }
        // Shell JSON puts each document on one line, so two documents give two lines although the
        // name holds a newline.
        assertEquals(2, write(ExportFormat.JSON_MONGO_SHELL, new JsonOptions(), DOC, second).split("\n").length);
        // With no documents, array mode still writes the brackets, followed by a newline.
        assertEquals("[]\n", write(ExportFormat.JSON_MONGOEXPORT, array));
    }

    @Test
    void csvWritesTheFieldsQuotedWhereNeededAndReadsBackTypedValues() throws Exception {
        CsvOptions options = new CsvOptions();
        // Values that are not plain text are written as mongoexport JSON and quoted, with inner
        // quotes doubled; n, x and zip stay bare, sub.k reaches into the subdocument, and a
        // missing field gives an empty value at the end of the row.
        options.fields = List.of("_id", "name", "n", "big", "x", "when", "sub", "list", "zip", "sub.k", "missing");
        String csv = write(ExportFormat.CSV, options, DOC);
        assertEquals("_id,name,n,big,x,when,sub,list,zip,sub.k,missing\n"
                + "\"{\"\"$oid\"\":\"\"5f1d0c3e8a0b4c2d3e4f5a6b\"\"}\",\"a, \"\"quoted\"\"\nline\",5,"
                + "\"{\"\"$numberLong\"\":\"\"5\"\"}\",2.0,\"{\"\"$date\"\":\"\"2020-09-13T12:26:40.000Z\"\"}\","
                + "\"{\"\"k\"\":true}\",\"[1,\"\"two\"\"]\",00123,true,\n", csv);
        // Reading back uses the field list without sub.k and missing, which DOC does not hold as
        // top-level fields; the JSON values regain their types while 00123 stays a string.
        options.fields = List.of("_id", "name", "n", "big", "x", "when", "sub", "list", "zip");
        assertEquals(List.of(DOC), DocumentText.parseCsv(write(ExportFormat.CSV, options, DOC), options));
        options.delimiter = ';';
        options.header = false;
        options.fields = List.of("a.b", "c");
        // With the header off, the given fields name the columns, a dotted name builds a nested
        // document, 1e3 stays text, and the CRLF ending and the blank line after it add no
        // document.
        assertEquals(List.of(new BasicDBObject("a", new BasicDBObject("b", "1e3")).append("c", "pen")),
                DocumentText.parseCsv("1e3;pen\r\n\n", options));
    }

    @Test
    void malformedTextNamesTheLine() {
        CsvOptions options = new CsvOptions();
        // Lines count from the header: the third line has one value for two names.
        assertEquals("Line 3: 1 values, but 2 field names",
                assertThrows(IllegalArgumentException.class, () -> DocumentText.parseCsv("a,b\n1,2\n3\n", options)).getMessage());
        // A quote inside an unquoted value, or text after a closing quote, is reported as a quote
        // in the middle of a value.
        assertEquals("Line 2: a quote in the middle of a value",
                assertThrows(IllegalArgumentException.class, () -> DocumentText.parseCsv("a\nx\"y\n", options)).getMessage());
        assertEquals("Line 2: a quote in the middle of a value",
                assertThrows(IllegalArgumentException.class, () -> DocumentText.parseCsv("a\n\"x\"y\n", options)).getMessage());
        // A quote left open to the end of the text is reported at the line where it began.
        assertEquals("Line 2: a quoted value is not closed",
                assertThrows(IllegalArgumentException.class, () -> DocumentText.parseCsv("a\n\"x\n\n", options)).getMessage());
        JsonParseException json = assertThrows(JsonParseException.class,
                () -> DocumentText.parseJson("/* 1 */\n{a: 1}\n{b: 2,\n c: }\n"));
        // The comment fills row 1, so the missing value after c: is on row 4.
        assertEquals(4, json.getErrRow());
        // A bare number after a comma is not a document, and its row counts the blank line before
        // it.
        assertEquals(3, assertThrows(JsonParseException.class, () -> DocumentText.parseJson("{a: 1},\n\n 5")).getErrRow());
        assertThrows(JsonParseException.class, () -> DocumentText.parseJson("[{a: 1}, 2]"));
    }

    @Test
    void insertionModesGiveANewIdOrOverwrite() {
        StandInMongoServer server = new StandInMongoServer();
        // server.start(0) gives the port the client connects to; the server is stopped in finally
        // even when an assertion fails.
        try (MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)))) {
            DBCollection c = client.getDB("db").getCollection("c");
            c.insert(new BasicDBObject("_id", 1).append("v", "old"));
            // The clashing _id 1 gets a new id instead of replacing the old document, so one
            // document grows to three and only one of them holds "new".
            DocumentText.insert(c, List.of(new BasicDBObject("_id", 1).append("v", "new"), new BasicDBObject("_id", 2)),
                    DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH);
            assertEquals(3, c.count());
            assertEquals("old", c.findOne(1).get("v"));
            assertEquals(1, c.count(new BasicDBObject("v", "new")));
            // OVERWRITE_EXISTING replaces _id 1 and inserts the document without _id, so three
            // documents become four.
            DocumentText.insert(c, List.of(new BasicDBObject("_id", 1).append("v", "newer"), new BasicDBObject("v", "x")),
                    DocumentInsertionMode.OVERWRITE_EXISTING);
            assertEquals("newer", c.findOne(1).get("v"));
            assertEquals(4, c.count());
        } finally {
            server.stop();
        }
    }
}
