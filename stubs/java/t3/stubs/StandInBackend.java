/*
 * Stand-in MongoDB server, backend: not the real server. mongo-java-server's memory backend plus what it lacks
 * and the program sends: currentOp and killOp over the commands this server is running, the serverStatus
 * counters (opcounters, connections, network, mem, globalLock) counted from its own traffic, create and collMod
 * with validator, validationLevel, validationAction, capped, size and max (the options shown by
 * listCollections, validators applied to inserts, capped collections kept to their size), the user and role
 * commands (UsersAndRoles), mapReduce (MapReduce) and writes to system.js (SystemJs).
 */
package t3.stubs;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.LoggerFactory;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.channel.Channel;

public class StandInBackend extends MemoryBackend {

    /** Connections accepted at most, as MongoDB's net.maxIncomingConnections default. */
    static final int MAX_CONNECTIONS = 65536;

    private static final Set<String> COLLECTION_COMMANDS = Set.of("find", "insert", "update", "delete", "aggregate",
            "count", "distinct", "findandmodify", "mapreduce", "create", "drop", "collmod", "createindexes",
            "dropindexes", "listindexes", "collstats", "validate");
    private static final List<String> OPCOUNTERS = List.of("insert", "query", "update", "delete", "getmore", "command");
    private static final List<String> VALIDATION_LEVELS = List.of("off", "strict", "moderate");
    private static final List<String> VALIDATION_ACTIONS = List.of("error", "warn");

    /** The replica set this server is the primary of, or null for a standalone server. */
    String replicaSetName;
    /** The set's members as host:port, this server first. */
    final List<String> replicaSetHosts = new ArrayList<>();
    final LongAdder bytesIn = new LongAdder();
    final LongAdder bytesOut = new LongAdder();
    private final LongAdder numRequests = new LongAdder();
    private final Map<String, LongAdder> opcounters = new ConcurrentHashMap<>();
    private final Map<Channel, Integer> connections = new ConcurrentHashMap<>();
    private final AtomicInteger totalCreated = new AtomicInteger();
    private final AtomicInteger nextOpId = new AtomicInteger();
    private final Map<Integer, Op> ops = new ConcurrentHashMap<>();
    private final long startNanos = System.nanoTime();
    /** The options given to create and collMod, by collection, as listCollections shows them. */
    private final Map<MongoCollection<?>, Document> options = Collections.synchronizedMap(new WeakHashMap<>());
    private final UsersAndRoles usersAndRoles = new UsersAndRoles();
    private static final ThreadLocal<Boolean> CREATING_CAPPED = new ThreadLocal<>();

    /** A command this server is running. */
    static final class Op {
        final int opid;
        final Channel channel;
        final String op;
        final String ns;
        final Document command;
        final long startNanos = System.nanoTime();
        private final CountDownLatch killed = new CountDownLatch(1);

        Op(int opid, Channel channel, String op, String ns, Document command) {
            this.opid = opid;
            this.channel = channel;
            this.op = op;
            this.ns = ns;
            this.command = command;
        }

        boolean isKilled() {
            return killed.getCount() == 0;
        }

        /** Throws the error MongoDB gives a killed operation's client, if killOp has marked this one. */
        void checkKilled() {
            if (isKilled()) {
                throw new MongoServerError(11601, "Interrupted", "operation was interrupted");
            }
        }

