package t3.utils.export;

/**
 * What to do when a copied collection already exists in the target database.
 */
public enum CopyMode {
    /** Add the documents to the existing target collection. */
    APPEND,
    /** Empty the target collection before copying. */
    TRUNCATE,
    /** Copy into a new collection under another name. */
    CREATE_NEW_TARGET
}
