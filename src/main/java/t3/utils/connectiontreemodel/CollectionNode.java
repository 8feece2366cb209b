package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A collection of a database.
 */
public class CollectionNode extends DNode {

	private static final String FILES_SUFFIX = ".files";
	private static final String CHUNKS_SUFFIX = ".chunks";
	/** Databases whose collections can have no validator. */
	private static final List<String> SYSTEM_DATABASES = Arrays.asList("admin", "local", "config");

	private final boolean placeholder;
	private boolean loadingIndexes;
	private boolean indexesLoaded;

	public CollectionNode(String name, DatabaseNode parent) {
		this(name, parent, false);
	}

	/**
	 * A node that stands in for the collections while they are read, or tells why they could
	 * not be read.
	 */
	CollectionNode(String name, DatabaseNode parent, boolean placeholder) {
		super(name, parent);
		this.placeholder = placeholder;
	}

	/**
	 * Whether collections of database can have validators.
	 */
	public static boolean isValidatableDatabase(String database) {
		return database != null && !SYSTEM_DATABASES.contains(database);
	}

	@Override
	public DatabaseNode getParent() {
		return (DatabaseNode) parent;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatabaseName() {
		return getParent().getName();
	}

	/**
	 * Whether this node only stands in for collections not read yet.
	 */
	public boolean isPlaceholder() {
		return placeholder;
	}

	/**
	 * Whether this is the files collection of a GridFS bucket: its name ends in ".files" and
	 * the database also holds the bucket's ".chunks" collection.
	 */
	public boolean isGridFsBucket() {
		if (placeholder || !name.endsWith(FILES_SUFFIX) || name.length() == FILES_SUFFIX.length())
			return false;
		String chunks = getBucketName() + CHUNKS_SUFFIX;
		for (CollectionNode sibling : getParent().getCollections()) {
			if (chunks.equals(sibling.getName()))
				return true;
		}
		return false;
	}

	/**
	 * The GridFS bucket name, e.g. "fs" for "fs.files".
	 */
	public String getBucketName() {
		return name.endsWith(FILES_SUFFIX) ? name.substring(0, name.length() - FILES_SUFFIX.length()) : name;
	}

	/**
	 * Whether this is the collection of stored JavaScript functions.
	 */
	public boolean isStoredJS() {
		return !placeholder && "system.js".equals(name);
	}

	public boolean isSystemIndexes() {
		return !placeholder && "system.indexes".equals(name);
	}

	/**
	 * Whether this collection can have a validator.
	 */
	public boolean isValidatable() {
		return !placeholder && isValidatableDatabase(getDatabaseName()) && !name.startsWith("system.");
	}

	public void removeIndex(IndexNode index) {
		children.remove(index);
	}

	boolean isLoadingIndexes() {
		return loadingIndexes;
	}

	/**
	 * Marks the indexes as being read; before the first read a placeholder stands in for them.
	 */
	void setLoadingIndexes(boolean loading) {
		loadingIndexes = loading;
		if (loading && !indexesLoaded && children.isEmpty())
			new IndexNode("Loading...", this, true);
	}

	/**
	 * Shows why the indexes could not be read, in a placeholder, unless indexes or such a
	 * placeholder are shown already.
	 *
	 * @return whether the nodes changed
	 */
	boolean indexesFailed(String errMsg) {
		if (children.stream().anyMatch(child -> !((IndexNode) child).isPlaceholder()))
			return false;
		if (indexesLoaded && !children.isEmpty())
			return false;
		indexesLoaded = true;
		children.clear();
		new IndexNode("Failed to read indexes: " + errMsg, this, true);
		return true;
	}

	/**
	 * Sets the index nodes to the given names, keeping the nodes of names already shown.
	 *
	 * @return whether the nodes changed
	 */
	boolean updateIndexes(List<String> indexNames) {
		indexesLoaded = true;
		List<String> shown = new ArrayList<>();
		for (DNode child : children)
			shown.add(((IndexNode) child).isPlaceholder() ? null : child.getName());
		if (shown.equals(indexNames))
			return false;
		List<DNode> kept = new ArrayList<>(children);
		children.clear();
		for (String indexName : indexNames) {
			DNode existing = kept.stream()
					.filter(n -> !((IndexNode) n).isPlaceholder() && n.getName().equals(indexName))
					.findFirst().orElse(null);
			if (existing != null)
				children.add(existing);
			else
				new IndexNode(indexName, this);
		}
		return true;
	}
}