        /** Waits, as server-side JavaScript's sleep(ms) does, ending early when the operation is killed. */
        void sleep(long millis) {
            try {
                killed.await(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            checkKilled();
        }
    }

    /**
     * A capped collection. MongoDB returns a capped collection's documents in insertion order; the memory backend
     * reuses the slots of removed documents, so this one keeps the insertion order itself.
     */
    private static final class CappedCollection extends MemoryCollection {
        private final TreeMap<Long, Integer> slotsInOrder = new TreeMap<>();
        private final Map<Integer, Long> orderOfSlot = new HashMap<>();
        private long next;

        CappedCollection(MongoDatabase database, String name, CollectionOptions options, CursorRegistry cursors) {
            super(database, name, options, cursors);
        }

        @Override
        protected synchronized Integer addDocumentInternal(Document document) {
            Integer slot = super.addDocumentInternal(document);
            slotsInOrder.put(next, slot);
            orderOfSlot.put(slot, next++);
            return slot;
        }

        @Override
        protected synchronized void removeDocument(Integer slot) {
            super.removeDocument(slot);
            slotsInOrder.remove(orderOfSlot.remove(slot));
        }

        @Override
        protected synchronized QueryResult matchDocuments(Document query, Document orderBy, int skip, int limit,
                int batchSize, Document fieldSelector) {
            List<Document> docs = new ArrayList<>();
            slotsInOrder.values().forEach(slot -> docs.add(getDocument(slot)));
            if (isNaturalDescending(orderBy)) {
                Collections.reverse(docs);
            }
            return matchDocumentsFromStream(docs.stream(), query, orderBy, skip, limit, batchSize, fieldSelector);
        }

        synchronized Document oldest() {
            return getDocument(slotsInOrder.firstEntry().getValue());
        }
    }

    @Override
    public MemoryDatabase openOrCreateDatabase(String name) {
        return new MemoryDatabase(name, getCursorRegistry()) {
            @Override
            protected MemoryCollection openOrCreateCollection(String collection, CollectionOptions collectionOptions) {
                return Boolean.TRUE.equals(CREATING_CAPPED.get())
                        ? new CappedCollection(this, collection, collectionOptions, cursorRegistry)
                        : super.openOrCreateCollection(collection, collectionOptions);
            }
        };
    }

    void connectionOpened(Channel channel) {
        connections.put(channel, totalCreated.incrementAndGet());
    }

    void connectionClosed(Channel channel) {
        connections.remove(channel);
    }

    int connectionCount() {
        return connections.size();
    }

    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
        numRequests.increment();
        count(command, query);
        String cmd = command.toLowerCase(Locale.ROOT);
        Op op = new Op(nextOpId.incrementAndGet(), channel, opType(cmd), namespace(db, cmd, query), query);
        ops.put(op.opid, op);
        try {
            Document reply = dispatch(channel, db, command, cmd, query, op);
            // killOp only sets a flag, and this stub reads it here, after the command has
            // finished, and in Op.sleep. A killed command's work therefore stays done, and only
            // its reply becomes error 11601. MongoDB instead interrupts the operation at its
            // interrupt checks while it is still running.
            op.checkKilled();
            return reply;
        } finally {
            ops.remove(op.opid);
        }
    }

    @Override
    public QueryResult handleQuery(MongoQuery query) {
        numRequests.increment();
        opcounters.computeIfAbsent("query", k -> new LongAdder()).increment();
        return super.handleQuery(query);
    }

    private Document dispatch(Channel channel, String db, String command, String cmd, Document query, Op op) {
        if (SystemJs.isWrite(cmd, command, query)) {
            return SystemJs.write(database(db), cmd, query);
        }
        switch (cmd) {
            case "currentop":
                return currentOp(db, query);
            case "killop":
                return killOp(db, query);
            case "mapreduce":
                return new MapReduce(this, db, query, op).run();
            case "create":
                return create(channel, db, command, query);
            case "collmod":
                return collMod(db, command, query);
            case "listcollections":
                return listCollections(channel, db, command, query);
            case "insert":
                return insert(channel, db, command, query);
            case "explain":
                return explain(channel, db, query);
            case "ismaster":
                return isMaster(channel, db, command, query);
            default:
                Document reply = usersAndRoles.handle(db, command, query);
                return reply != null ? reply : super.handleCommand(channel, db, command, query);
        }
    }

    /** isMaster; a replica set member adds its set, the set's hosts and itself as the primary. */
    private Document isMaster(Channel channel, String db, String command, Document query) {
        Document reply = super.handleCommand(channel, db, command, query);
        if (replicaSetName != null) {
            reply.put("setName", replicaSetName);
            reply.put("hosts", replicaSetHosts);
            reply.put("primary", replicaSetHosts.get(0));
        }
        return reply;
    }

