package t3.utils.connectiontreemodel;

/**
 * A collection of a database.
 */
public class CollectionNode extends DNode {

	public CollectionNode(String name, DatabaseNode parent) {
		super(name, parent);
	}

	/**
	 * Whether collections of database can have validators.
	 */
	public static boolean isValidatableDatabase(String database) {
		throw new UnsupportedOperationException("gap");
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
		throw new UnsupportedOperationException("gap");
	}

	public boolean isGridFsBucket() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The GridFS bucket name, e.g. "fs" for "fs.files".
	 */
	public String getBucketName() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Whether this is the collection of stored JavaScript functions.
	 */
	public boolean isStoredJS() {
		throw new UnsupportedOperationException("gap");
	}

	public boolean isSystemIndexes() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Whether this collection can have a validator.
	 */
	public boolean isValidatable() {
		throw new UnsupportedOperationException("gap");
	}

	public void removeIndex(IndexNode index) {
		children.remove(index);
	}
}
