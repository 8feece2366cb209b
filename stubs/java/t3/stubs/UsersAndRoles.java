/*
 * Stand-in MongoDB server, user and role commands: not the real server. Keeps the users and roles of each
 * database as this server's own data (documents shaped like those of admin.system.users and admin.system.roles)
 * and answers usersInfo, createUser, updateUser, dropUser, grantRolesToUser, revokeRolesFromUser, rolesInfo,
 * createRole, updateRole, dropRole, grantPrivilegesToRole, revokePrivilegesFromRole, grantRolesToRole and
 * revokeRolesFromRole over them, with the reply shapes MongoDB documents.
 */
package t3.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

final class UsersAndRoles {

    private static final String ANY = "";
    private static final List<String> READ = List.of("changeStream", "collStats", "dbHash", "dbStats", "find",
            "killCursors", "listCollections", "listIndexes");
    private static final List<String> WRITE = List.of("convertToCapped", "createCollection", "createIndex",
            "dropCollection", "dropIndex", "insert", "remove", "renameCollectionSameDB", "update");
    private static final List<String> DB_ADMIN = List.of("bypassDocumentValidation", "collMod", "collStats",
            "compact", "convertToCapped", "createCollection", "createIndex", "dbStats", "dropCollection",
            "dropDatabase", "dropIndex", "enableProfiler", "listCollections", "listIndexes", "reIndex",
            "renameCollectionSameDB", "validate");
    private static final List<String> USER_ADMIN = List.of("changeCustomData", "changePassword", "createRole",
            "createUser", "dropRole", "dropUser", "grantRole", "revokeRole", "setAuthenticationRestriction",
            "viewRole", "viewUser");
    private static final List<String> CLUSTER_MONITOR = List.of("connPoolStats", "getCmdLineOpts", "getLog",
            "getParameter", "hostInfo", "inprog", "listDatabases", "listSessions", "netstat", "replSetGetConfig",
            "replSetGetStatus", "serverStatus", "top");
    private static final List<String> CLUSTER_MANAGER = List.of("appendOplogNote", "applicationMessage",
            "cleanupOrphaned", "flushRouterConfig", "listShards", "replSetConfigure", "replSetStateChange",
            "resync");
    private static final List<String> HOST_MANAGER = List.of("applicationMessage", "closeAllDatabases",
            "connPoolSync", "cpuProfiler", "flushRouterConfig", "fsync", "invalidateUserCache", "killAnyCursor",
            "killAnySession", "killop", "logRotate", "resync", "setParameter", "shutdown", "touch", "unlock");

    /** Built-in roles of every database: name to privileges on that database. */
    private static final Map<String, List<List<String>>> DB_ROLES = new LinkedHashMap<>();
    /** Built-in roles of the admin database alone: privileges on any database, and on the cluster. */
    private static final Map<String, List<List<String>>> ADMIN_ROLES = new LinkedHashMap<>();

    static {
        DB_ROLES.put("read", List.of(READ));
        DB_ROLES.put("readWrite", List.of(concat(READ, WRITE)));
        DB_ROLES.put("dbAdmin", List.of(DB_ADMIN));
        DB_ROLES.put("userAdmin", List.of(USER_ADMIN));
        DB_ROLES.put("dbOwner", List.of(concat(READ, WRITE, DB_ADMIN, USER_ADMIN)));
        // The admin-only built-in roles here are fewer than MongoDB's: enableSharding, for one, is
        // not defined, so rolesInfo leaves it out and granting it fails with RoleNotFound, while
        // MongoDB knows it as a built-in role of admin.
        ADMIN_ROLES.put("readAnyDatabase", List.of(READ, List.of("listDatabases")));
        ADMIN_ROLES.put("readWriteAnyDatabase", List.of(concat(READ, WRITE), List.of("listDatabases")));
        ADMIN_ROLES.put("userAdminAnyDatabase", List.of(USER_ADMIN, List.of("listDatabases")));
        ADMIN_ROLES.put("dbAdminAnyDatabase", List.of(DB_ADMIN, List.of("listDatabases")));
        ADMIN_ROLES.put("clusterMonitor", List.of(List.of(), CLUSTER_MONITOR));
        ADMIN_ROLES.put("clusterManager", List.of(List.of(), CLUSTER_MANAGER));
        ADMIN_ROLES.put("hostManager", List.of(List.of(), HOST_MANAGER));
        ADMIN_ROLES.put("clusterAdmin", List.of(List.of("dropDatabase"),
                concat(CLUSTER_MONITOR, CLUSTER_MANAGER, HOST_MANAGER)));
        ADMIN_ROLES.put("backup", List.of(List.of("find", "listCollections", "listIndexes"),
                List.of("appendOplogNote", "getParameter", "listDatabases", "serverStatus")));
        ADMIN_ROLES.put("restore", List.of(concat(WRITE, List.of("bypassDocumentValidation", "collMod")),
                List.of("getParameter")));
        ADMIN_ROLES.put("root", List.of(concat(READ, WRITE, DB_ADMIN, USER_ADMIN, List.of("listDatabases")),
                concat(CLUSTER_MONITOR, CLUSTER_MANAGER, HOST_MANAGER, List.of("listDatabases"))));
    }