    /**
     * explain of a find: runs the find on this server's data and reports it as MongoDB does for a
     * collection scan (sort and limit stages on top where the find has them), with the documents
     * examined and returned.
     */
    private Document explain(Channel channel, String db, Document query) {
        Object inner = query.get("explain");
        // This stub can explain find only. MongoDB's explain also accepts aggregate, count,
        // distinct, findAndModify, update and delete.
        if (!(inner instanceof Document) || !((Document) inner).containsKey("find")) {
            throw new MongoServerError(2, "BadValue", "explain supports find only");
        }
        Document find = new Document((Document) inner);
        String collection = (String) find.get("find");
        Object filter = find.containsKey("filter") ? find.get("filter") : new Document();
        find.put("batchSize", Integer.MAX_VALUE);
        long started = System.nanoTime();
        Document reply = super.handleCommand(channel, db, "find", find);
        long millis = (System.nanoTime() - started) / 1_000_000;
        Document cursor = (Document) reply.get("cursor");
        int returned = ((List<?>) cursor.get("firstBatch")).size();
        Document count = super.handleCommand(channel, db, "count", new Document("count", collection));
        Number examined = (Number) count.get("n");

        // The plan here is always a collection scan with totalKeysExamined 0, even where an index
        // would serve the filter, and totalDocsExamined is the collection's whole document count.
        // MongoDB reports the index scan it chose and the documents it actually read.
        Document plan = new Document("stage", "COLLSCAN").append("filter", filter).append("direction", "forward");
        if (find.get("sort") instanceof Document && !((Document) find.get("sort")).isEmpty()) {
            plan = new Document("stage", "SORT").append("sortPattern", find.get("sort")).append("inputStage", plan);
        }
        if (find.get("limit") instanceof Number && ((Number) find.get("limit")).intValue() != 0) {
            plan = new Document("stage", "LIMIT").append("limitAmount", find.get("limit")).append("inputStage", plan);
        }
        return new Document("queryPlanner", new Document("plannerVersion", 1)
                        .append("namespace", db + "." + collection)
                        .append("indexFilterSet", false)
                        .append("parsedQuery", filter)
                        .append("winningPlan", plan)
                        .append("rejectedPlans", new ArrayList<>()))
                .append("executionStats", new Document("executionSuccess", true)
                        .append("nReturned", returned)
                        .append("executionTimeMillis", millis)
                        .append("totalKeysExamined", 0)
                        .append("totalDocsExamined", examined))
                .append("ok", 1.0);
    }

    // ---- serverStatus

    private void count(String command, Document query) {
        String counter;
        long n = 1;
        switch (command) {
            case "insert":
                counter = "insert";
                n = sizeOf(query.get("documents"));
                break;
            case "find":
                counter = "query";
                break;
            case "update":
                counter = "update";
                n = sizeOf(query.get("updates"));
                break;
            case "delete":
                counter = "delete";
                n = sizeOf(query.get("deletes"));
                break;
            case "getMore":
                counter = "getmore";
                break;
            default:
                counter = "command";
        }
        opcounters.computeIfAbsent(counter, k -> new LongAdder()).add(n);
    }

    private static long sizeOf(Object list) {
        return list instanceof List ? ((List<?>) list).size() : 0;
    }

    @Override
    public Document getServerStatus() {
        Document status = super.getServerStatus();
        status.remove("ok");
        int current = connections.size();
        status.put("connections", new Document("current", current).append("available", MAX_CONNECTIONS - current)
                .append("totalCreated", totalCreated.get()));
        long readers = ops.values().stream().filter(o -> o.op.equals("query") || o.op.equals("getmore")).count();
        long writers = ops.values().stream().filter(o -> o.op.equals("insert") || o.op.equals("update")
                || o.op.equals("remove")).count();
        status.put("globalLock", new Document("totalTime", (System.nanoTime() - startNanos) / 1000)
                .append("currentQueue", new Document("total", 0).append("readers", 0).append("writers", 0))
                .append("activeClients", new Document("total", (int) (readers + writers))
                        .append("readers", (int) readers).append("writers", (int) writers)));
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        // resident here is the JVM's committed heap and non-heap memory, not the resident size of
        // the whole process that MongoDB reports.
        long resident = memory.getHeapMemoryUsage().getCommitted() + memory.getNonHeapMemoryUsage().getCommitted();
        long virtual = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getCommittedVirtualMemorySize();
        status.put("mem", new Document("bits", Integer.parseInt(System.getProperty("sun.arch.data.model", "64")))
                .append("resident", (int) (resident >> 20)).append("virtual", (int) (virtual >> 20))
                .append("supported", true));
        status.put("network", new Document("bytesIn", bytesIn.sum()).append("bytesOut", bytesOut.sum())
                .append("numRequests", numRequests.sum()));
        Document counters = new Document();
        OPCOUNTERS.forEach(c -> counters.put(c, opcounters.getOrDefault(c, new LongAdder()).sum()));
        status.put("opcounters", counters);
        status.put("ok", 1.0);
        return status;
    }

