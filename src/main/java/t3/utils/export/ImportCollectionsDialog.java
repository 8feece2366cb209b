package t3.utils.export;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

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

    public ImportCollectionsDialog(Shell parentShell, Connection targetConnection, String targetDatabase) {
        super(parentShell);
        this.targetConnection = targetConnection;
        this.targetDatabase = targetDatabase;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        throw new UnsupportedOperationException("gap");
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
