package t3.utils.export;

/**
 * The choices made in the export wizard. Only the options of the chosen target are used.
 */
public class ExportOptions {

    /** Export into a file. */
    public static class FileOptions {
        public String filePath;
        public ExportFormat format;
        /** The options of the format, such as {@link JsonOptions} or {@link CsvOptions}. */
        public Object formatOptions;
    }

    /** Export into a collection; the target connection is kept by the wizard. */
    public static class CollectionOptions {
        public String targetDatabase;
        public String targetCollection;
        public DocumentInsertionMode duplicateIdPolicy;
    }

    /** Export into the clipboard. */
    public static class ClipboardOptions {
        public ExportFormat format;
        /** The options of the format, such as {@link JsonOptions} or {@link CsvOptions}. */
        public Object formatOptions;
    }

    ExportContainer target;
    FileOptions fileOptions;
    CollectionOptions collectionOptions;
    ClipboardOptions clipboardOptions;

    public ExportContainer getTarget() {
        return target;
    }

    public FileOptions getFileOptions() {
        return fileOptions;
    }

    public CollectionOptions getCollectionOptions() {
        return collectionOptions;
    }

    public ClipboardOptions getClipboardOptions() {
        return clipboardOptions;
    }
}
