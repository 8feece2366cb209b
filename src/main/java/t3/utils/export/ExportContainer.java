package t3.utils.export;

/**
 * Where exported documents go to, or where imported documents come from.
 */
public enum ExportContainer {
    FILE,
    COLLECTION,
    CLIPBOARD
}
