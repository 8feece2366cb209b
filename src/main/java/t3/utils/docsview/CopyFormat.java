package t3.utils.docsview;

/**
 * What Copy puts on the clipboard for the selected fields.
 */
public enum CopyFormat {
    /** The value as JSON. */
    VALUE,
    /** The value as plain text. */
    VALUE_AS_TEXT,
    /** The field, name and value. */
    FIELD
}
