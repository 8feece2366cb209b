package t3.utils.export;

/**
 * Options for writing documents as JSON.
 */
public class JsonOptions {
    /** Whether the documents are written as one JSON array instead of one document a line. */
    public boolean asArray;
}
