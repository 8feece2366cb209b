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

	/**
	 * Sets the database nodes to the connection's database names as last read, keeping the nodes
	 * of names already shown; the collections of every database are read again when next shown.
	 */
	public void updateDatabases() {
		List<DatabaseNode> kept = getDatabases();
		children.removeAll(kept);
		for (String name : connection.getDatabaseNames()) {
			DatabaseNode existing = kept.stream().filter(d -> d.getName().equals(name)).findFirst().orElse(null);
			if (existing != null) {
				children.add(existing);
				existing.resetCollections();
			} else {
				new DatabaseNode(name, this);
			}
		}
	}
}
