package t3.utils.export;

/**
 * Which documents of a view an export started from.
 */
public enum ExportSource {
    /** Only the documents selected in the view. */
    SELECTED_DOCS
}
