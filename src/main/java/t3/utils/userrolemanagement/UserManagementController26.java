/*
 * Runs MongoDB user and role management commands on a pool of background threads, and hands each
 * result or error message to the caller through an Executor the caller supplies. Single requests
 * go through run; requests over a list go through forEach, which handles items in order and stops
 * at the first failure. Each protected request method builds one command document and sends it
 * through command, which turns a reply that is not ok into a MongoException. Replies are turned
 * into User, Role, Privilege and Resource objects by the conversion helpers. Local users change
 * only after the server has accepted them, and only on the executor's thread.
 */
package t3.utils.userrolemanagement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bson.BSONObject;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

import t3.utils.StringHelpers;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.docsview.editors.FieldValues;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Users and roles of MongoDB 2.6 and later, through the user and role management commands
 * (usersInfo, createUser, rolesInfo, createRole, ...). Each request runs on a background thread;
 * the local users and roles change only on the thread the callbacks run on.
 */
public class UserManagementController26 implements UserManagementController {

    /** Built-in roles of every database. */
    static final List<String> DATABASE_ROLES = List.of("read", "readWrite", "dbAdmin", "dbOwner", "userAdmin");
    /** Built-in roles of the admin database alone. */
    static final List<String> ADMIN_ROLES = List.of("readAnyDatabase", "readWriteAnyDatabase",
            "userAdminAnyDatabase", "dbAdminAnyDatabase", "clusterAdmin", "clusterManager", "clusterMonitor",
            "hostManager", "backup", "restore", "root", "__system");

    /** The privilege actions and what each permits. */
    private static final Map<String, String> ACTIONS = new LinkedHashMap<>();