    private final Map<String, Document> users = new TreeMap<>();
    private final Map<String, Document> roles = new TreeMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @return the reply, or null when the command is not a user or role command
     */
    synchronized Document handle(String db, String command, Document cmd) {
        Object arg = cmd.get(command);
        switch (command) {
            case "usersInfo":
                return usersInfo(db, arg, cmd);
            case "createUser":
                return createUser(db, name(arg, "user"), cmd);
            case "updateUser":
                return updateUser(db, existingUser(db, arg), cmd);
            case "dropUser":
                users.remove(existingUser(db, arg).get("_id"));
                return ok();
            case "grantRolesToUser":
                addRoles(existingUser(db, arg), rolesArg(db, cmd));
                return ok();
            case "revokeRolesFromUser":
                listOf(existingUser(db, arg), "roles").removeAll(rolesArg(db, cmd));
                return ok();
            case "rolesInfo":
                return rolesInfo(db, arg, cmd);
            case "createRole":
                return createRole(db, name(arg, "role"), cmd);
            case "updateRole":
                return updateRole(db, customRole(db, arg), cmd);
            case "dropRole":
                return dropRole(customRole(db, arg));
            case "grantPrivilegesToRole":
                return grantPrivileges(customRole(db, arg), privilegesArg(db, cmd));
            case "revokePrivilegesFromRole":
                return revokePrivileges(customRole(db, arg), privilegesArg(db, cmd));
            case "grantRolesToRole":
                return grantRolesToRole(customRole(db, arg), rolesArg(db, cmd));
            case "revokeRolesFromRole":
                listOf(customRole(db, arg), "roles").removeAll(rolesArg(db, cmd));
                return ok();
            default:
                return null;
        }
    }

    // ---- users

    private Document createUser(String db, String user, Document cmd) {
        String id = db + "." + user;
        if (users.containsKey(id)) {
            throw new MongoServerError(51003, "Location51003", "User \"" + user + "@" + db + "\" already exists");
        }
        if (!(cmd.get("pwd") instanceof String) && !"$external".equals(db)) {
            throw badValue("Must provide a 'pwd' field for all user documents, except those with '$external' as the user's source db");
        }
        // MongoDB's createUser requires a roles array and fails when it is missing, but roles()
        // reads a missing or non-array roles field as an empty list, so this stub creates the user
        // with no roles.
        List<Document> userRoles = roles(db, cmd.get("roles"));
        // Only pwd, mechanisms, customData and roles are taken from the command, so
        // authenticationRestrictions is dropped, whereas MongoDB stores it on the user document.
        Document doc = new Document("_id", id).append("userId", UUID.randomUUID()).append("user", user)
                .append("db", db);
        if (cmd.get("pwd") instanceof String) {
            doc.put("credentials", credentials(user, (String) cmd.get("pwd"), mechanisms(cmd)));
        }
        if (cmd.get("customData") instanceof Document) {
            doc.put("customData", cmd.get("customData"));
        }
        doc.put("roles", new ArrayList<>(new LinkedHashSet<>(userRoles)));
        users.put(id, doc);
        return ok();
    }

