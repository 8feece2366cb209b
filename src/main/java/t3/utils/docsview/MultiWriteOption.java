package t3.utils.docsview;

/**
 * The write option for an edit that may apply to several documents.
 */
public enum MultiWriteOption {
}
