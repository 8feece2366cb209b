/*
 * Checks how MongoConverter turns a parsed DBObject into a Document tree of Field and ObjectField
 * nodes, and how paths, the root and the _id are reached from any node in it. It also checks that
 * a Document made from an ObjectField is a separate copy, that DocsContainer finds documents by
 * _id, and how values are rendered as one-line display text and by the export serializers.
 */
package t3.utils.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;

import t3.utils.DBValueConverter;
import t3.utils.export.ExportFormat;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

class DocumentTest {

    private Document convert(String json) throws Exception {
        return MongoConverter.convertToDocument(new JsonParserMongoDB().parse(json), "(1) doc");
    }

    @Test
    void nestedDocumentsAndArraysKeepTheirShapeAndPaths() throws Exception {
        Document doc = convert("{_id: 7, address: {city: 'Oslo', geo: [10.7, 59.9]}, tags: ['a', {k: NumberLong(1)}]}");
        ObjectField address = (ObjectField) doc.getField("address");
        assertEquals(FieldType.OBJECT, address.getType());
        ObjectField geo = (ObjectField) address.getField("geo");
        assertEquals(FieldType.ARRAY, geo.getType());
        // Array elements become children of an ObjectField of type ARRAY, named by their index, so
        // the second number is the field "1".
        Field lat = geo.getField("1");
        assertEquals(FieldType.DOUBLE, lat.getType());
        assertEquals("address.geo.1", lat.getPathName());
        // The field path has one entry per name in address.geo.1; the document itself is not among
        // them, and its own path name is empty.
        assertEquals(3, lat.getFieldPath().size());
        assertSame(doc, lat.getDocRoot());
        // Any nested field reaches the _id of its root document, here 7.
        assertEquals(7, lat.getDocIdValue());
        assertEquals("", doc.getPathName());
        Field k = ((ObjectField) ((ObjectField) doc.getField("tags")).getField("1")).getField("k");
        assertEquals(FieldType.NUMBER_LONG, k.getType());
        assertEquals("tags.1.k", k.getPathName());

        // With false the walk enters embedded documents but not arrays, so geo and tags appear
        // without their elements; true adds geo.0, geo.1, tags.0, tags.1 and tags.1.k, giving 5 +
        // 5 = 10.
        assertEquals("_id address address.city address.geo tags",
                doc.getEmbeddedFields(false).stream().map(Field::getPathName).collect(Collectors.joining(" ")));
        assertEquals(10, doc.getEmbeddedFields(true).size());
    }

    @Test
    void copiesAreIndependentAndDocumentsAreFoundById() throws Exception {
        Document doc = convert("{_id: 'x', filter: {a: 1}}");
        // The Document built from the filter field has its own list of fields, so removing "a"
        // from the copy leaves the original's one field in place.
        Document copy = new Document((ObjectField) doc.getField("filter"));
        copy.removeField("a");
        assertEquals(1, ((ObjectField) doc.getField("filter")).getFields().size());

        DocsContainer container = new DocsContainer("coll");
        container.addItem(convert("{_id: 'y'}"));
        container.addItem(doc);
        // Lookup matches the _id value and returns the very instance that was added; an unknown id
        // gives null.
        assertSame(doc, container.getDocumentById("x"));
        assertNull(container.getDocumentById("z"));
    }

    @Test
    void valuesAreShownOnOneLineInTheDisplayZone() throws Exception {
        DBValueConverter converter = new MongoConverter();
        Document doc = convert("{d: ISODate('2020-05-06T07:08:09.010Z'), s: 'two\\nlines', o: {a: 1, b: 2}, a: [1]}");
        // The display form writes a date as UTC ISO text with milliseconds, escapes a newline as
        // backslash n, and sums up documents and arrays by their size, with the singular word for
        // one element.
        assertEquals("2020-05-06T07:08:09.010Z", converter.convertValueToString(doc.getField("d")));
        assertEquals("two\\nlines", converter.convertValueToString(doc.getField("s")));
        assertEquals("{ 2 fields }", converter.convertValueToString(doc.getField("o")));
        assertEquals("[ 1 element ]", converter.convertValueToString(doc.getField("a")));
        // Mongoexport JSON wraps a date in $date.
        assertEquals("{\"d\":{\"$date\":\"2020-05-06T07:08:09.010Z\"}}",
                converter.getSerializer(ExportFormat.JSON_MONGOEXPORT).serialize(new BasicDBObject("d", new Date(1588748889010L))).text);
        // CSV keeps the real newline that the display form escapes.
        assertEquals("two\nlines", converter.getSerializer(ExportFormat.CSV).serialize(doc.getField("s")).text);
    }
}
