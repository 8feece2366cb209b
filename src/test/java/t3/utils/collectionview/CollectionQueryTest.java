/*
 * Tests CollectionQuery, which parses the filter, projection and sort texts of the collection view
 * and fetches one page as a QueryResult. The static paging helpers are checked with plain numbers.
 * fetch runs against a StandInMongoServer started once for the class. It holds seven documents
 * with _id 1 to 7 and n = _id % 3.
 */
package t3.utils.collectionview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import t3.stubs.StandInMongoServer;
import t3.utils.QueryResult;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParseException;

class CollectionQueryTest {

    private static StandInMongoServer server;
    private static MongoClient client;
    private static DBCollection coll;

    @BeforeAll
    static void start() {
        server = new StandInMongoServer();
        // start(0) returns the port the server listens on, and the client connects to it.
        client = new MongoClient(new ServerAddress("127.0.0.1", server.start(0)));
        coll = client.getDB("shop").getCollection("items");
        for (int i = 1; i <= 7; i++) {
            // n is 0 for _id 3 and 6, so the filter n > 0 matches five documents.
            coll.insert(new BasicDBObject("_id", i).append("n", i % 3).append("name", "item" + i));
        }
    }

    @AfterAll
    static void stop() {
        client.close();
        server.stop();
    }

    @Test
    void pagingStaysWithinSkipAndLimit() {
        // The arguments read as limit, page start and page size. With a limit of 5, a page from 4
        // holds 1 document and a page from 6 holds none. A limit of 0 puts no cap on the page.
        assertEquals(2, CollectionQuery.pageLimit(5, 2, 2));
        assertEquals(1, CollectionQuery.pageLimit(5, 4, 2));
        assertEquals(0, CollectionQuery.pageLimit(5, 6, 2));
        assertEquals(50, CollectionQuery.pageLimit(0, 100, 50));
        // Skipping 1 of 7 leaves 6, capped by the limit at 5. Skipping past the end gives 0.
        assertEquals(5, CollectionQuery.resultCount(7, 1, 5));
        assertEquals(0, CollectionQuery.resultCount(3, 5, 0));
        // With page size 2, pages start at 0, 2 and 4 for both 5 and 6 results.
        assertEquals(4, CollectionQuery.lastPageStart(5, 2));
        assertEquals(4, CollectionQuery.lastPageStart(6, 2));
        assertEquals(0, CollectionQuery.lastPageStart(0, 2));
        assertEquals(0, CollectionQuery.previousPageStart(1, 2));
        assertTrue(CollectionQuery.hasNextPage(5, 2, 2, 2));
        assertFalse(CollectionQuery.hasNextPage(5, 4, 1, 2));
        // With a total of -1, the answer rests on whether the page came back full: 2 of 2 means
        // more may follow, 1 of 2 means none.
        assertTrue(CollectionQuery.hasNextPage(-1, 0, 2, 2));
        assertFalse(CollectionQuery.hasNextPage(-1, 0, 1, 2));
    }

    @Test
    void aPageOfAQueryHoldsItsDocumentsAndTheTotal() throws Exception {
        // Skip 1 and limit 5 over descending _id select 6 down to 2. The page at 2 of size 2 holds
        // 4 and 3, each named by its one-based result position with its _id. The total counts
        // five, not seven.
        CollectionQuery query = CollectionQuery.parse("", "", "{_id: -1}", 1, 5);
        QueryResult page = query.fetch(coll, 2, 2);
        assertEquals("(3) 4 (4) 3", page.getDocsContainer().getItems().stream().map(Field::getName).collect(Collectors.joining(" ")));
        assertEquals(5, page.getTotalCount());
        assertEquals(2, page.getPageStart());
        assertEquals("items", page.getCollection());

        QueryResult filtered = CollectionQuery.parse("{n: {$gt: 0}}", "{name: 1}", "{_id: 1}", 0, 0).fetch(coll, 0, 3);
        assertEquals(5, filtered.getTotalCount());
        // Projecting name still brings _id, and it comes first.
        ObjectField first = (ObjectField) filtered.getDocsContainer().getItems().get(0);
        assertEquals("_id name", first.getFields().stream().map(Field::getName).collect(Collectors.joining(" ")));
        assertTrue(CollectionQuery.parse("", "{name: 1}", "", 0, 0).hasProjection());
    }

    @Test
    void anInvalidPartIsNamedInTheError() {
        JsonParseException e = assertThrows(JsonParseException.class, () -> CollectionQuery.parse("{}", "{a: }", "", 0, 0));
        // The message starts with the part at fault, here the projection.
        assertTrue(e.getMessage().startsWith("Projection:"), e.getMessage());
        // A filter that parses as an array is rejected.
        assertThrows(JsonParseException.class, () -> CollectionQuery.parse("[1]", "", "", 0, 0));
        // A negative skip throws IllegalArgumentException, not a parse error.
        assertThrows(IllegalArgumentException.class, () -> CollectionQuery.parse("", "", "", -1, 0));
    }
}
