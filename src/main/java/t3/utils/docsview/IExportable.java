package t3.utils.docsview;

/**
 * A view whose documents can be exported.
 */
public interface IExportable {

    /**
     * Starts the export of the view's documents.
     *
     * @return true if an export was started
     */
    boolean exportDocuments();
}
