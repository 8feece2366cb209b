package t3.utils.export;

/**
 * Text formats for exporting and importing documents.
 */
public enum ExportFormat {
    /** Comma separated values. */
    CSV,
    /** JSON as written by mongoexport. */
    JSON_MONGOEXPORT,
    /** JSON in the syntax of the mongo shell. */
    JSON_MONGO_SHELL,
    /** Plain JSON, indented over several lines. */
    JSON_SIMPLE_MULTILINE
}
