package t3.utils.docsview;

/**
 * The write option for an edit that may apply to several documents: which documents get it.
 */
public enum MultiWriteOption {
    /** Only the document the edit was made in. */
    THIS_DOCUMENT("This document"),
    /** Each document (or item) the view shows, at the same place in it. */
    DOCUMENTS_SHOWN("All documents shown"),
    /** Each document of the collection that the query of the view matches, on every page. */
    MATCHING_QUERY("All documents matching the query");

    private final String label;

    MultiWriteOption(String label) {
        this.label = label;
    }

    /** The text the option is offered under. */
    public String getLabel() {
        return label;
    }
}
