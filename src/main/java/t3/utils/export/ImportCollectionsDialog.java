/*
 * Collects one or more JSON file paths, a duplicate-_id policy and a validation flag for an import
 * into one database of the target connection. Paths come from a multi-line text field that the
 * Browse button appends to. On OK each non-blank line is checked as an existing file. Only when
 * all pass are the paths, the mode and the flag stored for the getters, which return null or false
 * before that.
 */
package t3.utils.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Asks for JSON files to import into a database, one collection per file.
 */
public class ImportCollectionsDialog extends SmartSizeDialogBase {

    private final Connection targetConnection;
    private final String targetDatabase;
    private List<String> sourceFiles;
    private DocumentInsertionMode insertionMode;
    private boolean validateJsonSelected;

    private Text files;
    private Combo mode;
    private Button validate;
    private Label error;

    public ImportCollectionsDialog(Shell parentShell, Connection targetConnection, String targetDatabase) {
        super(parentShell);
        this.targetConnection = targetConnection;
        this.targetDatabase = targetDatabase;
        setShellText("Import Collections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite grid = ExportForms.grid((Composite) super.createDialogArea(parent));
        Label intro = new Label(grid, SWT.WRAP);
        intro.setText("Each file goes into the collection of its name (without the extension) in " + targetDatabase
                + " @ " + targetConnection.getShortString() + ".");
        intro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        // SWT.MULTI makes the field one path per line and lets the file dialog add several files
        // at once.
        files = ExportForms.path(grid, "JSON files (one a line):", SWT.OPEN | SWT.MULTI);
        mode = ExportForms.combo(grid, "If the _id exists:", ExportForms.MODE_LABELS, 0, 2);
        // An empty label fills the first column so the check box lines up under the fields.
        new Label(grid, SWT.NONE);
        validate = ExportForms.check(grid, "Check that each file is valid JSON before importing it", true);
        error = new Label(grid, SWT.WRAP);
        error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        return grid;
    }

    @Override
    protected void okPressed() {
        List<String> paths = new ArrayList<>();
        // Splits on any line break. Blank lines are skipped, lines are trimmed and duplicates
        // kept, and the first line that is not an existing file ends OK with nothing stored.
        for (String line : files.getText().split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            if (!new File(line.trim()).isFile()) {
                error.setText("No such file: " + line.trim());
                return;
            }
            paths.add(line.trim());
        }
        if (paths.isEmpty()) {
            error.setText("Choose the files to import.");
            return;
        }
        sourceFiles = paths;
        // The combo position picks the DocumentInsertionMode of the same ordinal, so MODE_LABELS
        // must follow the enum order.
        insertionMode = DocumentInsertionMode.values()[mode.getSelectionIndex()];
        validateJsonSelected = validate.getSelection();
        super.okPressed();
    }

    /**
     * The chosen file paths.
     */
    public List<String> getSourceFiles() {
        return sourceFiles;
    }

    public DocumentInsertionMode getInsertionMode() {
        return insertionMode;
    }

    /**
     * Whether each file is validated as JSON before it is imported.
     */
    public boolean isValidateJsonSelected() {
        return validateJsonSelected;
    }
}
