package t3.utils.connman;

/**
 * Connections opened through a connection manager for one job and shared within it.
 */
public class ConnectionPool {

	protected final ConnectionManager connectionManager;

	public ConnectionPool(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}
