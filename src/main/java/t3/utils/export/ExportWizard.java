/*
 * Builds one wizard page that picks the export target (file, collection or clipboard), the format
 * with its JSON or CSV options, and, for a collection target, the connection, namespace and
 * duplicate-_id handling. Every listened change re-runs update, which enables only the fields that
 * matter for the chosen target and format. update also keeps the page incomplete while an error
 * message is shown. performFinish turns the widget state into a fresh ExportOptions holding only
 * the chosen target's sub-options and, for a collection target, resolves or opens the target
 * connection. The title reads exportCollectionMode and sourceText when the page control is built,
 * so their setters must be called before that.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.schemascanner.SchemaScanner;

/**
 * Asks where and how documents of a collection are exported. The choices are read with
 * {@link #getOptions()} after the wizard finished.
 */
public class ExportWizard extends Wizard {

    /**
     * Read only when the page title is built; false titles the page as a query-result export.
     */
    private boolean exportCollectionMode;
    /**
     * Null until performFinish runs, and rebuilt on each finish attempt.
     */
    private ExportOptions options;
    /**
     * Set only for a collection target. It is the source connection itself when its entry 0 is
     * chosen, otherwise a connection opened from a saved ConnectionInfo.
     */
    private Connection targetConnection;

    private final ConnectionManager connectionManager;
    private final Connection connection;
    private final String database;
    private final String collection;
    /** Names the exported documents. */
    private String sourceText;
    /**
     * Holds the source connection's name at index 0 when there is a source connection, followed by
     * the other saved connections in targetConnectionInfos order.
     */
    private Combo connections;
    private Button[] targets;
    private Combo format;
    private Text file;
    private Button asArray;
    private Text fields;
    private Text delimiter;
    private Button header;
    /** The target collection as database.collection. */
    private Text targetName;
    private Combo insertionMode;

    /**
     * Exports into a collection of the source connection, the first choice, or of a saved connection,
     * which the wizard opens on finishing. The fields of a CSV export are typed in; none given means
     * every top-level field.
     *
     * @param selectedDocuments supplies the documents selected in the calling view; it returns
     *            null when there is no such selection
     */
    public ExportWizard(ConnectionManager connectionManager, SchemaScanner schemaScanner, Connection connection,
            String database, String collection, Supplier<List<Document>> selectedDocuments) {
        this.connectionManager = connectionManager;
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        sourceText = database + "." + collection;
        setWindowTitle("Export Documents");
    }

    /**
     * In collection-export mode the whole collection is exported, not a query result.
     */
    public void setExportCollectionMode(boolean exportCollectionMode) {
        this.exportCollectionMode = exportCollectionMode;
    }