    private Document updateUser(String db, Document user, Document cmd) {
        // Unlike MongoDB, which also accepts authenticationRestrictions as a field to update, this
        // check does not count it, so an updateUser carrying only that field fails here with
        // BadValue.
        if (!cmd.containsKey("pwd") && !cmd.containsKey("customData") && !cmd.containsKey("roles")
                && !cmd.containsKey("mechanisms")) {
            throw badValue("Must specify at least one field to update in updateUser");
        }
        if (cmd.containsKey("roles")) {
            user.put("roles", new ArrayList<>(new LinkedHashSet<>(roles(db, cmd.get("roles")))));
        }
        if (cmd.get("customData") instanceof Document) {
            user.put("customData", cmd.get("customData"));
        }
        if (cmd.get("pwd") instanceof String) {
            user.put("credentials", credentials((String) user.get("user"), (String) cmd.get("pwd"), mechanisms(cmd)));
        }
        return ok();
    }

    private Document usersInfo(String db, Object arg, Document cmd) {
        List<Document> found = new ArrayList<>();
        if (arg instanceof Number) {
            users.values().stream().filter(u -> db.equals(u.get("db"))).forEach(found::add);
        } else if (arg instanceof Document && Utils.isTrue(((Document) arg).get("forAllDBs"))) {
            found.addAll(users.values());
        } else {
            for (Object one : arg instanceof List ? (List<?>) arg : List.of(arg)) {
                Document ref = ref(db, one, "user");
                Document u = users.get(ref.get("db") + "." + ref.get("user"));
                if (u != null) {
                    found.add(u);
                }
            }
        }
        List<Document> out = new ArrayList<>();
        for (Document u : found) {
            Document d = new Document();
            for (String key : List.of("_id", "userId", "user", "db", "customData", "roles")) {
                if (u.containsKey(key)) {
                    d.put(key, u.get(key));
                }
            }
            Document creds = (Document) u.get("credentials");
            if (Utils.isTrue(cmd.get("showCredentials")) && creds != null) {
                d.put("credentials", creds);
            }
            if (Utils.isTrue(cmd.get("showPrivileges"))) {
                Set<Document> inherited = inheritedRoles(listOf(u, "roles"));
                d.put("inheritedRoles", new ArrayList<>(inherited));
                d.put("inheritedPrivileges", privilegesOf(inherited));
            }
            d.put("mechanisms", creds == null ? List.of() : new ArrayList<>(creds.keySet()));
            out.add(d);
        }
        if (cmd.get("filter") instanceof Document) {
            Document filter = (Document) cmd.get("filter");
            out.removeIf(d -> !new DefaultQueryMatcher().matches(d, filter));
        }
        return new Document("users", out).append("ok", 1.0);
    }

    private Document existingUser(String db, Object arg) {
        String user = name(arg, "user");
        Document u = users.get(db + "." + user);
        if (u == null) {
            throw new MongoServerError(11, "UserNotFound", "Could not find user \"" + user + "\" for db \"" + db + "\"");
        }
        return u;
    }

    private void addRoles(Document holder, List<Document> added) {
        List<Document> list = listOf(holder, "roles");
        for (Document r : added) {
            if (!list.contains(r)) {
                list.add(r);
            }
        }
    }

    // ---- roles

    private Document createRole(String db, String role, Document cmd) {
        String id = db + "." + role;
        if (roles.containsKey(id) || builtinPrivileges(role, db) != null) {
            throw new MongoServerError(51002, "Location51002", "Role \"" + role + "@" + db + "\" already exists");
        }
        if (!(cmd.get("privileges") instanceof List) || !(cmd.get("roles") instanceof List)) {
            throw badValue("\"createRole\" command requires a \"privileges\" and a \"roles\" array");
        }
        Document doc = new Document("_id", id).append("role", role).append("db", db)
                .append("privileges", privilegesArg(db, cmd)).append("roles", new ArrayList<Document>());
        grantRolesToRole(doc, roles(db, cmd.get("roles")));
        roles.put(id, doc);
        return ok();
    }

    private Document updateRole(String db, Document role, Document cmd) {
        if (!cmd.containsKey("privileges") && !cmd.containsKey("roles")) {
            throw badValue("Must specify at least one field to update in updateRole");
        }
        if (cmd.containsKey("privileges")) {
            role.put("privileges", privilegesArg(db, cmd));
        }
        if (cmd.containsKey("roles")) {
            List<Document> old = listOf(role, "roles");
            role.put("roles", new ArrayList<Document>());
            try {
                grantRolesToRole(role, roles(db, cmd.get("roles")));
            } catch (MongoServerError e) {
                role.put("roles", old);
                throw e;
            }
        }
        return ok();
    }

