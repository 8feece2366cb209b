package t3.utils.export;

import org.eclipse.jface.wizard.Wizard;

import t3.utils.DBValueConverter;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * Asks where documents imported into one collection come from. The choices are read with the
 * getters after the wizard finished.
 */
public class ImportDocumentsWizard extends Wizard {

    private ExportContainer importSource;
    private ExportFormat importFormat;
    private DocumentInsertionMode duplicateIdPolicy;
    private String sourceFilePath;
    private CsvOptions csvOptions;
    private Connection sourceConnection;
    private String sourceDatabase;
    private String sourceCollection;

    /**
     * @param targetConnectionInfo short description of the target connection, or ""
     */
    public ImportDocumentsWizard(ConnectionManager connectionManager, String targetConnectionInfo,
            String targetDatabase, String targetCollection, DBValueConverter converter) {
        throw new UnsupportedOperationException("gap");
    }

    public ExportContainer getImportSource() {
        return importSource;
    }

    public ExportFormat getImportFormat() {
        return importFormat;
    }

    public DocumentInsertionMode getDuplicateIdPolicy() {
        return duplicateIdPolicy;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    /**
     * The CSV options, for a CSV file import.
     */
    public CsvOptions getCsvOptions() {
        return csvOptions;
    }

    /**
     * The connection opened for a collection import, or null. The caller closes it.
     */
    public Connection getSourceConnection() {
        return sourceConnection;
    }

    public String getSourceDatabase() {
        return sourceDatabase;
    }

    public String getSourceCollection() {
        return sourceCollection;
    }

    @Override
    public boolean performFinish() {
        throw new UnsupportedOperationException("gap");
    }
}
