/*
 * Tests Comparison: compare pairs the documents of two lists by _id and rates each pair as a
 * SyncType, and compareFields rates each top-level field of one pair the same way.
 */
package t3.datacomp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.datacomp.data.Comparison;
import t3.utils.document.SyncType;

class ComparisonTest {

    private static BasicDBObject doc(Object id) {
        return new BasicDBObject("_id", id);
    }

    /**
     * Each entry of getDocuments is a source/target pair with null on the missing side, so the _id
     * comes from whichever side is present.
     */
    private static List<Object> ids(Comparison comparison, SyncType type) {
        return comparison.getDocuments(type).stream().map(p -> (p[0] != null ? p[0] : p[1]).get("_id")).toList();
    }

    @Test
    void documentsAreMatchedByIdWhateverTheirOrderAndTheIdsType() {
        // The string "3" and the number 3 do not pair, so they come out source-only and
        // target-only; id 1 differs because a is an int in source and a long in target.
        List<DBObject> source = List.of(doc(1).append("a", 1), doc(2).append("a", 2), doc("3"));
        List<DBObject> target = List.of(doc(3), doc(2).append("a", 2), doc(1).append("a", 1L));
        Comparison comparison = Comparison.compare(source, target);
        assertEquals(List.of("3"), ids(comparison, SyncType.SOURCE_ONLY));
        assertEquals(List.of(3), ids(comparison, SyncType.TARGET_ONLY));
        assertEquals(List.of(1), ids(comparison, SyncType.DIFFERENT));
        assertEquals(List.of(2), ids(comparison, SyncType.EQUAL));
    }

    @Test
    void fieldsCompareByPresenceAndValueButNotByKeyOrder() {
        BasicDBList ab = new BasicDBList();
        ab.addAll(List.of("a", "b"));
        BasicDBList ba = new BasicDBList();
        ba.addAll(List.of("b", "a"));
        // Nested keys in another order count as equal, a list in another order as different, equal
        // byte arrays as equal, and a key holding null still counts as present.
        DBObject source = doc(1).append("nested", new BasicDBObject("x", 1).append("y", 2)).append("list", ab)
                .append("bytes", new byte[] { 1 }).append("gone", null);
        DBObject target = doc(1).append("bytes", new byte[] { 1 }).append("list", ba)
                .append("nested", new BasicDBObject("y", 2).append("x", 1)).append("new", "n");
        assertEquals(Map.of("_id", SyncType.EQUAL, "nested", SyncType.EQUAL, "list", SyncType.DIFFERENT, "bytes", SyncType.EQUAL,
                "gone", SyncType.SOURCE_ONLY, "new", SyncType.TARGET_ONLY), Comparison.compareFields(source, target));
        // Map.of ignores order, so the order is checked on its own: source keys as in source, then
        // target-only keys.
        assertEquals(List.of("_id", "nested", "list", "bytes", "gone", "new"), List.copyOf(Comparison.compareFields(source, target).keySet()));
        // A null source makes every target field target-only.
        assertEquals(Map.of("_id", SyncType.TARGET_ONLY), Comparison.compareFields(null, doc(1)));
    }
}
