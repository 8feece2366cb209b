package t3.utils.connman;

/**
 * The servers behind a connection.
 */
public class ServerDescription {

	/**
	 * One server: a standalone server or a member of a replica set.
	 */
	public static class DBServerDescription {

		/**
		 * "host:port" of the server.
		 */
		public String getHostPortString() {
			throw new UnsupportedOperationException("gap");
		}
	}
}