    private Document dropRole(Document role) {
        roles.remove(role.get("_id"));
        Document ref = new Document("role", role.get("role")).append("db", role.get("db"));
        users.values().forEach(u -> listOf(u, "roles").remove(ref));
        roles.values().forEach(r -> listOf(r, "roles").remove(ref));
        return ok();
    }

    private Document grantRolesToRole(Document role, List<Document> granted) {
        Document self = new Document("role", role.get("role")).append("db", role.get("db"));
        for (Document g : granted) {
            if (g.equals(self) || inheritedRoles(List.of(g)).contains(self)) {
                throw new MongoServerError(17, "InvalidRoleModification", "Granting " + g.get("role") + "@"
                        + g.get("db") + " to " + self.get("role") + "@" + self.get("db") + " would introduce a cycle");
            }
        }
        addRoles(role, granted);
        return ok();
    }

    private Document grantPrivileges(Document role, List<Document> granted) {
        List<Document> privileges = listOf(role, "privileges");
        for (Document g : granted) {
            Document same = privileges.stream().filter(p -> p.get("resource").equals(g.get("resource")))
                    .findFirst().orElse(null);
            if (same == null) {
                privileges.add(g);
            } else {
                Set<Object> actions = new LinkedHashSet<>(listOf(same, "actions"));
                actions.addAll(listOf(g, "actions"));
                same.put("actions", new ArrayList<>(actions));
            }
        }
        return ok();
    }

    private Document revokePrivileges(Document role, List<Document> revoked) {
        List<Document> privileges = listOf(role, "privileges");
        for (Document r : revoked) {
            for (Document p : privileges) {
                if (p.get("resource").equals(r.get("resource"))) {
                    listOf(p, "actions").removeAll(listOf(r, "actions"));
                }
            }
        }
        privileges.removeIf(p -> listOf(p, "actions").isEmpty());
        return ok();
    }

    private Document rolesInfo(String db, Object arg, Document cmd) {
        boolean showPrivileges = Utils.isTrue(cmd.get("showPrivileges"));
        List<Document> refs = new ArrayList<>();
        if (arg instanceof Number) {
            if (Utils.isTrue(cmd.get("showBuiltinRoles"))) {
                DB_ROLES.keySet().forEach(r -> refs.add(new Document("role", r).append("db", db)));
                if ("admin".equals(db)) {
                    ADMIN_ROLES.keySet().forEach(r -> refs.add(new Document("role", r).append("db", db)));
                }
            }
            roles.values().stream().filter(r -> db.equals(r.get("db")))
                    .forEach(r -> refs.add(new Document("role", r.get("role")).append("db", db)));
        } else {
            for (Object one : arg instanceof List ? (List<?>) arg : List.of(arg)) {
                refs.add(ref(db, one, "role"));
            }
        }
        List<Document> out = new ArrayList<>();
        for (Document ref : refs) {
            Document custom = roles.get(ref.get("db") + "." + ref.get("role"));
            List<Document> builtin = builtinPrivileges((String) ref.get("role"), (String) ref.get("db"));
            if (custom == null && builtin == null) {
                continue;
            }
            Document d = new Document();
            if (custom != null) {
                d.put("_id", custom.get("_id"));
            }
            d.append("role", ref.get("role")).append("db", ref.get("db"));
            List<Document> direct = custom != null ? listOf(custom, "roles") : List.of();
            if (showPrivileges) {
                d.put("privileges", custom != null ? listOf(custom, "privileges") : builtin);
            }
            d.append("roles", direct).append("isBuiltin", custom == null);
            Set<Document> inherited = inheritedRoles(direct);
            d.put("inheritedRoles", new ArrayList<>(inherited));
            if (showPrivileges) {
                inherited.add(ref);
                d.put("inheritedPrivileges", privilegesOf(inherited));
            }
            out.add(d);
        }
        return new Document("roles", out).append("ok", 1.0);
    }

