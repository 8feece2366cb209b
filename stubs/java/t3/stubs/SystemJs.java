/*
 * Stand-in MongoDB server, writes to <db>.system.js: not the real server. mongo-java-server refuses every insert,
 * update and delete on a system collection; MongoDB lets clients write the stored JavaScript functions of
 * system.js ({_id: name, value: Code}). This runs those three commands on system.js itself, with MongoDB's reply
 * shape (n, nModified, upserted, writeErrors, ok).
 */
package t3.stubs;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.ArrayFilters;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.NoopOplog;

final class SystemJs {

    static final String NAME = "system.js";

    private SystemJs() {
    }

    /** Whether the command is an insert, update or delete on system.js. */
    static boolean isWrite(String cmd, String command, Document query) {
        return (cmd.equals("insert") || cmd.equals("update") || cmd.equals("delete")) && NAME.equals(query.get(command));
    }

    @SuppressWarnings("unchecked")
    static Document write(MongoDatabase database, String cmd, Document query) {
        MongoCollection<?> js = database.resolveCollection(NAME, false);
        if (js == null) {
            js = database.createCollectionOrThrowIfExists(NAME);
        }
        boolean ordered = !Boolean.FALSE.equals(query.get("ordered"));
        int n = 0;
        int modified = 0;
        List<Document> upserted = new ArrayList<>();
        List<Document> errors = new ArrayList<>();
        List<Document> statements = (List<Document>) query.getOrDefault(
                cmd.equals("insert") ? "documents" : cmd.equals("update") ? "updates" : "deletes", List.of());
        for (int i = 0; i < statements.size(); i++) {
            Document s = statements.get(i);
            try {
                if (cmd.equals("insert")) {
                    js.insertDocuments(List.of(s), true);
                    n++;
                } else if (cmd.equals("update")) {
                    // Only q, u, multi and upsert are read from each statement, and
                    // ArrayFilters.empty() is always passed, so a statement's arrayFilters,
                    // collation and hint are ignored; MongoDB applies them, and it also accepts an
                    // aggregation pipeline array as u, which this cast to Document does not.
                    Document r = js.updateDocuments((Document) s.get("q"), (Document) s.get("u"), ArrayFilters.empty(),
                            Boolean.TRUE.equals(s.get("multi")), Boolean.TRUE.equals(s.get("upsert")), NoopOplog.get());
                    n += ((Number) r.getOrDefault("n", 0)).intValue();
                    modified += ((Number) r.getOrDefault("nModified", 0)).intValue();
                    if (r.get("upserted") != null) {
                        upserted.add(new Document("index", i).append("_id", r.get("upserted")));
                    }
                } else {
                    n += js.deleteDocuments((Document) s.get("q"), ((Number) s.getOrDefault("limit", 0)).intValue());
                }
            } catch (MongoServerError e) {
                errors.add(new Document("index", i).append("code", e.getCode()).append("errmsg", e.getMessageWithoutErrorCode()));
                if (ordered) {
                    break;
                }
            }
        }
        Document reply = new Document("n", n);
        if (cmd.equals("update")) {
            reply.append("nModified", modified);
            if (!upserted.isEmpty()) {
                reply.append("upserted", upserted);
            }
        }
        if (!errors.isEmpty()) {
            reply.append("writeErrors", errors);
        }
        return reply.append("ok", 1.0);
    }
}