    // ---- currentOp and killOp

    private static String opType(String cmd) {
        switch (cmd) {
            case "insert":
                return "insert";
            case "find":
                return "query";
            case "update":
                return "update";
            case "delete":
                return "remove";
            case "getmore":
                return "getmore";
            case "killcursors":
                return "killcursors";
            default:
                return "command";
        }
    }

    private static String namespace(String db, String cmd, Document query) {
        Object arg = cmd.equals("getmore") ? query.get("collection") : query.values().iterator().next();
        boolean onCollection = cmd.equals("getmore") || COLLECTION_COMMANDS.contains(cmd);
        return db + "." + (onCollection && arg instanceof String ? arg : "$cmd");
    }

    private Document currentOp(String db, Document query) {
        if (!"admin".equals(db)) {
            throw new MongoServerError(13, "Unauthorized", "currentOp may only be run against the admin database.");
        }
        boolean all = Utils.isTrue(query.get("$all"));
        Document filter = new Document();
        query.entrySet().stream().skip(1)
                .filter(e -> !e.getKey().startsWith("$") && !e.getKey().equals("lsid") && !e.getKey().equals("comment"))
                .forEach(e -> filter.put(e.getKey(), e.getValue()));
        List<Document> inprog = new ArrayList<>();
        List<Op> running = new ArrayList<>(ops.values());
        running.sort(Comparator.comparingInt(o -> o.opid));
        for (Op op : running) {
            long micros = (System.nanoTime() - op.startNanos) / 1000;
            Document d = describe(op.channel).append("active", true).append("opid", op.opid)
                    .append("secs_running", micros / 1_000_000).append("microsecs_running", micros)
                    .append("op", op.op).append("ns", op.ns).append("command", op.command);
            if (op.isKilled()) {
                d.put("killPending", true);
            }
            inprog.add(d);
        }
        if (all) {
            connections.keySet().stream().filter(c -> running.stream().noneMatch(o -> o.channel == c))
                    .forEach(c -> inprog.add(describe(c).append("active", false).append("op", "none")));
        } else {
            DefaultQueryMatcher matcher = new DefaultQueryMatcher();
            inprog.removeIf(d -> !matcher.matches(d, filter));
        }
        return new Document("inprog", inprog).append("ok", 1.0);
    }

    private Document describe(Channel channel) {
        Integer id = channel == null ? null : connections.get(channel);
        Document d = new Document("type", "op");
        if (channel != null && channel.localAddress() instanceof InetSocketAddress) {
            d.put("host", Utils.getHostName() + ":" + ((InetSocketAddress) channel.localAddress()).getPort());
        }
        if (id != null) {
            d.append("desc", "conn" + id).append("connectionId", id);
        }
        if (channel != null && channel.remoteAddress() instanceof InetSocketAddress) {
            InetSocketAddress remote = (InetSocketAddress) channel.remoteAddress();
            d.put("client", remote.getAddress().getHostAddress() + ":" + remote.getPort());
        }
        return d.append("currentOpTime", Instant.now().toString());
    }