    private Document customRole(String db, Object arg) {
        String role = name(arg, "role");
        Document r = roles.get(db + "." + role);
        if (r == null) {
            throw new MongoServerError(31, "RoleNotFound", builtinPrivileges(role, db) != null
                    ? "Cannot modify built-in role: " + role + "@" + db : "Role \"" + role + "@" + db + "\" not found");
        }
        return r;
    }

    /** The privileges of a built-in role, or null when there is no built-in role of that name on db. */
    private static List<Document> builtinPrivileges(String role, String db) {
        List<List<String>> onDb = DB_ROLES.get(role);
        if (onDb != null) {
            return List.of(privilege(new Document("db", db).append("collection", ANY), onDb.get(0)));
        }
        List<List<String>> onAdmin = "admin".equals(db) ? ADMIN_ROLES.get(role) : null;
        if (onAdmin == null) {
            return null;
        }
        List<Document> privileges = new ArrayList<>();
        if (!onAdmin.get(0).isEmpty()) {
            privileges.add(privilege(new Document("db", ANY).append("collection", ANY), onAdmin.get(0)));
        }
        privileges.add(privilege(new Document("cluster", true), onAdmin.get(1)));
        return privileges;
    }

    /** The given roles and all the roles they inherit from, each once. */
    private Set<Document> inheritedRoles(Collection<Document> direct) {
        Set<Document> all = new LinkedHashSet<>();
        List<Document> todo = new ArrayList<>(direct);
        while (!todo.isEmpty()) {
            Document r = todo.remove(0);
            if (all.add(r)) {
                Document custom = roles.get(r.get("db") + "." + r.get("role"));
                if (custom != null) {
                    todo.addAll(listOf(custom, "roles"));
                }
            }
        }
        return all;
    }

    /** The privileges of these roles, merged by resource. */
    private List<Document> privilegesOf(Collection<Document> roleRefs) {
        Map<Document, Set<Object>> merged = new LinkedHashMap<>();
        for (Document r : roleRefs) {
            Document custom = roles.get(r.get("db") + "." + r.get("role"));
            List<Document> privileges = custom != null ? listOf(custom, "privileges")
                    : builtinPrivileges((String) r.get("role"), (String) r.get("db"));
            for (Document p : privileges == null ? List.<Document>of() : privileges) {
                merged.computeIfAbsent((Document) p.get("resource"), k -> new LinkedHashSet<>())
                        .addAll(listOf(p, "actions"));
            }
        }
        List<Document> out = new ArrayList<>();
        merged.forEach((resource, actions) -> out.add(privilege(resource, new ArrayList<>(actions))));
        return out;
    }

    // ---- arguments

    private List<Document> rolesArg(String db, Document cmd) {
        if (!(cmd.get("roles") instanceof List)) {
            throw badValue("Missing expected field \"roles\"");
        }
        return roles(db, cmd.get("roles"));
    }

    /** Role references as {role, db}, a plain name meaning a role of db; each must exist. */
    private List<Document> roles(String db, Object arg) {
        List<Document> out = new ArrayList<>();
        for (Object one : arg instanceof List ? (List<?>) arg : List.of()) {
            Document ref = ref(db, one, "role");
            if (!roles.containsKey(ref.get("db") + "." + ref.get("role"))
                    && builtinPrivileges((String) ref.get("role"), (String) ref.get("db")) == null) {
                throw new MongoServerError(31, "RoleNotFound", "No role named " + ref.get("role") + "@" + ref.get("db"));
            }
            out.add(ref);
        }
        return out;
    }

    private List<Document> privilegesArg(String db, Document cmd) {
        if (!(cmd.get("privileges") instanceof List)) {
            throw badValue("Missing expected field \"privileges\"");
        }
        List<Document> out = new ArrayList<>();
        for (Object o : (List<?>) cmd.get("privileges")) {
            Document p = o instanceof Document ? (Document) o : new Document();
            // Only the types of resource and actions are checked, so a resource document of any
            // shape passes, while MongoDB accepts only a cluster, anyResource or db and collection
            // resource.
            if (!(p.get("resource") instanceof Document) || !(p.get("actions") instanceof List)) {
                throw badValue("A privilege must have a \"resource\" document and an \"actions\" array");
            }
            Document resource = (Document) p.get("resource");
            if (!"admin".equals(db) && (resource.containsKey("cluster") || !db.equals(resource.get("db")))) {
                throw badValue("Roles on the '" + db + "' database cannot be granted privileges that target other databases or the cluster");
            }
            // The action strings are copied after removing duplicates, with no check of their
            // names, so an unknown action is stored; MongoDB rejects an action string it does not
            // recognize.
            out.add(privilege(resource, new ArrayList<>(new LinkedHashSet<>((List<?>) p.get("actions")))));
        }
        return out;
    }

