package t3.utils.export;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Asks which collections of a database are exported, into which folder and in which format.
 */
public class ExportCollectionsDialog extends SmartSizeDialogBase {

    private final Connection sourceConnection;
    private final String sourceDatabase;
    private List<String> selectedCollections;
    private File targetFolder;
    private ExportFormat exportFormat;

    /**
     * @param collections the collections to preselect; when empty, the names are given later
     *            through {@link #updateSelectedCollections(List)}
     */
    public ExportCollectionsDialog(Shell parentShell, Connection sourceConnection, String sourceDatabase,
            List<String> collections) {
        super(parentShell);
        this.sourceConnection = sourceConnection;
        this.sourceDatabase = sourceDatabase;
        this.selectedCollections = collections;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Replaces the offered collections. May be called from any thread, also while the dialog is
     * open.
     */
    public void updateSelectedCollections(List<String> collections) {
        throw new UnsupportedOperationException("gap");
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
