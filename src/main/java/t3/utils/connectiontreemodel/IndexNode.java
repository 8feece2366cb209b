package t3.utils.connectiontreemodel;

/**
 * An index of a collection.
 */
public class IndexNode extends DNode {

	public IndexNode(String name, CollectionNode parent) {
		super(name, parent);
	}

	@Override
	public CollectionNode getParent() {
		return (CollectionNode) parent;
	}

	/**
	 * Whether this node only stands in for indexes not read yet.
	 */
	public boolean isPlaceholder() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Whether this is the index on _id, which can be neither modified nor dropped.
	 */
	public boolean isIdIndex() {
		throw new UnsupportedOperationException("gap");
	}
}
