package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A database of a connection.
 */
public class DatabaseNode extends DNode {

	private static final String DOLLAR_EXTERNAL = "$external";

	private boolean loadedCollections;
	private boolean loading;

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
		return loadedCollections;
	}

	/**
	 * Sets the collection nodes to the collection names the connection read last (reading them
	 * now if it never did), keeping the nodes of names already shown.
	 */
	public void populateCollections() {
		List<String> names = getConnection().getCollectionNames(name, true);
		List<CollectionNode> kept = getCollections();
		children.clear();
		for (String collection : names) {
			CollectionNode existing = kept.stream()
					.filter(c -> !c.isPlaceholder() && c.getName().equals(collection))
					.findFirst().orElse(null);
			if (existing != null)
				children.add(existing);
			else
				new CollectionNode(collection, this);
		}
		loadedCollections = true;
		loading = false;
	}

	boolean isLoading() {
		return loading;
	}

	/**
	 * Marks the collections as being read; a placeholder stands in for them meanwhile.
	 */
	void startLoading() {
		loading = true;
		if (children.isEmpty())
			new CollectionNode("Loading...", this, true);
	}

	/**
	 * Shows why the collections could not be read, in a placeholder; refreshing reads again.
	 */
	void loadFailed(String errMsg) {
		children.clear();
		new CollectionNode("Failed to read collections: " + errMsg, this, true);
		loadedCollections = true;
		loading = false;
	}

	/**
	 * Forgets that the collections were read, so the next expansion reads them again.
	 */
	void resetCollections() {
		loadedCollections = false;
	}

	public void removeCollection(CollectionNode collection) {
		children.remove(collection);
	}
}
