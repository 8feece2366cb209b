/*
 * Shows a checkable table of a database's collections beside a target-folder field and a format
 * combo. On OK it stores the checked names, the folder and the format for the getters.
 * updateSelectedCollections can replace the preselection from any thread: it posts the table
 * refill to the UI thread. updateContents merges the preselection with the names the connection
 * reports. The widget fields exist only after createDialogArea has run, and getTargetFolder and
 * getExportFormat stay null until OK passes validation.
 */
package t3.utils.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Asks which collections of a database are exported, into which folder and in which format.
 */
public class ExportCollectionsDialog extends SmartSizeDialogBase {

    private final Connection sourceConnection;
    private final String sourceDatabase;
    /**
     * Holds the preselection until OK succeeds, then only the checked names;
     * updateSelectedCollections replaces it wholesale.
     */
    private List<String> selectedCollections;
    private File targetFolder;
    private ExportFormat exportFormat;

    private Table table;
    private Text folder;
    private Combo format;
    private Label error;

    /**
     * Offers every collection of the database, the given ones checked.
     *
     * @param collections the collections to preselect; when empty, the names are given later
     *            through {@link #updateSelectedCollections(List)}
     */
    public ExportCollectionsDialog(Shell parentShell, Connection sourceConnection, String sourceDatabase,
            List<String> collections) {
        super(parentShell);
        this.sourceConnection = sourceConnection;
        this.sourceDatabase = sourceDatabase;
        this.selectedCollections = collections;
        setShellText("Export Collections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite grid = ExportForms.grid((Composite) super.createDialogArea(parent));
        Label label = new Label(grid, SWT.NONE);
        label.setText("Collections of " + sourceDatabase + ":");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        table = new Table(grid, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        data.heightHint = 200;
        table.setLayoutData(data);
        folder = ExportForms.path(grid, "Target folder:", SWT.NONE);
        // The combo's item index doubles as the ExportFormat ordinal, so FORMAT_LABELS must stay
        // in enum order; span 2 fills the last two columns of the row.
        format = ExportForms.combo(grid, "Format:", ExportForms.FORMAT_LABELS, ExportFormat.JSON_MONGO_SHELL.ordinal(), 2);
        error = new Label(grid, SWT.WRAP);
        error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        return grid;
    }

    @Override
    protected void updateContents() {
        // Preselected names that the connection does not report are appended, so they still show
        // up checked; e.g. reported [a, b] and preselected [b, c] give rows a, b, c with b and c
        // checked.
        List<String> names = new ArrayList<>(sourceConnection.getCollectionNames(sourceDatabase, false));
        selectedCollections.stream().filter(name -> !names.contains(name)).forEach(names::add);
        fill(names, selectedCollections);
        super.updateContents();
    }

    private void fill(List<String> names, List<String> checked) {
        table.removeAll();
        for (String name : names) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(name);
            item.setChecked(checked.contains(name));
        }
    }

    /**
     * Replaces the offered collections, all of them checked. May be called from any thread, also
     * while the dialog is open.
     */
    public void updateSelectedCollections(List<String> collections) {
        selectedCollections = new ArrayList<>(collections);
        Shell shell = getParentShell();
        if (shell != null && !shell.isDisposed()) {
            // The list field is set at once so a later updateContents sees it, while the table
            // refill is posted to the UI thread. The table is checked again there because it is
            // null before the dialog area exists and disposed once the dialog closes.
            shell.getDisplay().asyncExec(() -> {
                if (table != null && !table.isDisposed()) {
                    fill(collections, collections);
                }
            });
        }
    }

    @Override
    protected void okPressed() {
        List<String> checked = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            if (item.getChecked()) {
                checked.add(item.getText());
            }
        }
        File target = new File(folder.getText().trim());
        if (checked.isEmpty()) {
            error.setText("Check the collections to export.");
        } else if (folder.getText().isBlank() || !(target.isDirectory() || target.mkdirs())) {
            // The folder is checked only once at least one collection is checked. A blank field is
            // rejected before the file system is touched; otherwise a folder that does not exist
            // yet is created here by mkdirs, and OK fails only if that fails.
            error.setText("Choose a folder that exists or can be made.");
        } else {
            selectedCollections = checked;
            targetFolder = target;
            exportFormat = ExportFormat.values()[format.getSelectionIndex()];
            super.okPressed();
        }
    }

    public List<String> getSelectedCollections() {
        return selectedCollections;
    }

    public File getTargetFolder() {
        return targetFolder;
    }

    public ExportFormat getExportFormat() {
        return exportFormat;
    }
}
