package t3.utils.connman;

import java.util.UUID;

/**
 * Holds the saved connections and opens and closes connections.
 */
public class ConnectionManager {

	/**
	 * The saved connection with that id, or null.
	 */
	public ConnectionInfo getConnectionInfo(UUID connectionId) {
		throw new UnsupportedOperationException("gap");
	}

	public void closeConnection(Connection connection) {
		throw new UnsupportedOperationException("gap");
	}
}
