package t3.utils.export;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.wizard.Wizard;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.schemascanner.SchemaScanner;

/**
 * Asks where and how documents of a collection are exported. The choices are read with
 * {@link #getOptions()} after the wizard finished.
 */
public class ExportWizard extends Wizard {

    private boolean exportCollectionMode;
    private ExportOptions options;
    private Connection targetConnection;

    /**
     * @param selectedDocuments supplies the documents selected in the calling view; it returns
     *            null when there is no such selection
     */
    public ExportWizard(ConnectionManager connectionManager, SchemaScanner schemaScanner, Connection connection,
            String database, String collection, Supplier<List<Document>> selectedDocuments) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * In collection-export mode the whole collection is exported, not a query result.
     */
    public void setExportCollectionMode(boolean exportCollectionMode) {
        this.exportCollectionMode = exportCollectionMode;
    }

    public ExportOptions getOptions() {
        return options;
    }

    /**
     * The connection of the target collection, when exporting into a collection.
     */
    public Connection getTargetConnection() {
        return targetConnection;
    }

    @Override
    public boolean performFinish() {
        throw new UnsupportedOperationException("gap");
    }
}
