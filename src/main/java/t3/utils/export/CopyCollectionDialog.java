package t3.utils.export;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Asks what to do when a copied collection already exists in the target database.
 */
public class CopyCollectionDialog extends SmartSizeDialogBase {

    private String targetName;
    private final boolean showApplyToAll;
    private Connection sourceConnection;
    private String sourceDatabase;
    private String sourceCollection;
    private Connection targetConnection;
    private String targetDatabase;
    private CopyMode copyMode;
    private DocumentInsertionMode idPolicy;
    private boolean indicesCopied;
    private boolean applyToAll;

    /**
     * @param targetName the name offered for a new target collection
     * @param showApplyToAll whether the answer can be applied to the remaining collections
     */
    public CopyCollectionDialog(Shell parentShell, String targetName, boolean showApplyToAll) {
        super(parentShell);
        this.targetName = targetName;
        this.showApplyToAll = showApplyToAll;
    }

    public void setDatabaseInfo(Connection sourceConnection, String sourceDatabase, String sourceCollection,
            Connection targetConnection, String targetDatabase) {
        this.sourceConnection = sourceConnection;
        this.sourceDatabase = sourceDatabase;
        this.sourceCollection = sourceCollection;
        this.targetConnection = targetConnection;
        this.targetDatabase = targetDatabase;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        throw new UnsupportedOperationException("gap");
    }

    public CopyMode getCopyMode() {
        return copyMode;
    }

    public void setCopyMode(CopyMode copyMode) {
        this.copyMode = copyMode;
    }

    public DocumentInsertionMode getIdPolicy() {
        return idPolicy;
    }

    public boolean isIndicesCopied() {
        return indicesCopied;
    }

    /**
     * The name of the new target collection, for {@link CopyMode#CREATE_NEW_TARGET}.
     */
    public String getTargetName() {
        return targetName;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }
}