    /**
     * Names the exported documents in the title, for documents that come from no collection; null
     * leaves them unnamed.
     */
    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }

    public ExportOptions getOptions() {
        return options;
    }

    /**
     * The connection of the target collection, when exporting into a collection. One other than
     * the source connection was opened for the export, and the caller closes it.
     */
    public Connection getTargetConnection() {
        return targetConnection;
    }

    @Override
    public void addPages() {
        addPage(new WizardPage("target") {
            @Override
            public void createControl(Composite parent) {
                setTitle(exportCollectionMode ? "Export Collection " + sourceText
                        : "Export Query Result" + (sourceText == null ? "" : " of " + sourceText));
                setDescription("Choose where and how the documents are written.");
                Composite grid = ExportForms.grid(parent);
                targets = ExportForms.radios(grid, "Export to:", "File", "Collection", "Clipboard");
                // Span 1 leaves the third column of this row to the asArray check box; the combo
                // index is taken as the ExportFormat ordinal.
                format = ExportForms.combo(grid, "Format:", ExportForms.FORMAT_LABELS, ExportFormat.JSON_MONGO_SHELL.ordinal(), 1);
                asArray = ExportForms.check(grid, "As one JSON array", false);
                file = ExportForms.path(grid, "File:", SWT.SAVE);
                fields = ExportForms.text(grid, "CSV fields:", "", 2);
                fields.setMessage("comma separated; empty: every field");
                // Span 1 leaves the third cell to the header check box, so delimiter and header
                // share a row.
                delimiter = ExportForms.text(grid, "CSV delimiter:", ",", 1);
                header = ExportForms.check(grid, "Header line", true);
                // Entry 0 is preselected, which is the source connection when there is one; with
                // no names at all the combo has no selection and update reports a missing target
                // connection.
                connections = ExportForms.combo(grid, "Target connection:", targetConnectionNames(), 0, 2);
                // Proposes a sibling collection, e.g. shop.orders gives shop.orders_copy, which
                // passes the namespace check and differs from the source. Without a collection the
                // field starts empty and a collection target stays incomplete.
                targetName = ExportForms.text(grid, "Target collection:",
                        collection == null ? "" : database + "." + collection + "_copy", 2);
                targetName.setMessage("database.collection");
                insertionMode = ExportForms.combo(grid, "If the _id exists:", ExportForms.MODE_LABELS, 0, 2);
                // asArray, header and insertionMode are not listened to because none of them can
                // make the page valid or invalid.
                ExportForms.onChange(e -> update(this), targets[0], targets[1], targets[2], format, file, fields,
                        delimiter, connections, targetName);
                setControl(grid);
                // The first call sets enablement and completeness before any user change; without
                // it every field starts enabled and the page starts complete.
                update(this);
            }
        });
    }

    /** Enables the fields of the chosen target and format, and tells what is missing. */
    private void update(WizardPage page) {
        ExportContainer target = target();
        // CSV options apply only to file and clipboard targets, since the format combo is disabled
        // for a collection target.
        boolean csv = target != ExportContainer.COLLECTION && format.getSelectionIndex() == ExportFormat.CSV.ordinal();
        format.setEnabled(target != ExportContainer.COLLECTION);
        file.setEnabled(target == ExportContainer.FILE);
        asArray.setEnabled(target != ExportContainer.COLLECTION && !csv);
        for (Control control : new Control[] {fields, delimiter, header}) {
            control.setEnabled(csv);
        }
        connections.setEnabled(target == ExportContainer.COLLECTION);
        targetName.setEnabled(target == ExportContainer.COLLECTION);
        insertionMode.setEnabled(target == ExportContainer.COLLECTION);
        // The checks run in order and only the first failing one is shown; the page can finish
        // only when none fails.
        String error = null;
        if (target == ExportContainer.FILE && file.getText().isBlank()) {
            error = "Enter the file to write.";
        } else if (csv && ExportForms.csvOptions(fields, delimiter, header) == null) {
            error = "The CSV delimiter must be one character.";
        } else if (target == ExportContainer.COLLECTION && connections.getSelectionIndex() < 0) {
            error = "Choose the target connection.";
        } else if (target == ExportContainer.COLLECTION && !targetName.getText().trim().matches("[^.\\s]+\\..+")) {
            // Needs a database part without dots or whitespace, a dot, and a non-empty rest:
            // shop.orders and shop.a.b pass, while .orders, shop. and my db.c do not.
            error = "Enter the target as database.collection.";
        } else if (target == ExportContainer.COLLECTION && connections.getSelectionIndex() == 0 && connection != null
                && targetName.getText().trim().equals(database + "." + collection)) {
            error = "The target must be another collection.";
        }
        page.setErrorMessage(error);
        page.setPageComplete(error == null);
    }

    /** The source connection first, where there is one, then the other saved connections. */
    private String[] targetConnectionNames() {
        List<String> names = new ArrayList<>();
        if (connection != null) {
            names.add(connection.getConnectionInfo().getName());
        }
        targetConnectionInfos().forEach(info -> names.add(info.getName()));
        return names.toArray(new String[0]);
    }

    /**
     * Removes the source connection by id, so the combo lists it only once. performFinish maps
     * combo indices into this list, so it must come back in the same order as when the combo was
     * filled.
     */
    private List<ConnectionInfo> targetConnectionInfos() {
        List<ConnectionInfo> infos = connectionManager.getConnectionInfos();
        if (connection != null) {
            infos.removeIf(info -> info.getId().equals(connection.getConnectionInfo().getId()));
        }
        return infos;
    }

    private ExportContainer target() {
        // Radio position i maps to the ExportContainer constant of ordinal i, so the File,
        // Collection, Clipboard labels must follow the enum order; FILE is a fallback, though
        // radios preselects the first button.
        for (int i = 0; i < targets.length; i++) {
            if (targets[i].getSelection()) {
                return ExportContainer.values()[i];
            }
        }
        return ExportContainer.FILE;
    }

    @Override
    public boolean performFinish() {
        options = new ExportOptions();
        options.target = target();
        ExportFormat chosen = ExportFormat.values()[format.getSelectionIndex()];
        Object formatOptions;
        if (chosen == ExportFormat.CSV) {
            // Not null here, because update keeps the page incomplete while the delimiter is not
            // one character.
            formatOptions = ExportForms.csvOptions(fields, delimiter, header);
        } else {
            JsonOptions json = new JsonOptions();
            json.asArray = asArray.getSelection();
            formatOptions = json;
        }
        if (options.target == ExportContainer.FILE) {
            options.fileOptions = new ExportOptions.FileOptions();
            options.fileOptions.filePath = file.getText().trim();
            options.fileOptions.format = chosen;
            options.fileOptions.formatOptions = formatOptions;
        } else if (options.target == ExportContainer.COLLECTION) {
            options.collectionOptions = new ExportOptions.CollectionOptions();
            String ns = targetName.getText().trim();
            // Splits at the first dot, e.g. shop.a.b becomes database shop and collection a.b;
            // update has made sure a dot is present.
            options.collectionOptions.targetDatabase = ns.substring(0, ns.indexOf('.'));
            options.collectionOptions.targetCollection = ns.substring(ns.indexOf('.') + 1);
            options.collectionOptions.duplicateIdPolicy = DocumentInsertionMode.values()[insertionMode.getSelectionIndex()];
            // Shifts past the source entry. With a source connection, combo index 0 gives -1 and
            // reuses it, and index 2 gives 1, the second of the other saved connections. Without
            // one, the indices match.
            int index = connections.getSelectionIndex() - (connection == null ? 0 : 1);
            try {
                targetConnection = index < 0 ? connection
                        : connectionManager.openConnection(targetConnectionInfos().get(index), null);
            } catch (RuntimeException e) {
                Logger.warn(e, "Could not open the target connection");
                ((WizardPage) getPage("target")).setErrorMessage("Could not connect: " + e.getMessage());
                // Returning false keeps the wizard open with the message on the page, so another
                // connection can be tried.
                return false;
            }
        } else {
            options.clipboardOptions = new ExportOptions.ClipboardOptions();
            options.clipboardOptions.format = chosen;
            options.clipboardOptions.formatOptions = formatOptions;
        }
        return true;
    }
}
