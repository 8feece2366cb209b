package t3.utils.document;

/**
 * The value types a field of a document can hold.
 */
public enum FieldType {
	STRING("String"),
	NUMBER_INT("Int32"),
	NUMBER_LONG("Int64"),
	DOUBLE("Double"),
	NUMBER_DECIMAL("Decimal128"),
	BOOLEAN("Boolean"),
	DATE("Date"),
	OBJECT("Object"),
	ARRAY("Array"),
	OBJECT_ID("ObjectId"),
	DBREF("DBRef"),
	NULL("Null"),
	BINARY("Binary"),
	UUID("UUID"),
	REGEX("Regular Expression"),
	TIMESTAMP("Timestamp"),
	CODE("JavaScript"),
	CODE_WITH_SCOPE("JavaScript with scope"),
	SYMBOL("Symbol"),
	MIN_KEY("MinKey"),
	MAX_KEY("MaxKey"),
	/** Placeholder for the "$**" wildcard of a text index. */
	ALL_TEXT_FIELDS("All text fields");

	private final String displayName;

	FieldType(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The name shown in the type column, e.g. "Int32".
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Whether fields of this type hold embedded fields (objects and arrays).
	 */
	public boolean isContainer() {
		return this == OBJECT || this == ARRAY;
	}
}
