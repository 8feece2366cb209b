/*
 * Checks how ConnectionManager keeps saved connections, their per-collection colours and the
 * recent list in its JSON file. A fresh manager built on the same file reads back what an earlier
 * one wrote. One StandInMongoServer serves every test, and each test gets its own temporary
 * folder. The helpers save a connection to that server by name, open and close it at once to
 * record it as recent, and map recent entries back to names.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.stubs.StandInMongoServer;

/**
 * Saved connections, their colours and the recent connections, as kept in the file.
 */
class ConnectionManagerTest {

    private static StandInMongoServer server;
    private static int port;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() {
        server = new StandInMongoServer();
        port = server.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private ConnectionInfo save(ConnectionManager manager, String name) {
        ConnectionInfo info = new ConnectionInfo();
        info.setName(name);
        info.setHost("127.0.0.1");
        info.setPort(port);
        manager.saveConnectionInfo(info);
        return info;
    }

    private static List<String> recentNames(ConnectionManager manager) {
        // Recent entries hold the connection id as a string, which is parsed as a UUID to find the
        // saved connection.
        return manager.getRecentConnections().stream()
                .map(r -> manager.getConnectionInfo(java.util.UUID.fromString(r.getConnectionId())).getName())
                .collect(Collectors.toList());
    }

    private static void open(ConnectionManager manager, ConnectionInfo info) {
        // Opening records the use, and closing at once keeps no connection alive between steps.
        manager.closeConnection(manager.openConnection(info, null));
    }

    @Test
    void savedConnectionsColoursAndRecentsComeBackFromTheFile() throws Exception {
        Path file = dir.resolve("connections.json");
        ConnectionManager manager = new ConnectionManager(file, null);
        ConnectionInfo a = save(manager, "a");
        ConnectionInfo b = save(manager, "b");
        ConnectionInfo c = save(manager, "c");
        // a is not saved again after its colour is set, yet the next manager reads the colour
        // back.
        a.getColorStore().setColor(new Color(new RGB(200, 10, 10)), "shop", "orders");
        open(manager, a);
        open(manager, b);
        // Reopening a moves it ahead of b without a second entry.
        open(manager, a);
        // The copy of c has an id of its own, so opening it leaves c off the recent list.
        open(manager, new ConnectionInfo(c));
        assertEquals(List.of("a", "b"), recentNames(manager));

        ConnectionManager next = new ConnectionManager(file, null);
        assertEquals(List.of("a", "b", "c"),
                next.getConnectionInfos().stream().map(ConnectionInfo::getName).collect(Collectors.toList()));
        assertEquals(List.of("a", "b"), recentNames(next));
        ConnectionInfo reloaded = next.getConnectionInfo(a.getId());
        assertEquals(new RGB(200, 10, 10), reloaded.getColorStore().getColor("shop", "orders").getRGB());
        // Only the collection got a colour, so the database alone has none.
        assertNull(reloaded.getColorStore().getColor("shop"));
        // The file is readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

        // Clearing the colour with null and removing b both reach the file without another save,
        // and removing b also drops it from the recents.
        reloaded.getColorStore().setColor(null, "shop", "orders");
        next.removeConnectionInfo(next.getConnectionInfo(b.getId()));
        ConnectionManager third = new ConnectionManager(file, null);
        assertNull(third.getConnectionInfo(a.getId()).getColorStore().getColor("shop", "orders"));
        assertEquals(List.of("a"), recentNames(third));
        third.clearRecentConnections();
        assertTrue(new ConnectionManager(file, null).getRecentConnections().isEmpty());
    }

    @Test
    void recentsKeepTheLatestTen() {
        ConnectionManager manager = new ConnectionManager(dir.resolve("connections.json"), null);
        // Twelve connections are opened in turn. The list keeps the newest first and drops c0 and
        // c1, the two oldest.
        for (int i = 0; i < 12; i++) {
            open(manager, save(manager, "c" + i));
        }
        List<String> recent = recentNames(manager);
        assertEquals(10, recent.size());
        assertEquals("c11", recent.get(0));
        assertEquals("c2", recent.get(9));
    }

    @Test
    void aDamagedFileGivesNoConnectionsAndIsWrittenAnew() throws Exception {
        Path file = dir.resolve("connections.json");
        // Unparseable content gives an empty list rather than an error, and the next save writes
        // the file anew.
        Files.writeString(file, "{ not json");
        ConnectionManager manager = new ConnectionManager(file, null);
        assertTrue(manager.getConnectionInfos().isEmpty());
        save(manager, "a");
        assertEquals(1, new ConnectionManager(file, null).getConnectionInfos().size());
    }

    @Test
    void aCopyIsAConnectionOfItsOwnWithTheSameSettingsAndColours() {
        ConnectionInfo source = new ConnectionInfo();
        source.setHost("db1");
        source.getColorStore().setColor(new Color(new RGB(1, 2, 3)));
        ConnectionInfo copy = new ConnectionInfo(source);
        // The copy gets a new id but the same host, and its colour store is separate, so
        // recolouring the copy leaves the source's colour unchanged.
        assertNotEquals(source.getId(), copy.getId());
        assertEquals("db1", copy.getHost());
        copy.getColorStore().setColor(new Color(new RGB(9, 9, 9)));
        assertEquals(new RGB(1, 2, 3), source.getColorStore().getColor().getRGB());
        // A new connection's default colour is white.
        assertEquals(new RGB(255, 255, 255), new ConnectionInfo().getColorStore().getColor().getRGB());
    }
}
