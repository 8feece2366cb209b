package t3.datacomp.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.mongodb.DBObject;

import t3.utils.document.SyncType;

/**
 * The result of comparing the documents of a source and a target collection. Documents are
 * matched by _id; a matched pair is equal when each top-level field is in both with an equal
 * value (of the same type), else different.
 */
public class Comparison {

    /** The documents of each sync type, each as a pair {source, target}; a missing side is null. */
    private final Map<SyncType, List<DBObject[]>> documents = new EnumMap<>(SyncType.class);

    public static Comparison compare(Iterable<DBObject> source, Iterable<DBObject> target) {
        Comparison comparison = new Comparison();
        for (SyncType type : SyncType.values()) {
            comparison.documents.put(type, new ArrayList<>());
        }
        Map<Object, DBObject> targets = new LinkedHashMap<>();
        for (DBObject doc : target) {
            targets.put(doc.get("_id"), doc);
        }
        for (DBObject doc : source) {
            DBObject match = targets.remove(doc.get("_id"));
            SyncType type = match == null ? SyncType.SOURCE_ONLY
                    : compareFields(doc, match).values().stream().allMatch(SyncType.EQUAL::equals) ? SyncType.EQUAL : SyncType.DIFFERENT;
            comparison.documents.get(type).add(new DBObject[] { doc, match });
        }
        for (DBObject doc : targets.values()) {
            comparison.documents.get(SyncType.TARGET_ONLY).add(new DBObject[] { null, doc });
        }
        return comparison;
    }

    /**
     * How each top-level field of either document compares, the source's fields first; either
     * document may be null.
     */
    public static Map<String, SyncType> compareFields(DBObject source, DBObject target) {
        Map<String, SyncType> fields = new LinkedHashMap<>();
        if (source != null) {
            for (String key : source.keySet()) {
                fields.put(key, target == null || !target.containsField(key) ? SyncType.SOURCE_ONLY
                        : Objects.deepEquals(source.get(key), target.get(key)) ? SyncType.EQUAL : SyncType.DIFFERENT);
            }
        }
        if (target != null) {
            for (String key : target.keySet()) {
                fields.putIfAbsent(key, SyncType.TARGET_ONLY);
            }
        }
        return fields;
    }

    public List<DBObject[]> getDocuments(SyncType type) {
        return documents.get(type);
    }
}
