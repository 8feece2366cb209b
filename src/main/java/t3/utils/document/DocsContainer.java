package t3.utils.document;

/**
 * The root that holds the documents of one result.
 */
public class DocsContainer {

	/**
	 * Renames the root, e.g. to the collection the documents come from.
	 */
	public void setName(String name) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Whether the root itself is shown above its documents.
	 */
	public void setVisible(boolean visible) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The document with that id value, or null.
	 */
	public Document getDocumentById(Object id) {
		throw new UnsupportedOperationException("gap");
	}
}
