/*
 * Builds one wizard page, created in the constructor, that picks the import source (file,
 * collection or clipboard), JSON or CSV with its CSV options, the source connection and namespace,
 * and the duplicate-_id policy. Each listened change re-runs update, which enables the relevant
 * fields and keeps the page incomplete while an error is shown. performFinish copies the widget
 * state into the getter fields. For a collection source it also opens a connection from the chosen
 * saved ConnectionInfo.
 */
package t3.utils.export;

import java.io.File;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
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
    /**
     * Set only for a collection source, to a newly opened connection.
     */
    private Connection sourceConnection;
    private String sourceDatabase;
    private String sourceCollection;

    private final ConnectionManager connectionManager;
    private WizardPage page;
    private Button[] sources;
    private Combo format;
    private Text file;
    private Text delimiter;
    private Button header;
    private Text fields;
    private Combo connections;
    /** The source collection as database.collection. */
    private Text sourceName;
    private Combo insertionMode;

    /**
     * A collection import reads from a saved connection, which the wizard opens on finishing.
     *
     * @param targetConnectionInfo short description of the target connection, or ""
     */
    public ImportDocumentsWizard(ConnectionManager connectionManager, String targetConnectionInfo,
            String targetDatabase, String targetCollection, DBValueConverter converter) {
        this.connectionManager = connectionManager;
        setWindowTitle("Import Documents");
        page = new WizardPage("source") {
            @Override
            public void createControl(Composite parent) {
                Composite grid = ExportForms.grid(parent);
                sources = ExportForms.radios(grid, "Import from:", "File", "Collection", "Clipboard");
                // This combo has its own two entries, 0 for JSON and 1 for CSV. Its indices are
                // not ExportFormat ordinals, so performFinish maps them itself.
                format = ExportForms.combo(grid, "Format:", new String[] {"JSON", "CSV"}, 0, 2);
                file = ExportForms.path(grid, "File:", SWT.OPEN);
                delimiter = ExportForms.text(grid, "CSV delimiter:", ",", 1);
                header = ExportForms.check(grid, "Header line", true);
                fields = ExportForms.text(grid, "CSV fields:", "", 2);
                fields.setMessage("comma separated, when no header line holds them");
                // Combo index i is entry i of getConnectionInfos, which performFinish uses to open
                // the chosen connection.
                connections = ExportForms.combo(grid, "Source connection:", connectionManager.getConnectionInfos()
                        .stream().map(ConnectionInfo::getName).toArray(String[]::new), 0, 2);
                sourceName = ExportForms.text(grid, "Source collection:", "", 2);
                sourceName.setMessage("database.collection");
                insertionMode = ExportForms.combo(grid, "If the _id exists:", ExportForms.MODE_LABELS, 0, 2);
                // header is listened to because unchecking it makes the CSV field names required;
                // insertionMode never affects validity.
                ExportForms.onChange(e -> update(), sources[0], sources[1], sources[2], format, file, delimiter,
                        header, fields, connections, sourceName);
                setControl(grid);
                update();
            }
        };
        // An empty targetConnectionInfo leaves the connection part out of the title, e.g. just
        // Import into shop.orders.
        page.setTitle("Import into " + targetDatabase + "." + targetCollection
                + (targetConnectionInfo.isEmpty() ? "" : " @ " + targetConnectionInfo));
        page.setDescription("Choose where the documents come from.");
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
    public void addPages() {
        addPage(page);
    }

    private ExportContainer source() {
        // Radio 1 is Collection and radio 2 Clipboard; anything else, including no selection,
        // counts as FILE.
        return sources[1].getSelection() ? ExportContainer.COLLECTION
                : sources[2].getSelection() ? ExportContainer.CLIPBOARD : ExportContainer.FILE;
    }

    /** Enables the fields of the chosen source and format, and tells what is missing. */
    private void update() {
        ExportContainer source = source();
        boolean csv = source != ExportContainer.COLLECTION && format.getSelectionIndex() == 1;
        format.setEnabled(source != ExportContainer.COLLECTION);
        file.setEnabled(source == ExportContainer.FILE);
        for (Control control : new Control[] {delimiter, header, fields}) {
            control.setEnabled(csv);
        }
        connections.setEnabled(source == ExportContainer.COLLECTION);
        sourceName.setEnabled(source == ExportContainer.COLLECTION);
        String error = null;
        // The file must already exist, and this is checked again on every change.
        if (source == ExportContainer.FILE && !new File(file.getText().trim()).isFile()) {
            error = "Choose an existing file.";
        } else if (csv && ExportForms.csvOptions(fields, delimiter, header) == null) {
            error = "The CSV delimiter must be one character.";
        } else if (csv && !header.getSelection() && fields.getText().isBlank()) {
            // Without a header line, the field names must be typed in.
            error = "Enter the CSV field names.";
        } else if (source == ExportContainer.COLLECTION && (connections.getSelectionIndex() < 0
                || !sourceName.getText().trim().matches("[^.\\s]+\\..+"))) {
            // Same namespace rule as for export targets: shop.orders passes, while shop. or
            // .orders fails.
            error = "Choose the source connection, and enter the source as database.collection.";
        }
        page.setErrorMessage(error);
        page.setPageComplete(error == null);
    }

    @Override
    public boolean performFinish() {
        importSource = source();
        // Only CSV is taken from the combo; the JSON entry is passed on as JSON_MONGO_SHELL.
        importFormat = format.getSelectionIndex() == 1 ? ExportFormat.CSV : ExportFormat.JSON_MONGO_SHELL;
        duplicateIdPolicy = DocumentInsertionMode.values()[insertionMode.getSelectionIndex()];
        // Stored whatever the source, so it holds the field text even for collection or clipboard
        // imports.
        sourceFilePath = file.getText().trim();
        // Computed even for JSON, and null when the delimiter is not one character, which update
        // checks only for CSV.
        csvOptions = ExportForms.csvOptions(fields, delimiter, header);
        if (importSource == ExportContainer.COLLECTION) {
            String ns = sourceName.getText().trim();
            // Split at the first dot, e.g. shop.a.b gives database shop and collection a.b.
            sourceDatabase = ns.substring(0, ns.indexOf('.'));
            sourceCollection = ns.substring(ns.indexOf('.') + 1);
            List<ConnectionInfo> infos = connectionManager.getConnectionInfos();
            try {
                // Relies on getConnectionInfos returning the same list in the same order as when
                // the combo was filled. A failure keeps the wizard open with the message on the
                // page.
                sourceConnection = connectionManager.openConnection(infos.get(connections.getSelectionIndex()), null);
            } catch (RuntimeException e) {
                Logger.warn(e, "Could not open the source connection");
                page.setErrorMessage("Could not connect: " + e.getMessage());
                return false;
            }
        }
        return true;
    }
}
