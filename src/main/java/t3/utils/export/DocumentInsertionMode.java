package t3.utils.export;

/**
 * How a document is inserted when a document with the same _id already exists in the target.
 */
public enum DocumentInsertionMode {
    /** The inserted document gets a new _id when its own _id is taken. */
    INSERT_WITH_NEW_ID_ON_CLASH,
    /** The existing document is replaced. */
    OVERWRITE_EXISTING
}