    static {
        // Each entry is "name|description". The loop below splits every entry at its first bar,
        // and the LinkedHashMap keeps this order for getAvailableActions.
        String[] actions = {
            "find|Reading documents of a collection, and the commands that read (aggregate, count, distinct, ...).",
            "insert|Inserting documents and creating collections by inserting into them.",
            "remove|Removing documents.",
            "update|Changing documents.",
            "bypassDocumentValidation|Writing documents without the collection's validation rules.",
            "changeStream|Opening change streams.",
            "changeCustomData|Changing the custom data of any user of the database.",
            "changeOwnCustomData|Changing one's own custom data.",
            "changePassword|Changing the password of any user of the database.",
            "changeOwnPassword|Changing one's own password.",
            "createCollection|Creating collections explicitly.",
            "createIndex|Creating indexes.",
            "createRole|Creating roles in the database.",
            "createUser|Creating users in the database.",
            "dropCollection|Dropping collections.",
            "dropRole|Deleting roles of the database.",
            "dropUser|Removing users of the database.",
            "enableProfiler|Setting the profiling level.",
            "grantRole|Granting roles of the database to users and roles.",
            "revokeRole|Revoking roles of the database from users and roles.",
            "setAuthenticationRestriction|Restricting where users and roles may authenticate from.",
            "viewRole|Reading the roles of the database.",
            "viewUser|Reading the users of the database.",
            "killCursors|Killing one's own cursors.",
            "killAnyCursor|Killing the cursors of any user.",
            "unlock|Unlocking the server after fsyncLock.",
            "authSchemaUpgrade|Upgrading the schema of the users and roles.",
            "cleanupOrphaned|Removing orphaned documents of a shard.",
            "cpuProfiler|Starting and stopping the CPU profiler.",
            "inprog|Listing the operations of other users (currentOp).",
            "invalidateUserCache|Flushing the cache of users and roles.",
            "killop|Killing the operations of other users.",
            "planCacheRead|Reading the query plan cache.",
            "planCacheWrite|Clearing and setting the query plan cache.",
            "storageDetails|Reading storage details.",
            "appendOplogNote|Writing a note into the oplog.",
            "replSetConfigure|Configuring a replica set.",
            "replSetGetConfig|Reading the replica set configuration.",
            "replSetGetStatus|Reading the replica set status.",
            "replSetHeartbeat|Sending replica set heartbeats (internal).",
            "replSetStateChange|Changing the state of a member (stepDown, freeze, ...).",
            "resync|Resynchronising a member from scratch.",
            "addShard|Adding shards to a cluster.",
            "enableSharding|Enabling sharding of databases and collections.",
            "flushRouterConfig|Refreshing the cached cluster configuration of a router.",
            "getShardMap|Reading the shard map.",
            "getShardVersion|Reading the shard version.",
            "listShards|Listing the shards of a cluster.",
            "moveChunk|Moving chunks between shards.",
            "removeShard|Removing shards from a cluster.",
            "shardingState|Reading the sharding state of a server.",
            "splitChunk|Splitting chunks.",
            "splitVector|Computing split points of chunks (internal).",
            "applicationMessage|Writing application messages into the log.",
            "closeAllDatabases|Closing all databases (old servers).",
            "collMod|Changing the options of a collection.",
            "compact|Compacting collections.",
            "connPoolSync|Flushing connection pools (old servers).",
            "convertToCapped|Converting collections to capped collections.",
            "dropConnections|Dropping outgoing connections to hosts.",
            "dropDatabase|Dropping the database.",
            "dropIndex|Dropping indexes.",
            "forceUUID|Giving collections chosen UUIDs (internal).",
            "fsync|Flushing writes to disk and locking the server.",
            "getDefaultRWConcern|Reading the default read and write concerns.",
            "setDefaultRWConcern|Setting the default read and write concerns.",
            "getParameter|Reading server parameters.",
            "setParameter|Setting server parameters.",
            "hostInfo|Reading information on the host.",
            "logRotate|Rotating the log files.",
            "reIndex|Rebuilding indexes.",
            "renameCollectionSameDB|Renaming collections within the database.",
            "setFeatureCompatibilityVersion|Setting the feature compatibility version.",
            "shutdown|Shutting the server down.",
            "touch|Loading data into memory (old servers).",
            "useUUID|Naming collections by UUID in commands.",
            "impersonate|Running operations as other users (internal).",
            "listSessions|Listing the sessions of all users.",
            "killAnySession|Killing the sessions of any user.",
            "checkFreeMonitoringStatus|Reading the free monitoring status.",
            "setFreeMonitoring|Enabling and disabling free monitoring.",
            "collStats|Reading collection statistics.",
            "connPoolStats|Reading connection pool statistics.",
            "dbHash|Computing hashes of collections.",
            "dbStats|Reading database statistics.",
            "getCmdLineOpts|Reading the server's command line options.",
            "getLog|Reading recent log entries.",
            "listCollections|Listing the collections of the database.",
            "listDatabases|Listing the databases.",
            "listIndexes|Listing the indexes of collections.",
            "netstat|Reading network statistics (internal).",
            "serverStatus|Reading the server status.",
            "top|Reading usage statistics per collection.",
            "validate|Validating collections.",
            "anyAction|Any action (internal).",
            "internal|Internal actions of the server." };
        for (String action : actions) {
            // Every entry needs a bar: with none, indexOf returns -1 and substring(0, -1) throws
            // while the class is being initialised.
            int bar = action.indexOf('|');
            // For example, "find|Reading documents..." has its bar at index 4, so the key is
            // "find" and the value is the text after the bar.
            ACTIONS.put(action.substring(0, bar), action.substring(bar + 1));
        }
    }

    /**
     * The threads are daemons, so pending requests never keep the JVM from exiting. The cached
     * pool reuses idle threads and starts a new one when all are busy.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "user-management");
        thread.setDaemon(true);
        return thread;
    });

    /** One step on one item of a list. */
    private interface ItemWork<T> {
        /**
         * Declared to throw Exception so that forEach can catch any failure of a request method
         * and report it with the item it failed on.
         */
        void run(T item) throws Exception;
    }

    // ---- users

    @Override
    public void getUsers(Connection connection, String database, Function<UserList, ?> onDone,
            Function<String, ?> onError, Executor executor) {
        // The reply is read on a worker thread. The method reference onDone::apply adapts the
        // Function to a Consumer, and whatever it returns is discarded.
        run(() -> readUsers(connection, database), onDone::apply, onError::apply, executor);
    }

    @Override
    public void addUser(Connection connection, String database, User user, Function<User, ?> onDone,
            Function<String, ?> onError, Executor executor) {
        // The name check runs inside the background work, so an empty name reaches onError like
        // any server failure instead of throwing on the caller's thread.
        run(() -> {
            checkName(user.getName(), "user");
            createUser(connection, database, user);
            return user;
        }, onDone::apply, onError::apply, executor);
    }

