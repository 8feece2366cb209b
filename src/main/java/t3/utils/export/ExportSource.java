package t3.utils.export;

/**
 * Which documents of a view an export started from.
 */
public enum ExportSource {
    /** Only the documents selected in the view. */
    SELECTED_DOCS,
    /** Every document of the view's query (or cursor), not only the page shown. */
    QUERY_RESULT
}
