package t3.utils.document;

/**
 * The value types a field of a document can hold.
 */
public enum FieldType {
	STRING,
	NUMBER_LONG,
	DATE,
	OBJECT,
	OBJECT_ID,
	DBREF,
	/** Placeholder for the "$**" wildcard of a text index. */
	ALL_TEXT_FIELDS
}
