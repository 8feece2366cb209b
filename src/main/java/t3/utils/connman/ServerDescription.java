package t3.utils.connman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.Document;

/**
 * The servers behind a connection, as the server it connects to reports them: a standalone
 * server, or the members of its replica set.
 */
public class ServerDescription {

	/**
	 * One server: a standalone server or a member of a replica set.
	 */
	public static class DBServerDescription {

		private final String host;
		private final int port;
		private final String role;

		DBServerDescription(String host, int port, String role) {
			this.host = host;
			this.port = port;
			this.role = role;
		}

		/**
		 * A server given as "host:port", or as "host" for the default port.
		 */
		static DBServerDescription parse(String hostPort, String role) {
			int colon = hostPort.lastIndexOf(':');
			if (colon < 0 || hostPort.endsWith("]"))
				return new DBServerDescription(hostPort, ConnectionInfo.DEFAULT_PORT, role);
			return new DBServerDescription(hostPort.substring(0, colon),
					Integer.parseInt(hostPort.substring(colon + 1)), role);
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		/**
		 * "host:port" of the server.
		 */
		public String getHostPortString() {
			return host + ":" + port;
		}

		@Override
		public String toString() {
			return getHostPortString() + " (" + role + ")";
		}
	}

	private final String replicaSetName;
	private final List<DBServerDescription> members;
	private final DBServerDescription primary;

	private ServerDescription(String replicaSetName, List<DBServerDescription> members, DBServerDescription primary) {
		this.replicaSetName = replicaSetName;
		this.members = members;
		this.primary = primary;
	}

	/**
	 * Reads the answer of isMaster from the server at connected. Without a set name the server
	 * stands alone and is its own primary.
	 */
	static ServerDescription fromIsMaster(Document isMaster, DBServerDescription connected) {
		String setName = isMaster.getString("setName");
		if (setName == null)
			return new ServerDescription(null, Collections.singletonList(connected), connected);
		String primaryName = isMaster.getString("primary");
		List<DBServerDescription> members = new ArrayList<>();
		DBServerDescription primary = null;
		for (String field : new String[] { "hosts", "passives", "arbiters" }) {
			for (String hostPort : isMaster.getList(field, String.class, Collections.emptyList())) {
				String role = hostPort.equals(primaryName) ? "PRIMARY"
						: "hosts".equals(field) ? "SECONDARY" : "passives".equals(field) ? "PASSIVE" : "ARBITER";
				DBServerDescription member = DBServerDescription.parse(hostPort, role);
				members.add(member);
				if (hostPort.equals(primaryName))
					primary = member;
			}
		}
		return new ServerDescription(setName, members, primary);
	}

	/**
	 * The name of the replica set, or null for a server that is not in one.
	 */
	public String getReplicaSetName() {
		return replicaSetName;
	}

	public List<DBServerDescription> getMembers() {
		return members;
	}

	/**
	 * The primary of the replica set, or the server itself; null while a set has no primary.
	 */
	public DBServerDescription getPrimary() {
		return primary;
	}
}