    private Document killOp(String db, Document query) {
        if (!"admin".equals(db)) {
            throw new MongoServerError(13, "Unauthorized", "killOp may only be run against the admin database.");
        }
        if (!(query.get("op") instanceof Number)) {
            throw new MongoServerError(4, "NoSuchKey", "Did not provide \"op\" field");
        }
        Op op = ops.get(((Number) query.get("op")).intValue());
        if (op != null) {
            op.killed.countDown();
        }
        return new Document("info", "attempting to kill op").append("ok", 1.0);
    }

    // ---- collection options: create, collMod, listCollections, insert

    /** The collection, or null when it does not exist (without creating its database). */
    MongoCollection<?> collection(String db, String name) {
        if (!listDatabaseNames().contains(db)) {
            return null;
        }
        return resolveDatabase(db).resolveCollection(name, false);
    }

    MongoDatabase database(String db) {
        return resolveDatabase(db);
    }

    private Document create(Channel channel, String db, String command, Document query) {
        Document shown = validationOptions(query);
        Document passed = query.clone();
        for (String key : List.of("validator", "validationLevel", "validationAction", "capped", "size", "max")) {
            passed.remove(key);
        }
        if (Utils.isTrue(query.get("capped"))) {
            if (!(query.get("size") instanceof Number) || ((Number) query.get("size")).longValue() <= 0) {
                throw new MongoServerError(72, "InvalidOptions", "the 'size' field is required when 'capped' is true");
            }
            shown.append("capped", true).append("size", query.get("size"));
            if (query.get("max") instanceof Number && ((Number) query.get("max")).longValue() > 0) {
                shown.put("max", query.get("max"));
            }
        }
        CREATING_CAPPED.set(Utils.isTrue(query.get("capped")));
        Document reply;
        try {
            reply = super.handleCommand(channel, db, command, passed);
        } finally {
            CREATING_CAPPED.remove();
        }
        if (!shown.isEmpty()) {
            options.put(collection(db, (String) query.get(command)), shown);
        }
        return reply;
    }

    private Document collMod(String db, String command, Document query) {
        MongoCollection<?> collection = query.get(command) instanceof String
                ? collection(db, (String) query.get(command)) : null;
        if (collection == null) {
            throw new MongoServerError(26, "NamespaceNotFound", "ns does not exist");
        }
        // Only validator, validationLevel and validationAction are read, so any other collMod
        // option is accepted and ignored. MongoDB applies the options it knows and rejects unknown
        // ones.
        Document changed = validationOptions(query);
        synchronized (options) {
            Document shown = options.computeIfAbsent(collection, c -> new Document());
            shown.putAll(changed);
            if (changed.get("validator") instanceof Document && ((Document) changed.get("validator")).isEmpty()) {
                shown.remove("validator");
            }
        }
        return new Document("ok", 1.0);
    }