    private static Document ref(String db, Object one, String nameField) {
        if (one instanceof String) {
            return new Document(nameField, one).append("db", db);
        }
        if (one instanceof Document && ((Document) one).get(nameField) instanceof String
                && ((Document) one).get("db") instanceof String) {
            return new Document(nameField, ((Document) one).get(nameField)).append("db", ((Document) one).get("db"));
        }
        throw badValue("Expected a " + nameField + " name or a {" + nameField + ", db} document, got " + one);
    }

    private static String name(Object arg, String what) {
        if (!(arg instanceof String) || ((String) arg).isEmpty()) {
            throw badValue(what.substring(0, 1).toUpperCase() + what.substring(1) + " name must be a non-empty string");
        }
        return (String) arg;
    }

    private static List<String> mechanisms(Document cmd) {
        Object m = cmd.get("mechanisms");
        if (m == null) {
            return List.of("SCRAM-SHA-1", "SCRAM-SHA-256");
        }
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) m) {
            if (!"SCRAM-SHA-1".equals(o) && !"SCRAM-SHA-256".equals(o)) {
                throw badValue("Unknown auth mechanism '" + o + "'");
            }
            out.add((String) o);
        }
        return out;
    }

    /** SCRAM credentials as MongoDB stores them: salt, iteration count, stored key and server key. */
    private Document credentials(String user, String pwd, List<String> mechanisms) {
        Document creds = new Document();
        try {
            for (String mechanism : mechanisms) {
                boolean sha1 = mechanism.equals("SCRAM-SHA-1");
                String hmac = sha1 ? "HmacSHA1" : "HmacSHA256";
                byte[] salt = new byte[sha1 ? 16 : 28];
                random.nextBytes(salt);
                int iterations = sha1 ? 10000 : 15000;
                // For SCRAM-SHA-256 the password gets only NFKC normalization, while SASLprep,
                // which MongoDB applies, also maps some characters and rejects prohibited ones, so
                // a password holding such characters can give different keys here.
                String secret = sha1 ? hex(MessageDigest.getInstance("MD5")
                        .digest((user + ":mongo:" + pwd).getBytes(StandardCharsets.UTF_8)))
                        : Normalizer.normalize(pwd, Normalizer.Form.NFKC);
                byte[] salted = SecretKeyFactory.getInstance("PBKDF2With" + hmac)
                        .generateSecret(new PBEKeySpec(secret.toCharArray(), salt, iterations, sha1 ? 160 : 256))
                        .getEncoded();
                byte[] storedKey = MessageDigest.getInstance(sha1 ? "SHA-1" : "SHA-256").digest(mac(hmac, salted, "Client Key"));
                Base64.Encoder b64 = Base64.getEncoder();
                creds.put(mechanism, new Document("iterationCount", iterations).append("salt", b64.encodeToString(salt))
                        .append("storedKey", b64.encodeToString(storedKey))
                        .append("serverKey", b64.encodeToString(mac(hmac, salted, "Server Key"))));
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return creds;
    }

    private static byte[] mac(String algorithm, byte[] key, String text) throws java.security.GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Document privilege(Document resource, List<?> actions) {
        return new Document("resource", resource).append("actions", new ArrayList<>(actions));
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> listOf(Document doc, String key) {
        return (List<T>) doc.get(key);
    }

    @SafeVarargs
    private static List<String> concat(List<String>... lists) {
        Set<String> all = new LinkedHashSet<>();
        for (List<String> l : lists) {
            all.addAll(l);
        }
        return new ArrayList<>(all);
    }

    private static MongoServerError badValue(String message) {
        return new MongoServerError(2, "BadValue", message);
    }

    private static Document ok() {
        return new Document("ok", 1.0);
    }
}
