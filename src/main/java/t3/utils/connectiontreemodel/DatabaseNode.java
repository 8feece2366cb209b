package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A database of a connection.
 */
public class DatabaseNode extends DNode {

	private static final String DOLLAR_EXTERNAL = "$external";

	public DatabaseNode(String name, ConnectionNode parent) {
		super(name, parent);
	}

	/**
	 * Whether database is the "$external" database, which holds externally authenticated users.
	 */
	public static boolean isDollarExternal(String database) {
		return DOLLAR_EXTERNAL.equals(database);
	}

	public static boolean containsDollarExternal(List<DatabaseNode> databases) {
		for (DatabaseNode database : databases) {
			if (database.isDollarExternal())
				return true;
		}
		return false;
	}

	public boolean isDollarExternal() {
		return isDollarExternal(name);
	}

	@Override
	public ConnectionNode getParent() {
		return (ConnectionNode) parent;
	}

	public List<CollectionNode> getCollections() {
		List<CollectionNode> collections = new ArrayList<>();
		for (DNode child : children) {
			if (child instanceof CollectionNode)
				collections.add((CollectionNode) child);
		}
		return collections;
	}

	/**
	 * Whether the collection nodes have been read from the server.
	 */
	public boolean hasLoadedCollections() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Reads the collections from the server and adds their nodes.
	 */
	public void populateCollections() {
		throw new UnsupportedOperationException("gap");
	}

	public void removeCollection(CollectionNode collection) {
		children.remove(collection);
	}
}