    @Override
    public void updateUser(Connection connection, String database, User user, String originalUserName,
            Function<User, ?> onDone, Function<String, ?> onError, Executor executor) {
        run(() -> {
            checkName(user.getName(), "user");
            // An unchanged name sends updateUser. A changed name creates the user under the new
            // name first, so a failed create leaves the original user in place. If the later drop
            // fails, both users exist and onError is called.
            if (user.getName().equals(originalUserName)) {
                changeUser(connection, database, user);
            } else {
                // MongoDB can't rename a user: the user is created under the new name, then the
                // original is dropped.
                createUser(connection, database, user);
                // dropUser reads only the name and sends the command to the database given here.
                dropUser(connection, database, new User(originalUserName, database));
            }
            return user;
        }, onDone::apply, onError::apply, executor);
    }

    @Override
    public void dropUsers(Connection connection, String database, List<User> users, Consumer<List<User>> onDone,
            FailureCallback<User> onError, Executor executor) {
        // Dropping needs no local change, so the local step does nothing.
        forEach(users, user -> dropUser(connection, database, user), done -> {
        }, onDone, onError, executor);
    }

    @Override
    public void grantRoles(Connection connection, List<User> users, List<Role> roles, Consumer<List<User>> onDone,
            FailureCallback<User> onError, Executor executor) {
        forEach(users, user -> {
            // With no roles, no command is sent, but the user still counts as done.
            if (!roles.isEmpty())
                grantRolesToUser(connection, user, roles);
        }, done -> {
            // Roles are granted locally only to users the server accepted. On a failure these are
            // the users handled before the failed one.
            for (User user : done)
                roles.forEach(user::grantRole);
        }, onDone, onError, executor);
    }

    @Override
    public void revokeRoles(Connection connection, Map<User, List<Role>> userRoles, Consumer<List<User>> onDone,
            FailureCallback<User> onError, Executor executor) {
        // The keys are copied into a list because forEach works on a list. Each user's own list of
        // roles is looked up again for its command.
        forEach(new ArrayList<>(userRoles.keySet()), user -> revokeRolesFromUser(connection, user, userRoles.get(user)),
                done -> {
                    // The loop runs over a copy of the user's role list, so changes to that list
                    // while revoking cannot disturb it.
                    for (User user : done)
                        new ArrayList<>(userRoles.get(user)).forEach(user::revokeRole);
                }, onDone, onError, executor);
    }

    /**
     * The callbacks run on the UI thread when this is called from it, else on the background
     * thread.
     */
    @Override
    public void getRoles(Connection connection, String database, boolean showBuiltinRoles, boolean showPrivileges,
            Function<List<Role>, ?> onDone, Function<String, ?> onError) {
        // Display.getCurrent is non-null only on an SWT UI thread. There asyncExec queues the
        // callbacks onto that thread; elsewhere Runnable::run calls them at once on the worker
        // thread.
        Display display = Display.getCurrent();
        Executor executor = display != null ? display::asyncExec : Runnable::run;
        run(() -> readRoles(connection, database, showBuiltinRoles, showPrivileges), onDone::apply, onError::apply,
                executor);
    }

    @Override
    public void createRole(Connection connection, Role role, Consumer<Role> onDone, BiConsumer<Role, String> onError,
            Executor executor) {
        // Only creation checks the name; updateRole below sends the role as it is.
        run(() -> {
            checkName(role.getName(), "role");
            writeRole(connection, role, true);
            return role;
        }, onDone, msg -> onError.accept(role, msg), executor);
    }

    @Override
    public void updateRole(Connection connection, Role role, Consumer<Role> onDone, BiConsumer<Role, String> onError,
            Executor executor) {
        run(() -> {
            writeRole(connection, role, false);
            return role;
        }, onDone, msg -> onError.accept(role, msg), executor);
    }

    @Override
    public void deleteRoles(Connection connection, List<Role> roles, Consumer<List<Role>> onDone,
            FailureCallback<Role> onError, Executor executor) {
        forEach(roles, role -> dropRole(connection, role), done -> {
        }, onDone, onError, executor);
    }

    @Override
    public void getGrantees(Connection connection, Role role, boolean scanAllDBs, Consumer<List<User>> onDone,
            BiConsumer<List<User>, String> onError, Executor executor) {
        // The list is created outside the background work so that the error callback still gets
        // the users found before the failure, as a copy.
        List<User> found = new ArrayList<>();
        run(() -> {
            readGrantees(connection, role, scanAllDBs, found);
            return found;
        }, onDone, msg -> onError.accept(new ArrayList<>(found), msg), executor);
    }

