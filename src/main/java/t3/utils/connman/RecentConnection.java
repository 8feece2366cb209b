package t3.utils.connman;

/**
 * A connection used lately, as listed on the welcome tab and in the connect menu.
 */
public class RecentConnection {

	/** The id of the saved connection, as UUID text. */
	public String connectionId;

	public String description;

	public RecentConnection(String connectionId, String description) {
		this.connectionId = connectionId;
		this.description = description;
	}

	public String getConnectionId() {
		return connectionId;
	}
}
