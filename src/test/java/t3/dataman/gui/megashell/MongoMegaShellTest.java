/*
 * Checks the connection strings that MongoMegaShell builds, and how it reports a shell that cannot
 * reach its server. A Connection is opened to a StandInMongoServer, and the server is then stopped
 * so the bundled shell is refused. The preamble must report a failed start carrying the refusal
 * text, and the end callback must run exactly once, even after destroy.
 */
package t3.dataman.gui.megashell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import t3.stubs.StandInMongoServer;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutablePath;

/**
 * The shell process: where it connects, and a shell that cannot connect.
 */
class MongoMegaShellTest {

    @Test
    void aShellThatCannotConnectGivesItsTextAsAFailedStartAndEndsOnce() throws Exception {
        StandInMongoServer server = new StandInMongoServer();
        int port = server.start(0);
        ConnectionInfo info = new ConnectionInfo();
        info.setHost("127.0.0.1");
        info.setPort(port);
        // Connections are stored in a file inside a new temporary directory.
        Connection connection = new ConnectionManager(Files.createTempDirectory("conns").resolve("c.json"), null)
                .openConnection(info, null);
        // With a primary-server supplier, the URL targets that one server with
        // directConnection=true, and the database name is URL-encoded, so the space becomes %20;
        // without a supplier only host, port and name appear.
        assertEquals("mongodb://127.0.0.1:" + port + "/my%20db?directConnection=true",
                MongoMegaShell.connectionString(connection, "my db", connection::getPrimaryServer));
        assertEquals("mongodb://127.0.0.1:" + port + "/test", MongoMegaShell.connectionString(connection, "test", null));
        // The server stops before the shell starts, so the shell's connection is refused.
        server.stop();

        // The path source is set to BUNDLED only while the path is read, then restored, so later
        // tests see the earlier setting.
        ShellExecutablePath.Source before = AppProperties.INSTANCE.getShellExecutablePathSource();
        AppProperties.INSTANCE.setShellExecutablePathSource(ShellExecutablePath.Source.BUNDLED);
        String mongosh = ShellExecutablePath.get(); // the shell installed in target/mongosh
        AppProperties.INSTANCE.setShellExecutablePathSource(before);
        AtomicInteger terminated = new AtomicInteger();
        CountDownLatch ended = new CountDownLatch(1);
        // The end callback counts its calls and releases the latch.
        MongoMegaShell shell = new MongoMegaShell(connection, "test", mongosh, null, () -> {
            terminated.incrementAndGet();
            ended.countDown();
        });
        ShellOutput preamble = shell.readPreamble();
        assertTrue(preamble.isShellProcessFailedToStart());
        assertNull(preamble.getShellStatus());
        assertTrue(preamble.getText().contains("ECONNREFUSED"), preamble.getText());
        // Waits up to 10 seconds for the end; calling destroy afterwards must not run the callback
        // a second time.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        shell.destroy();
        assertFalse(shell.isAlive());
        assertEquals(1, terminated.get());
    }
}
