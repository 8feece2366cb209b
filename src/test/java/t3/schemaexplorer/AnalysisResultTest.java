/*
 * Checks how AnalysisResult tallies documents by dotted field path. Each child records how many
 * documents hold the field and a count per BSON type, with objects inside an array read as if they
 * were nested objects. rows walks the tree depth-first, listing a field before its children.
 */
package t3.schemaexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import t3.schemaexplorer.data.AnalysisResult;

class AnalysisResultTest {

    private static List<String> rows(AnalysisResult node) {
        List<String> rows = new ArrayList<>();
        for (AnalysisResult field : node.getChildren()) {
            rows.add(field.getField() + " " + field.getCount() + " " + field.getTypes());
            rows.addAll(rows(field));
        }
        return rows;
    }

    @Test
    void eachDocumentCountsOnceForAFieldAndEachOfItsTypes() {
        BasicDBList array = new BasicDBList();
        array.add(new BasicDBObject("b", 1));
        array.add(new BasicDBObject("b", 2));
        array.add(List.of(new BasicDBObject("deep", 1)));
        AnalysisResult root = new AnalysisResult("db", "c", null);
        root.addDocument(new BasicDBObject("a", new BasicDBObject("b", 1)));
        root.addDocument(new BasicDBObject("a", new BasicDBObject("b", "x").append("c", null)));
        root.addDocument(new BasicDBObject("a", array));
        root.addDocument(new BasicDBObject("z", 5L));
        assertEquals(4, root.getCount());
        // a.b is 3: an Int32 in the first document, a String in the second, and the array's two b
        // values counted once for the third. The list nested inside the array adds no field, a.c
        // counts null as Null, and 5L is an Int64.
        assertEquals(List.of("a 3 {Array=1, Object=2}", "a.b 3 {Int32=2, String=1}", "a.c 1 {Null=1}", "z 1 {Int64=1}"),
                rows(root));
    }
}
