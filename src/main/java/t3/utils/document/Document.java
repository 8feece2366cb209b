package t3.utils.document;

/**
 * A top-level document.
 */
public class Document extends ObjectField {

	/** The id field's name of a MongoDB document. */
	public static final String DEFAULT_ID_FIELD_NAME = "_id";

	private String idFieldName = DEFAULT_ID_FIELD_NAME;

	public Document() {
		super(null, FieldType.OBJECT);
	}

	public Document(ObjectField source) {
		super(source);
	}

	/**
	 * The name of the field that identifies this document.
	 */
	public String getIdFieldName() {
		return idFieldName;
	}

	public void setIdFieldName(String idFieldName) {
		this.idFieldName = idFieldName;
	}

	/**
	 * The field that identifies this document, or null if it has none.
	 */
	public Field getIdField() {
		return getField(idFieldName);
	}
}