    @Override
    public List<Action> getAvailableActions(Connection connection) {
        List<Action> actions = new ArrayList<>();
        // One Action for each known name, in the order of the table above, each with its
        // description.
        ACTIONS.keySet().forEach(name -> actions.add(action(name)));
        return actions;
    }

    @Override
    public String getCustomDataJson(User user) {
        // A user without custom data is shown as an empty document.
        if (user.getCustomData() == null)
            return "{\n}";
        // The custom data is converted to a driver document and written as indented shell-mode
        // JSON.
        return ((BasicDBObject) FieldValues.toDriverValue(user.getCustomData()))
                .toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).indent(true).build());
    }

    @Override
    public Document validateCustomData(String json) throws JsonParseException {
        DBObject parsed = new JsonParserMongoDB().parse(json);
        // A top-level array is refused, because custom data must be a document.
        if (parsed instanceof BasicDBList)
            throw new JsonParseException("Custom data must be a document ({...}), not an array", 0, 1, 1);
        // The parsed value is converted with "customData" as the name of its root.
        return MongoConverter.convertToDocument(parsed, "customData");
    }

    // ---- the server requests, one a method; each throws on failure

    protected UserList readUsers(Connection connection, String database) {
        UserList userList = new UserList();
        // usersInfo with 1 lists the users of this database. A reply without a "users" array
        // yields an empty list.
        for (Object user : list(command(connection, database, new BasicDBObject("usersInfo", 1)), "users"))
            userList.addUser(toUser((DBObject) user));
        return userList;
    }

    protected void createUser(Connection connection, String database, User user) {
        BasicDBObject cmd = new BasicDBObject("createUser", user.getName());
        // Users of a database for which isDollarExternal is true authenticate outside MongoDB, so
        // no password is sent. Any other database needs one, and it is checked before the request
        // is sent.
        if (!DatabaseNode.isDollarExternal(database)) {
            if (isEmpty(user.getPwd()))
                throw new IllegalArgumentException("The password must be set.");
            cmd.append("pwd", user.getPwd());
        }
        // Roles are always sent, so a user with no roles is created with an empty array.
        cmd.append("roles", roleRefs(user.getRoles()));
        if (user.getCustomData() != null)
            cmd.append("customData", FieldValues.toDriverValue(user.getCustomData()));
        command(connection, database, cmd);
    }

    /** Sets roles and custom data of an existing user, and the password where one is given. */
    protected void changeUser(Connection connection, String database, User user) {
        // updateUser replaces the user's roles with exactly this list.
        BasicDBObject cmd = new BasicDBObject("updateUser", user.getName()).append("roles", roleRefs(user.getRoles()));
        // An empty password leaves the stored password as it is.
        if (!DatabaseNode.isDollarExternal(database) && !isEmpty(user.getPwd()))
            cmd.append("pwd", user.getPwd());
        // When custom data is null the field is left out, and the server keeps the custom data it
        // has.
        if (user.getCustomData() != null)
            cmd.append("customData", FieldValues.toDriverValue(user.getCustomData()));
        command(connection, database, cmd);
    }

    protected void dropUser(Connection connection, String database, User user) {
        // Only the user's name is sent, to the database given here, not to the user's own
        // database.
        command(connection, database, new BasicDBObject("dropUser", user.getName()));
    }

    protected void grantRolesToUser(Connection connection, User user, List<Role> roles) {
        // Grants go to the user's own database, so users of several databases can be handled in
        // one call.
        command(connection, user.getDatabase(),
                new BasicDBObject("grantRolesToUser", user.getName()).append("roles", roleRefs(roles)));
    }

    protected void revokeRolesFromUser(Connection connection, User user, List<Role> roles) {
        command(connection, user.getDatabase(),
                new BasicDBObject("revokeRolesFromUser", user.getName()).append("roles", roleRefs(roles)));
    }

    protected List<Role> readRoles(Connection connection, String database, boolean showBuiltinRoles,
            boolean showPrivileges) {
        // The two flags are passed straight to rolesInfo.
        CommandResult result = command(connection, database, new BasicDBObject("rolesInfo", 1)
                .append("showBuiltinRoles", showBuiltinRoles).append("showPrivileges", showPrivileges));
        List<Role> roles = new ArrayList<>();
        for (Object role : list(result, "roles"))
            roles.add(toRole((DBObject) role));
        return roles;
    }

    /** Sends the role's privileges and inherited roles, as a new role or over an existing one. */
    protected void writeRole(Connection connection, Role role, boolean isNew) {
        // Each privilege becomes { resource, actions }, with the actions given as a list of their
        // names.
        BasicDBList privileges = new BasicDBList();
        for (Privilege privilege : role.getPrivileges()) {
            BasicDBList actions = new BasicDBList();
            privilege.getActionList().forEach(action -> actions.add(action.getName()));
            privileges.add(new BasicDBObject("resource", toDBObject(privilege.getResource())).append("actions", actions));
        }
        // Creating and updating send the same body. updateRole replaces the role's privileges and
        // inherited roles with the ones given.
        command(connection, role.getDatabase(), new BasicDBObject(isNew ? "createRole" : "updateRole", role.getName())
                .append("privileges", privileges).append("roles", roleRefs(role.getRoles())));
    }

    protected void dropRole(Connection connection, Role role) {
        command(connection, role.getDatabase(), new BasicDBObject("dropRole", role.getName()));
    }

    /** Adds to found the users that hold the role, in its database or in all databases. */
    protected void readGrantees(Connection connection, Role role, boolean scanAllDBs, List<User> found) {
        // For all databases the command is usersInfo { forAllDBs: true }, run on admin. Otherwise
        // it is usersInfo 1, run on the role's own database.
        Object which = scanAllDBs ? new BasicDBObject("forAllDBs", true) : 1;
        for (Object doc : list(command(connection, scanAllDBs ? "admin" : role.getDatabase(),
                new BasicDBObject("usersInfo", which)), "users")) {
            User user = toUser((DBObject) doc);
            // Users are added one at a time as they are read, so those added before a failure are
            // kept for the error callback.
            if (user.hasRole(role))
                found.add(user);
        }
    }

    // ---- conversions

    private static User toUser(DBObject doc) {
        // Missing user or db fields become empty strings.
        User user = new User(string(doc, "user"), string(doc, "db"));
        for (Object ref : list(doc, "roles"))
            user.grantRole(role(string((DBObject) ref, "role"), string((DBObject) ref, "db")));
        // Custom data is taken only when it is a BSON document; a value of any other type is
        // ignored.
        if (doc.get("customData") instanceof BSONObject)
            user.setCustomData(MongoConverter.convertToDocument((BSONObject) doc.get("customData"), "customData"));
        return user;
    }

    private static Role toRole(DBObject doc) {
        Role role = new Role(string(doc, "role"), string(doc, "db"));
        // Only a Boolean true in isBuiltin makes a BUILTIN role; a missing field gives USER.
        role.setRoleType(Boolean.TRUE.equals(doc.get("isBuiltin")) ? Role.RoleTypes.BUILTIN : Role.RoleTypes.USER);
        for (Object p : list(doc, "privileges")) {
            // A privilege without a resource reads as anyResource, through toResource.
            Privilege privilege = new Privilege(toResource((DBObject) ((DBObject) p).get("resource")));
            for (Object name : list((DBObject) p, "actions"))
                privilege.getActionList().add(action(String.valueOf(name)));
            role.getPrivileges().add(privilege);
        }
        for (Object ref : list(doc, "roles"))
            role.getRoles().add(role(string((DBObject) ref, "role"), string((DBObject) ref, "db")));
        return role;
    }

    /** A role by name, built-in if the server has a built-in role of that name on the database. */
    static Role role(String name, String database) {
        // For example, ("root", "admin") and ("read", "test") are BUILTIN, but ("root", "test") is
        // USER, because the admin-only names count only on admin.
        Role role = new Role(name, database);
        boolean builtin = DATABASE_ROLES.contains(name) || ("admin".equals(database) && ADMIN_ROLES.contains(name));
        role.setRoleType(builtin ? Role.RoleTypes.BUILTIN : Role.RoleTypes.USER);
        return role;
    }

    private static Action action(String name) {
        // An unknown name gets a generic description. Actions are equal when their names are
        // equal, so the description never affects matching.
        return new Action(name, ACTIONS.getOrDefault(name, "An action this program has no description of."));
    }

    private static Resource toResource(DBObject doc) {
        // Flags are checked before db and collection, so { anyResource: true } wins over any other
        // fields.
        if (doc == null || Boolean.TRUE.equals(doc.get("anyResource")))
            return Resource.CreateAnyResourceResource();
        if (Boolean.TRUE.equals(doc.get("cluster")))
            return Resource.CreateClusterResource();
        // A missing db or collection becomes an empty string, which stands for all of them.
        return Resource.CreateResource(string(doc, "db"), string(doc, "collection"));
    }

    private static DBObject toDBObject(Resource resource) {
        // The reverse of toResource: the flags first, then db and collection.
        if (resource.isAnyResource())
            return new BasicDBObject("anyResource", true);
        if (resource.isCluster())
            return new BasicDBObject("cluster", true);
        // A null name is sent as an empty string, so a resource always has both fields; for
        // example db "sales" with collection null is sent as { db: "sales", collection: "" }.
        return new BasicDBObject("db", StringHelpers.nullToEmpty(resource.getDatabase())).append("collection",
                StringHelpers.nullToEmpty(resource.getCollection()));
    }

    private static BasicDBList roleRefs(List<Role> roles) {
        BasicDBList refs = new BasicDBList();
        // Each role is referred to by name and database only; its privileges are not sent.
        for (Role role : roles)
            refs.add(new BasicDBObject("role", role.getName()).append("db", role.getDatabase()));
        return refs;
    }

    // ---- helpers

    /**
     * Runs the command on the database.
     *
     * @throws MongoException with the server's message if the command fails
     */
    protected static CommandResult command(Connection connection, String database, DBObject cmd) {
        CommandResult result = connection.getClient().getDB(database).command(cmd);
        // Callers never check ok themselves: a failed command throws here with the server's
        // message, which run and forEach pass on to onError.
        if (!result.ok())
            throw new MongoException(result.getErrorMessage());
        return result;
    }

    static List<?> list(DBObject doc, String key) {
        Object value = doc.get(key);
        // A missing field, null or a value of any other type gives an empty immutable list.
        // BasicDBList is a List, so arrays in replies pass through.
        return value instanceof List ? (List<?>) value : List.of();
    }

    static String string(DBObject doc, String key) {
        Object value = doc.get(key);
        // A null or missing value gives an empty string; any other value, such as a number, is
        // turned into text.
        return value == null ? "" : value.toString();
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    static void checkName(String name, String what) {
        // A name of only spaces is refused too, since "  ".trim() is empty.
        if (name == null || name.trim().isEmpty())
            throw new IllegalArgumentException("The " + what + " name must not be empty.");
    }

    /** Does work in the background; hands its result or its error message to the callbacks through executor. */
    private <T> void run(Callable<T> work, Consumer<T> onDone, Consumer<String> onError, Executor executor) {
        // Exactly one of the two callbacks is queued for each request whose work returns or throws
        // an Exception.
        worker.execute(() -> {
            T result;
            try {
                // The result is taken inside the try, so only failures of the work reach onError.
                // An exception thrown by onDone happens later on the executor and is not caught
                // here.
                result = work.call();
            } catch (Exception e) {
                Logger.warn("User management request failed: {}", e.getMessage());
                // The message is computed on the worker thread; only the callback is passed to the
                // executor.
                executor.execute(() -> onError.accept(errorText(e)));
                return;
            }
            executor.execute(() -> onDone.accept(result));
        });
    }

    /**
     * Does work on each item in turn in the background, stopping at the first failure. Through
     * executor, applyLocally then gets the items done, and then onDone gets them or onError gets
     * them with the failed item.
     */
    private <T> void forEach(List<T> items, ItemWork<T> work, Consumer<List<T>> applyLocally,
            Consumer<List<T>> onDone, FailureCallback<T> onError, Executor executor) {
        // The items are copied on the caller's thread, so later changes to the caller's list do
        // not affect the background loop.
        List<T> todo = new ArrayList<>(items);
        worker.execute(() -> {
            List<T> done = new ArrayList<>();
            for (T item : todo) {
                try {
                    // For example, with items A, B and C where B fails: A is done, the local step
                    // gets [A], onError gets [A], B and the message, and C is never sent.
                    work.run(item);
                } catch (Exception e) {
                    Logger.warn("User management request failed: {}", e.getMessage());
                    String errorText = errorText(e);
                    executor.execute(() -> {
                        // The local step runs before onError, so users already reflect every
                        // accepted item by the time the error callback runs.
                        applyLocally.accept(done);
                        onError.failed(done, item, errorText);
                    });
                    return;
                }
                // An item is recorded only after its request succeeded.
                done.add(item);
            }
            executor.execute(() -> {
                // All items succeeded; the local step again runs before the caller is told.
                applyLocally.accept(done);
                onDone.accept(done);
            });
        });
    }

    private static String errorText(Exception e) {
        // An exception without a message is described by toString, which gives at least its class
        // name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