    /** The validator, validationLevel and validationAction given, each checked as MongoDB checks it. */
    private static Document validationOptions(Document query) {
        Document out = new Document();
        if (query.containsKey("validator")) {
            if (!(query.get("validator") instanceof Document)) {
                throw new MongoServerError(14, "TypeMismatch", "'validator' option must be a document");
            }
            Document validator = (Document) query.get("validator");
            new DefaultQueryMatcher().matches(new Document(), validator);
            out.put("validator", validator);
        }
        if (query.containsKey("validationLevel")) {
            if (!VALIDATION_LEVELS.contains(query.get("validationLevel"))) {
                throw new MongoServerError(2, "BadValue", "Enumeration value '" + query.get("validationLevel")
                        + "' for field 'validationLevel' is not a valid value.");
            }
            out.put("validationLevel", query.get("validationLevel"));
        }
        if (query.containsKey("validationAction")) {
            if (!VALIDATION_ACTIONS.contains(query.get("validationAction"))) {
                throw new MongoServerError(2, "BadValue", "Enumeration value '" + query.get("validationAction")
                        + "' for field 'validationAction' is not a valid value.");
            }
            out.put("validationAction", query.get("validationAction"));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private Document listCollections(Channel channel, String db, String command, Document query) {
        Document reply = super.handleCommand(channel, db, command, query);
        Document cursor = (Document) reply.get("cursor");
        List<Document> batch = new ArrayList<>((List<Document>) cursor.get("firstBatch"));
        for (Document entry : batch) {
            Document shown = options.get(collection(db, (String) entry.get("name")));
            if (shown != null && entry.get("options") instanceof Document) {
                ((Document) entry.get("options")).putAll(shown);
            }
        }
        if (query.get("filter") instanceof Document) {
            DefaultQueryMatcher matcher = new DefaultQueryMatcher();
            batch.removeIf(entry -> !matcher.matches(entry, (Document) query.get("filter")));
        }
        cursor.put("firstBatch", batch);
        return reply;
    }

    /**
     * This stub applies validators only in the insert command. MongoDB also checks them on update
     * and findAndModify, which here reach the memory backend unchecked.
     */
    @SuppressWarnings("unchecked")
    private Document insert(Channel channel, String db, String command, Document query) {
        MongoCollection<?> collection = query.get(command) instanceof String
                ? collection(db, (String) query.get(command)) : null;
        Document shown = collection == null ? null : options.get(collection);
        if (shown == null || !(query.get("documents") instanceof List)) {
            return super.handleCommand(channel, db, command, query);
        }
        List<Document> docs = (List<Document>) query.get("documents");
        boolean ordered = !Boolean.FALSE.equals(query.get("ordered"));
        Document validator = (Document) shown.get("validator");
        boolean validate = validator != null && !"off".equals(shown.get("validationLevel"))
                && !Utils.isTrue(query.get("bypassDocumentValidation"));
        boolean refuse = !"warn".equals(shown.get("validationAction"));
        List<Integer> passedIndex = new ArrayList<>();
        List<Document> refused = new ArrayList<>();
        DefaultQueryMatcher matcher = new DefaultQueryMatcher();
        for (int i = 0; i < docs.size(); i++) {
            if (validate && !matcher.matches(docs.get(i), validator)) {
                if (refuse) {
                    refused.add(new Document("index", i).append("code", 121).append("errmsg", "Document failed validation"));
                    if (ordered) {
                        break;
                    }
                    continue;
                }
                LoggerFactory.getLogger(StandInBackend.class).warn("Document would fail validation on {}.{}: {}",
                        db, query.get(command), docs.get(i));
            }
            passedIndex.add(i);
        }
        Document passed = query.clone();
        List<Document> passedDocs = new ArrayList<>();
        passedIndex.forEach(i -> passedDocs.add(docs.get(i)));
        passed.put("documents", passedDocs);
        Document reply = passedDocs.isEmpty() ? new Document("n", 0).append("ok", 1.0)
                : super.handleCommand(channel, db, command, passed);
        List<Document> errors = new ArrayList<>();
        for (Document e : (List<Document>) reply.getOrDefault("writeErrors", List.of())) {
            Document mapped = e.clone();
            mapped.put("index", passedIndex.get(((Number) e.get("index")).intValue()));
            errors.add(mapped);
        }
        if (!(ordered && !errors.isEmpty())) {
            errors.addAll(refused);
        }
        if (!errors.isEmpty()) {
            errors.sort(Comparator.comparingInt(e -> ((Number) e.get("index")).intValue()));
            reply.remove("ok");
            reply.append("writeErrors", errors).append("ok", 1.0);
        }
        if (collection instanceof CappedCollection) {
            keepCapped((CappedCollection) collection, shown);
        }
        return reply;
    }

    /**
     * Removes the oldest documents of a capped collection while it holds more than max documents or more bytes
     * than its size (raised to 4096, or to a multiple of 256, as MongoDB does).
     */
    private static void keepCapped(CappedCollection collection, Document shown) {
        long size = ((Number) shown.get("size")).longValue();
        long cap = size <= 4096 ? 4096 : (size + 255) / 256 * 256;
        long max = shown.get("max") instanceof Number ? ((Number) shown.get("max")).longValue() : 0;
        synchronized (collection) {
            while (collection.count() > 0 && ((max > 0 && collection.count() > max)
                    || ((Number) collection.getStats().get("size")).longValue() > cap)) {
                collection.deleteDocuments(new Document("_id", collection.oldest().get("_id")), 1);
            }
        }
    }
}
