/*
 * Checks rules that need no server. These are Connection's version comparisons,
 * ServerDescription.fromIsMaster turning an isMaster reply into a standalone or replica-set
 * description, SettingsDialog.validate for the connect dialog fields, and
 * ConnectionInfo.createCredential for each authentication mode. Connections are built directly,
 * with only the values under test given and the other parts null or empty.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import t3.utils.connman.ConnectionInfo.AuthenticationMode;
import t3.utils.connman.ServerDescription.DBServerDescription;

/**
 * The rules connections rest on: server versions, what isMaster tells of the servers, the
 * settings the connect dialog accepts and the credential of each authentication mode.
 */
class ConnectionRulesTest {

    /**
     * Only the version string matters here, and the other constructor arguments are null or empty.
     */
    private static Connection withVersion(String version) {
        return new Connection(new ConnectionInfo(), null, null, null, null, List.of(), version);
    }

    @Test
    void versionsCompareByNumberAndUnknownVersionsAreNeverLater() {
        // The parts compare as numbers, so 3.10.1 is later than 3.2 even though the string 3.10
        // sorts before 3.2.
        assertTrue(withVersion("3.10.1").isVersionOrLater(3, 2));
        assertTrue(withVersion("3.2.0").isVersionOrLater(3, 2, 0));
        // 3.2.0 against 3.2.1 is decided at the third part, where 0 < 1.
        assertFalse(withVersion("3.2.0").isVersionOrLater(3, 2, 1));
        assertFalse(withVersion("2.6.12").isVersionOrLater(3, 0));
        // A version with an -rc1 suffix still counts as 4.0 or later.
        assertTrue(withVersion("4.0.0-rc1").isVersionOrLater(4, 0));
        // 5.0 beats 4.4.9 at the first part, 5 > 4, so its missing third part does not matter.
        assertTrue(withVersion("5.0").isVersionOrLater(4, 4, 9));
        assertFalse(withVersion(null).isVersionKnown());
        // A version that is not numeric answers false rather than throwing.
        assertFalse(withVersion("unknown").isVersionOrLater(1, 0));
        Connection manual = withVersion(null);
        // setServerVersion makes the version known after construction.
        manual.setServerVersion("3.6");
        assertTrue(manual.isVersionKnown());
    }

    @Test
    void isMasterTellsStandaloneServersFromReplicaSetMembers() {
        DBServerDescription connected = DBServerDescription.parse("db1:27018", "MEMBER");
        // Without setName the reply describes a standalone server, whose primary is the server it
        // was read from.
        ServerDescription standalone = ServerDescription.fromIsMaster(new Document("ismaster", true), connected);
        assertNull(standalone.getReplicaSetName());
        assertEquals("db1:27018", standalone.getPrimary().getHostPortString());

        // In a reply that names a set, members come from hosts, then passives, then arbiters. The
        // hosts entry equal to primary is PRIMARY and the others are SECONDARY. db3 has no port
        // and gets 27017.
        ServerDescription set = ServerDescription.fromIsMaster(new Document("setName", "rs0")
                .append("hosts", List.of("db1:27018", "db2:27018")).append("passives", List.of("db3"))
                .append("arbiters", List.of("db4:27019")).append("primary", "db2:27018"), connected);
        assertEquals("rs0", set.getReplicaSetName());
        assertEquals(List.of("db1:27018 (SECONDARY)", "db2:27018 (PRIMARY)", "db3:27017 (PASSIVE)", "db4:27019 (ARBITER)"),
                set.getMembers().stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
        assertEquals("db2:27018", set.getPrimary().getHostPortString());

        ServerDescription noPrimary = ServerDescription.fromIsMaster(new Document("setName", "rs0")
                .append("hosts", List.of("db1:27018")), connected);
        ConnectionInfo info = new ConnectionInfo();
        info.setHost("db1");
        info.setPort(27018);
        // With no primary in the reply, getPrimaryServer falls back to the host and port in the
        // connection settings.
        assertEquals("db1:27018", new Connection(info, null, null, noPrimary, null, List.of(), null)
                .getPrimaryServer().getHostPortString());
        DBServerDescription member = DBServerDescription.parse("db2:27018", "SECONDARY");
        assertEquals(member, new Connection(info, null, null, set, member, List.of(), null).getPrimaryServer());
    }

    @Test
    void settingsNeedAHostAPortAndTheUserOfTheirAuthentication() {
        // The host is trimmed, so one of spaces only counts as missing.
        assertEquals("Enter the server's host name or address.",
                ConnectDialog.SettingsDialog.validate("  ", "27017", AuthenticationMode.NONE, "", ""));
        // A host with an inner space is rejected too.
        assertTrue(ConnectDialog.SettingsDialog.validate("my host", "27017", AuthenticationMode.NONE, "", "") != null);
        assertEquals("The port must be a number.",
                ConnectDialog.SettingsDialog.validate("db", "x", AuthenticationMode.NONE, "", ""));
        // Ports outside 1 to 65535 fail: 0 and 65536 are rejected, while 65535 passes once
        // trimmed.
        assertTrue(ConnectDialog.SettingsDialog.validate("db", "0", AuthenticationMode.NONE, "", "") != null);
        assertTrue(ConnectDialog.SettingsDialog.validate("db", "65536", AuthenticationMode.NONE, "", "") != null);
        // LDAP with a blank user fails.
        assertTrue(ConnectDialog.SettingsDialog.validate("db", "1", AuthenticationMode.LDAP, " ", "") != null);
        // SCRAM-SHA-1 with a user but an empty last argument fails. Kerberos with the same passes,
        // and SCRAM-SHA-256 passes once the last argument names admin.
        assertTrue(ConnectDialog.SettingsDialog.validate("db", "1", AuthenticationMode.SCRAM_SHA_1, "u", "") != null);
        assertNull(ConnectDialog.SettingsDialog.validate(" db ", " 65535 ", AuthenticationMode.KERBEROS, "u", ""));
        assertNull(ConnectDialog.SettingsDialog.validate("db", "27017", AuthenticationMode.SCRAM_SHA_256, "u", "admin"));
    }

    @Test
    void eachAuthenticationModeGivesItsCredential() {
        ConnectionInfo info = new ConnectionInfo();
        // A fresh ConnectionInfo gives no credential.
        assertNull(info.createCredential());
        info.setUserName("ann");
        info.setPassword("secret");
        info.setAuthDatabase("shop");
        info.setAuthenticationMode(AuthenticationMode.SCRAM_SHA_256);
        // SCRAM-SHA-256 uses the auth database that was set, shop, as its source.
        assertEquals("SCRAM-SHA-256", info.createCredential().getMechanism());
        assertEquals("shop", info.createCredential().getSource());
        info.setAuthenticationMode(AuthenticationMode.LDAP);
        assertEquals("PLAIN", info.createCredential().getMechanism());
        // LDAP maps to PLAIN with source $external, whatever auth database is set.
        assertEquals("$external", info.createCredential().getSource());
        info.setAuthenticationMode(AuthenticationMode.KERBEROS);
        assertEquals("GSSAPI", info.createCredential().getMechanism());
        // The dump string leaves the password out.
        assertFalse(info.toDumpString().contains("secret"));
    }
}
