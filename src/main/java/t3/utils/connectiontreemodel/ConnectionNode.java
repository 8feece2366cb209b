package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.Connection;

/**
 * The root node of one connection.
 */
public class ConnectionNode extends DNode {

	protected final Connection connection;

	public ConnectionNode(String name, Connection connection) {
		super(name, null);
		this.connection = connection;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	public List<DatabaseNode> getDatabases() {
		List<DatabaseNode> databases = new ArrayList<>();
		for (DNode child : children) {
			if (child instanceof DatabaseNode)
				databases.add((DatabaseNode) child);
		}
		return databases;
	}

	/**
	 * The database node with that name, or null.
	 */
	public DatabaseNode getDatabase(String name) {
		for (DatabaseNode database : getDatabases()) {
			if (name.equals(database.getName()))
				return database;
		}
		return null;
	}

	public void removeDatabase(DatabaseNode database) {
		children.remove(database);
	}
}
