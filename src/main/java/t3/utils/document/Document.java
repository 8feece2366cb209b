package t3.utils.document;

/**
 * A top-level document.
 */
public class Document extends ObjectField {

	public Document() {
		super(null, null);
	}

	public Document(ObjectField source) {
		super(source);
	}

	/**
	 * The name of the field that identifies this document.
	 */
	public String getIdFieldName() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The field that identifies this document.
	 */
	public Field getIdField() {
		throw new UnsupportedOperationException("gap");
	}
}
