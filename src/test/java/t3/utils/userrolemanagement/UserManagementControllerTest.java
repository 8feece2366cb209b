/*
 * Runs UserManagementController26, and UserManagementController24 for old-server behaviour,
 * against a MongoDB-protocol server started inside the test. It covers renames, password keeping,
 * dropping, custom data round trips, grantee lookup and role listing. One server, driver client
 * and program Connection are shared by all tests. The driver client seeds and inspects users
 * directly, while the controller goes through the Connection. Controller results arrive through
 * callbacks, which the helpers turn into CompletableFuture values awaited with a timeout.
 */
package t3.utils.userrolemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import t3.dataman.ProgramFixture;
import t3.stubs.StandInMongoServer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * The rules the user and role jobs rest on, against the stand-in server.
 */
class UserManagementControllerTest {

    /**
     * Static and set once in start, so every test shares them; only users change between tests,
     * and dropUsers resets those.
     */
    private static StandInMongoServer server;
    private static MongoClient client;
    private static Connection connection;
    private final UserManagementController controller = new UserManagementController26();

    @BeforeAll
    static void start(@TempDir Path dir) {
        server = new StandInMongoServer();
        // Port 0 is passed in, and the port returned is the one that both the driver client and
        // the Connection dial.
        int port = server.start(0);
        client = new MongoClient(new ServerAddress("127.0.0.1", port));
        // Writing one document gives the shop database data, so it exists on the server before any
        // user is made.
        client.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "pen"));
        ConnectionInfo info = new ConnectionInfo();
        info.setHost("127.0.0.1");
        info.setPort(port);
        // The connection list file lives in the JUnit temporary folder, so the test writes nothing
        // outside it.
        connection = new ConnectionManager(dir.resolve("connections.json"), null).openConnection(info, null);
    }

    @AfterAll
    static void stop() {
        client.close();
        server.stop();
    }

    @AfterEach
    void dropUsers() {
        // Drops every user found in both databases the tests use, so each test starts with no
        // users and createUser never meets an existing name.
        for (String db : List.of("shop", "admin")) {
            for (Document user : users(db)) {
                client.getDatabase(db).runCommand(new Document("dropUser", user.getString("user")));
            }
        }
    }

    private static List<Document> users(String db) {
        // showCredentials makes the server include stored credentials, which the password test
        // compares before and after an update.
        return client.getDatabase(db).runCommand(new Document("usersInfo", 1).append("showCredentials", true))
                .getList("users", Document.class);
    }

    private static void createUser(String db, String name, Document more) {
        // Every user made here has password "pw", one role read on shop, and the given custom
        // data.
        client.getDatabase(db).runCommand(new Document("createUser", name).append("pwd", "pw")
                .append("roles", List.of(new Document("role", "read").append("db", "shop"))).append("customData", more));
    }

    private static <T> T await(CompletableFuture<T> result) throws Exception {
        // Waits at most five seconds, so a callback that is never called fails the test with a
        // timeout instead of hanging it.
        return result.get(5, TimeUnit.SECONDS);
    }

    private UserList readUsers() throws Exception {
        CompletableFuture<UserList> users = new CompletableFuture<>();
        // An error fails the future with an AssertionError carrying the message; Runnable::run
        // runs each task it is handed at once, on the calling thread.
        controller.getUsers(connection, "shop", users::complete, error -> users.completeExceptionally(new AssertionError(error)),
                Runnable::run);
        return await(users);
    }

    /** Updates the user; the error text, or "" on success. */
    private String update(User user, String originalName) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Success completes with "" and an error completes with its message, so one future returns
        // either outcome as text.
        controller.updateUser(connection, "shop", user, originalName, u -> result.complete(""), result::complete, Runnable::run);
        return await(result);
    }

    @Test
    void aRenamedUserIsCreatedUnderTheNewNameAndTheOriginalDropped_OnlyWithAPassword() throws Exception {
        createUser("shop", "ann", new Document());
        User ann = readUsers().getUsers().get(0);
        ann.setName("anna");
        // The name differs from originalName and the user is created anew under it, so an empty
        // password is refused.
        ann.setPwd("");
        assertEquals("The password must be set.", update(ann, "ann"));
        ann.setPwd("new");
        assertEquals("", update(ann, "ann"));
        // Only the new name is left, and it kept the read role of the original.
        assertEquals(List.of("anna"), users("shop").stream().map(u -> u.getString("user")).collect(Collectors.toList()));
        assertEquals(List.of(new Document("role", "read").append("db", "shop")), users("shop").get(0).get("roles"));
    }

    @Test
    void anEmptyPasswordOnUpdateKeepsThePasswordAndAnotherChangesIt() throws Exception {
        createUser("shop", "ann", new Document());
        Object credentials = users("shop").get(0).get("credentials");
        User ann = readUsers().getUsers().get(0);
        ann.setPwd("");
        ann.grantRole(new Role("dbAdmin", "shop"));
        assertEquals("", update(ann, "ann"));
        // An empty password leaves the stored credentials as they were, while the added role is
        // still written.
        assertEquals(credentials, users("shop").get(0).get("credentials"));
        assertEquals(2, users("shop").get(0).getList("roles", Document.class).size());
        ann.setPwd("other");
        assertEquals("", update(ann, "ann"));
        assertNotEquals(credentials, users("shop").get(0).get("credentials"));
    }

    @Test
    void droppingStopsAtTheFirstFailureAndReportsTheUsersDropped() throws Exception {
        createUser("shop", "ann", new Document());
        createUser("shop", "bob", new Document());
        User ghost = new User("ghost", "shop");
        CompletableFuture<List<Object>> failure = new CompletableFuture<>();
        // Drops run in the order ann, ghost, bob: ann goes, ghost does not exist and fails, and
        // bob is never tried. The success callback completes with null, which would fail the
        // checks below.
        controller.dropUsers(connection, "shop", List.of(new User("ann", "shop"), ghost, new User("bob", "shop")),
                done -> failure.complete(null), (done, failed, error) -> failure.complete(List.of(done.size(), failed, error)),
                Runnable::run);
        List<Object> reported = await(failure);
        assertEquals(1, reported.get(0));
        assertSame(ghost, reported.get(1));
        // The error text names the failing user; it is also the assertion message, for reading
        // when the check fails.
        assertTrue(((String) reported.get(2)).contains("ghost"), (String) reported.get(2));
        assertEquals(List.of("bob"), users("shop").stream().map(u -> u.getString("user")).collect(Collectors.toList()));
    }

    @Test
    void customDataShowsAsShellJsonAndComesBackUnchanged() throws Exception {
        // Holds a date at epoch zero, a 64-bit number and a list, the types that shell JSON writes
        // in its own forms.
        Document data = new Document("since", new Date(0)).append("n", 5L).append("tags", List.of("a", "b"));
        createUser("shop", "ann", data);
        User ann = readUsers().getUsers().get(0);
        String json = controller.getCustomDataJson(ann);
        assertTrue(json.contains("ISODate(\"1970-01-01T00:00:00.000Z\")") && json.contains("NumberLong(5)"), json);
        // The JSON is parsed back and stored, and the stored document must equal the original,
        // date and long type included.
        ann.setCustomData(controller.validateCustomData(json));
        assertEquals("", update(ann, "ann"));
        assertEquals(data, users("shop").get(0).get("customData"));

        // A user without custom data gives an empty object as text.
        assertEquals("{\n}", controller.getCustomDataJson(new User()));
        assertThrows(JsonParseException.class, () -> controller.validateCustomData("[1, 2]"));
        // "a: }" sits on the second line of the text, so the parse error reports row 2.
        JsonParseException e = assertThrows(JsonParseException.class, () -> controller.validateCustomData("{\n  a: }"));
        assertEquals(2, e.getErrRow());
    }

    @Test
    void granteesOfARoleInItsDatabaseOrInAllDatabases() throws Exception {
        createUser("shop", "ann", new Document());
        createUser("admin", "ops", new Document());
        createUser("admin", "root", new Document());
        // root loses read on shop, so among admin users only ops holds that role.
        client.getDatabase("admin").runCommand(new Document("revokeRolesFromUser", "root")
                .append("roles", List.of(new Document("role", "read").append("db", "shop"))));
        List<String> local = new ArrayList<>();
        List<String> all = new ArrayList<>();
        // Runs the same lookup twice, first in the role's own database and then over all
        // databases, collecting sorted "name@database" strings.
        for (boolean allDBs : List.of(false, true)) {
            CompletableFuture<List<User>> found = new CompletableFuture<>();
            controller.getGrantees(connection, new Role("read", "shop"), allDBs, found::complete,
                    (users, error) -> found.completeExceptionally(new AssertionError(error)), Runnable::run);
            (allDBs ? all : local).addAll(await(found).stream().map(u -> u.getName() + "@" + u.getDatabase())
                    .sorted().collect(Collectors.toList()));
        }
        assertEquals(List.of("ann@shop"), local);
        assertEquals(List.of("ann@shop", "ops@admin"), all);
    }

    @Test
    void rolesComeBackOnTheUIThreadAndA24ServerShowsOnlyThe24BuiltInRoles() throws Exception {
        // The display is set up on this thread, so this thread is the UI thread compared against
        // below.
        ProgramFixture.display();
        Thread uiThread = Thread.currentThread();
        List<Object> result = new ArrayList<>();
        // This call gets no Runnable::run, and the roles must still arrive on the UI thread; an
        // error would be added to result as a single entry.
        new UserManagementController24().getRoles(connection, "admin", true, false, roles -> {
            result.add(Thread.currentThread());
            result.add(roles.stream().map(Role::getName).sorted().collect(Collectors.toList()));
            return null;
        }, result::add);
        // Keeps the display running until both the thread and the names are recorded, for at most
        // 5000 ms.
        ProgramFixture.runUntil(() -> result.size() == 2, 5000);
        assertSame(uiThread, result.get(0));
        assertEquals(List.of("clusterAdmin", "dbAdmin", "dbAdminAnyDatabase", "read", "readAnyDatabase", "readWrite",
                "readWriteAnyDatabase", "userAdmin", "userAdminAnyDatabase"), result.get(1));

        CompletableFuture<String> refused = new CompletableFuture<>();
        // The 2.4 controller refuses to create a custom role and gives the reason through the
        // error callback.
        new UserManagementController24().createRole(connection, new Role("auditor", "shop"), role -> refused.complete(""),
                (role, error) -> refused.complete(error), Runnable::run);
        assertEquals("Custom roles need MongoDB 2.6 or later.", await(refused));
    }
}
