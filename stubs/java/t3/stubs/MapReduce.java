/*
 * Stand-in MongoDB server, mapReduce command: not the real server. Runs the map, reduce and finalize functions
 * for real in Rhino (with emit, and sleep and Array.sum/Array.avg as server-side JavaScript has them) over the
 * documents of the collection chosen by query, sort and limit, with the variables of scope, and returns the
 * results inline or writes them to a collection (replace, merge or reduce, in this or another database), with the
 * reply shape of MongoDB: results or result, timeMillis, counts and ok.
 */
package t3.stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.DocumentComparator;
import de.bwaldvogel.mongo.backend.ValueComparator;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

final class MapReduce {

    private static final String PRELUDE = "Array.sum = function(a) { var s = 0; for (var i = 0; i < a.length; i++) s += a[i]; return s; };"
            + "Array.avg = function(a) { return a.length ? Array.sum(a) / a.length : undefined; };";

    /** Thrown inside JavaScript when the operation is killed; an Error, so scripts can't catch it. */
    private static final class Killed extends Error {
        Killed() {
            super(null, null, false, false);
        }
    }

    /** Counts instructions so that a killed operation stops its running script. */
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (((StandInBackend.Op) cx.getThreadLocal(StandInBackend.Op.class)).isKilled()) {
                throw new Killed();
            }
        }
    };

    private final StandInBackend backend;
    private final String db;
    private final Document cmd;
    private final StandInBackend.Op op;
    private Context cx;
    private Scriptable scope;
    private final Map<Object, List<Object>> emitted = new TreeMap<>(ValueComparator.asc());
    private int emits;
    private int reduces;

    MapReduce(StandInBackend backend, String db, Document cmd, StandInBackend.Op op) {
        this.backend = backend;
        this.db = db;
        this.cmd = cmd;
        this.op = op;
    }

    /**
     * Reads only map, reduce, finalize, scope, query, sort, limit and out. Other options of the
     * MongoDB command, such as collation, are ignored in this stub, while MongoDB applies them.
     */
    Document run() {
        long start = System.currentTimeMillis();
        cx = FACTORY.enterContext();
        try {
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10_000);
            cx.putThreadLocal(StandInBackend.Op.class, op);
            scope = cx.initStandardObjects();
            cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
            ScriptableObject.putProperty(scope, "emit", new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    emitted.computeIfAbsent(toJava(args.length > 0 ? args[0] : null), k -> new ArrayList<>())
                            .add(toJava(args.length > 1 ? args[1] : null));
                    emits++;
                    return null;
                }
            });
            ScriptableObject.putProperty(scope, "sleep", new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    op.sleep((long) Context.toNumber(args.length > 0 ? args[0] : 0));
                    return null;
                }
            });
            if (cmd.get("scope") instanceof Document) {
                ((Document) cmd.get("scope")).forEach((k, v) -> ScriptableObject.putProperty(scope, k, toJs(v)));
            }
            Function map = function("map", true);
            Function reduce = function("reduce", true);
            Function finalize = function("finalize", false);
            List<Document> input = input();
            for (Document doc : input) {
                op.checkKilled();
                map.call(cx, scope, (Scriptable) toJs(doc), new Object[0]);
            }
            Document out = out();
            List<Document> results = new ArrayList<>();
            for (Map.Entry<Object, List<Object>> e : emitted.entrySet()) {
                Object value = e.getValue().size() == 1 ? e.getValue().get(0) : reduce(reduce, e.getKey(), e.getValue());
                if (!out.containsKey("inline") && action(out).equals("reduce")) {
                    value = reduceWithExisting(reduce, out, e.getKey(), value);
                }
                if (finalize != null) {
                    value = toJava(finalize.call(cx, scope, scope, new Object[] {toJs(e.getKey()), toJs(value)}));
                }
                results.add(new Document("_id", e.getKey()).append("value", value));
            }
            Document reply = new Document();
            if (out.containsKey("inline")) {
                reply.put("results", results);
            } else {
                reply.put("result", write(out, results));
            }
            reply.append("timeMillis", (int) (System.currentTimeMillis() - start))
                    .append("counts", new Document("input", input.size()).append("emit", emits)
                            .append("reduce", reduces).append("output", results.size()))
                    .append("ok", 1.0);
            return reply;
        } catch (Killed e) {
            op.checkKilled();
            throw e;
        } catch (RhinoException e) {
            throw new MongoServerError(139, "JSInterpreterFailure", e.getMessage());
        } finally {
            Context.exit();
        }
    }

    private Function function(String field, boolean required) {
        Object code = cmd.get(field);
        if (code instanceof BsonJavaScript) {
            code = ((BsonJavaScript) code).getCode();
        }
        if (!(code instanceof String)) {
            if (required) {
                throw new MongoServerError(40414, "Location40414", "BSON field 'mapReduce." + field + "' is missing but a required field");
            }
            return null;
        }
        return cx.compileFunction(scope, (String) code, field, 1, null);
    }

    /** The input documents: those of the collection matching query, in sort order, at most limit of them. */
    private List<Document> input() {
        Object name = cmd.values().iterator().next();
        if (!(name instanceof String)) {
            throw new MongoServerError(2, "BadValue", "'mapReduce' must be a collection name");
        }
        MongoCollection<?> collection = backend.collection(db, (String) name);
        List<Document> docs = new ArrayList<>();
        if (collection == null) {
            return docs;
        }
        Document query = cmd.get("query") instanceof Document ? (Document) cmd.get("query") : new Document();
        DefaultQueryMatcher matcher = new DefaultQueryMatcher();
        collection.queryAll().forEach(d -> {
            if (matcher.matches(d, query)) {
                docs.add(d);
            }
        });
        if (cmd.get("sort") instanceof Document && !((Document) cmd.get("sort")).isEmpty()) {
            docs.sort(new DocumentComparator((Document) cmd.get("sort")));
        }
        Object limit = cmd.get("limit");
        if (limit != null && !(limit instanceof Number)) {
            throw new MongoServerError(14, "TypeMismatch", "'limit' must be a number");
        }
        int n = limit == null ? 0 : ((Number) limit).intValue();
        return n > 0 && n < docs.size() ? new ArrayList<>(docs.subList(0, n)) : docs;
    }

    /**
     * Called at most once per key with all its emitted values, plus once against an existing
     * output document. MongoDB may call reduce several times on partial sets of values, which this
     * stub never does.
     */
    private Object reduce(Function reduce, Object key, List<Object> values) {
        reduces++;
        Object[] jsValues = values.stream().map(this::toJs).toArray();
        return toJava(reduce.call(cx, scope, scope, new Object[] {toJs(key), cx.newArray(scope, jsValues)}));
    }

    /** The out option as a document: {inline: 1}, or {replace|merge|reduce: collection, db: ...}. */
    private Document out() {
        Object out = cmd.get("out");
        if (out instanceof String) {
            return new Document("replace", out);
        }
        if (out instanceof Document) {
            Document o = (Document) out;
            for (String action : List.of("inline", "replace", "merge", "reduce")) {
                if (o.containsKey(action) && (action.equals("inline") || o.get(action) instanceof String)) {
                    return o;
                }
            }
        }
        throw new MongoServerError(13606, "Location13606", "'out' has to be a string or an object");
    }

    private String action(Document out) {
        return out.containsKey("merge") ? "merge" : out.containsKey("reduce") ? "reduce" : "replace";
    }

    private MongoCollection<?> target(Document out, boolean create) {
        String outDb = out.get("db") instanceof String ? (String) out.get("db") : db;
        String name = (String) out.get(action(out));
        MongoCollection<?> collection = backend.collection(outDb, name);
        if (collection == null && create) {
            collection = backend.database(outDb).createCollectionOrThrowIfExists(name);
        }
        return collection;
    }

    private Object reduceWithExisting(Function reduce, Document out, Object key, Object value) {
        MongoCollection<?> target = target(out, false);
        if (target == null) {
            return value;
        }
        for (Document existing : target.handleQuery(new Document("_id", key))) {
            List<Object> both = new ArrayList<>();
            both.add(existing.get("value"));
            both.add(value);
            return reduce(reduce, key, both);
        }
        return value;
    }

    private Object write(Document out, List<Document> results) {
        MongoCollection<?> target = target(out, true);
        String action = action(out);
        if (action.equals("replace")) {
            List<Object> ids = new ArrayList<>();
            target.queryAll().forEach(d -> ids.add(d.get("_id")));
            ids.forEach(id -> target.deleteDocuments(new Document("_id", id), 1));
        }
        for (Document result : results) {
            if (!action.equals("replace")) {
                target.deleteDocuments(new Document("_id", result.get("_id")), 1);
            }
            target.addDocument(result);
        }
        if (out.get("db") instanceof String) {
            return new Document("db", out.get("db")).append("collection", out.get(action));
        }
        return out.get(action);
    }

    private Object toJs(Object v) {
        if (v instanceof Document) {
            Scriptable o = cx.newObject(scope);
            ((Document) v).forEach((k, x) -> ScriptableObject.putProperty(o, k, toJs(x)));
            return o;
        }
        if (v instanceof List) {
            return cx.newArray(scope, ((List<?>) v).stream().map(this::toJs).toArray());
        }
        if (v instanceof Number) {
            // Every number becomes a JavaScript double here, 64-bit ones included. MongoDB hands a
            // 64-bit integer to scripts as a NumberLong object, so large values can lose precision
            // in this stub.
            return ((Number) v).doubleValue();
        }
        if (v instanceof Instant) {
            return cx.newObject(scope, "Date", new Object[] {(double) ((Instant) v).toEpochMilli()});
        }
        if (v instanceof BsonJavaScript) {
            return cx.compileFunction(scope, ((BsonJavaScript) v).getCode(), "scope", 1, null);
        }
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        return Context.javaToJS(v, scope);
    }

    private Object toJava(Object v) {
        if (v == null || v instanceof org.mozilla.javascript.Undefined) {
            return null;
        }
        if (v instanceof Wrapper) {
            return ((Wrapper) v).unwrap();
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof NativeArray) {
            List<Object> list = new ArrayList<>();
            for (Object x : ((NativeArray) v).toArray()) {
                list.add(toJava(x));
            }
            return list;
        }
        if (v instanceof Function) {
            return new BsonJavaScript(Context.toString(v));
        }
        if (v instanceof Scriptable) {
            Scriptable o = (Scriptable) v;
            if ("Date".equals(o.getClassName())) {
                return Instant.ofEpochMilli((long) Context.toNumber(ScriptableObject.callMethod(o, "getTime", new Object[0])));
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Object id : o.getIds()) {
                Object x = id instanceof Number ? o.get(((Number) id).intValue(), o) : o.get(id.toString(), o);
                fields.put(id.toString(), toJava(x));
            }
            return new Document(fields);
        }
        return v;
    }
}
