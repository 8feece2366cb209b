package t3.schemaexplorer.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bson.BSONObject;

import com.mongodb.DBObject;

import t3.utils.mongodb.MongoConverter;

/**
 * A node of a schema analysis: the collection itself (field null) or a field of its documents,
 * with the number of documents holding it, how many of those hold it with each type, and its
 * embedded fields. Fields of documents in arrays count under the array's path ("items.sku").
 */
public class AnalysisResult {

    private final String database;
    private final String collection;
    private final String field;
    private int count;
    private final Map<String, Integer> types = new TreeMap<>();
    private final Map<String, AnalysisResult> children = new LinkedHashMap<>();
    private DBObject sortBase;

    public AnalysisResult(String database, String collection, String field) {
        this.database = database;
        this.collection = collection;
        this.field = field;
    }

    /**
     * Counts one document of the collection into this collection node.
     */
    public void addDocument(DBObject document) {
        count++;
        Map<AnalysisResult, Set<String>> seen = new LinkedHashMap<>();
        addFields(document, seen);
        seen.forEach((node, typeNames) -> {
            node.count++;
            typeNames.forEach(type -> node.types.merge(type, 1, Integer::sum));
        });
    }

    private void addFields(BSONObject document, Map<AnalysisResult, Set<String>> seen) {
        for (String key : document.keySet()) {
            AnalysisResult child = children.computeIfAbsent(key,
                    k -> new AnalysisResult(database, collection, field == null ? k : field + "." + k));
            Object value = document.get(key);
            seen.computeIfAbsent(child, c -> new TreeSet<>()).add(MongoConverter.typeOf(value).getDisplayName());
            if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    if (element instanceof BSONObject && !(element instanceof Collection)) {
                        child.addFields((BSONObject) element, seen);
                    }
                }
            } else if (value instanceof BSONObject) {
                child.addFields((BSONObject) value, seen);
            }
        }
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /** The field's path, or null for the collection node. */
    public String getField() {
        return field;
    }

    /** The number of documents holding the field; of the collection node, of all documents. */
    public int getCount() {
        return count;
    }

    /** For each type name, the number of documents holding the field with that type. */
    public Map<String, Integer> getTypes() {
        return types;
    }

    public Collection<AnalysisResult> getChildren() {
        return children.values();
    }

    /**
     * The sort to show the documents behind this result with, or null for none.
     */
    public DBObject getSortBase() {
        return sortBase;
    }
}
