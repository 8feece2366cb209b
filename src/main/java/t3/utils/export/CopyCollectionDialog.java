package t3.utils.export;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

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
    private CopyMode copyMode = CopyMode.APPEND;
    private DocumentInsertionMode idPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
    private boolean indicesCopied = true;
    private boolean applyToAll;

    private Label lblSource;
    private Label lblTarget;
    private Button btnAppend;
    private Button btnNewId;
    private Button btnOverwrite;
    private Button btnTruncate;
    private Button btnNewTarget;
    private Text txtTargetName;
    private Button chkIndices;
    private Button chkApplyToAll;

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
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Copy Collection");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).spacing(10, 6).create());
        lblSource = label(container, SWT.NONE);
        lblTarget = label(container, SWT.NONE);
        label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        Label question = label(container, SWT.WRAP);
        question.setText("A collection of that name already exists in the target database. How should it be copied?");

        btnAppend = radio(container, "&Append to the existing collection", 2);
        Composite idPolicies = new Composite(container, SWT.NONE);
        idPolicies.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).indent(20, 0).create());
        idPolicies.setLayout(DpiGridLayoutFactory.fillDefaults().create());
        btnNewId = radio(idPolicies, "Give a document a &new _id when its _id is taken", 1);
        btnOverwrite = radio(idPolicies, "&Overwrite the document with the same _id", 1);
        btnTruncate = radio(container, "&Remove all documents of the existing collection, then copy", 2);
        btnNewTarget = radio(container, "Copy into a new &collection named:", 1);
        txtTargetName = new Text(container, SWT.BORDER);
        txtTargetName.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

        chkIndices = new Button(container, SWT.CHECK);
        chkIndices.setText("Copy &indexes");
        chkIndices.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
        if (showApplyToAll) {
            chkApplyToAll = new Button(container, SWT.CHECK);
            chkApplyToAll.setText("Do the &same for the other collections that already exist in the target");
            chkApplyToAll.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).create());
        }
        return container;
    }

    private static Label label(Composite parent, int style) {
        Label label = new Label(parent, style);
        label.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).span(2, 1).hint(500, SWT.DEFAULT).create());
        return label;
    }

    private Button radio(Composite parent, String text, int span) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.setLayoutData(DpiGridDataFactory.fillDefaults().span(span, 1).create());
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                enableOptions();
            }
        });
        return button;
    }

    /**
     * Whether the target collection is the source collection itself: then only a new target
     * can be chosen.
     */
    private boolean isTargetTheSource() {
        return sourceConnection != null && targetConnection != null && sourceDatabase != null
                && sourceConnection.getConnectionInfo().equals(targetConnection.getConnectionInfo())
                && sourceDatabase.equals(targetDatabase);
    }

    @Override
    protected void updateContents() {
        if (sourceConnection != null) {
            lblSource.setText("Source: " + sourceDatabase + "." + sourceCollection + " @ "
                    + sourceConnection.getConnectionInfo().getName());
            lblTarget.setText("Target database: " + targetDatabase + " @ " + targetConnection.getConnectionInfo().getName());
        }
        if (isTargetTheSource()) {
            copyMode = CopyMode.CREATE_NEW_TARGET;
            btnAppend.setEnabled(false);
            btnTruncate.setEnabled(false);
        }
        btnAppend.setSelection(copyMode == CopyMode.APPEND);
        btnTruncate.setSelection(copyMode == CopyMode.TRUNCATE);
        btnNewTarget.setSelection(copyMode == CopyMode.CREATE_NEW_TARGET);
        btnNewId.setSelection(idPolicy == DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH);
        btnOverwrite.setSelection(idPolicy == DocumentInsertionMode.OVERWRITE_EXISTING);
        txtTargetName.setText(targetName == null ? "" : targetName);
        chkIndices.setSelection(indicesCopied);
        enableOptions();
        super.updateContents();
    }

    /** The _id policy applies to appending only, the name to a new target only. */
    private void enableOptions() {
        btnNewId.setEnabled(btnAppend.getSelection());
        btnOverwrite.setEnabled(btnAppend.getSelection());
        txtTargetName.setEnabled(btnNewTarget.getSelection());
    }

    @Override
    protected void okPressed() {
        CopyMode mode = btnTruncate.getSelection() ? CopyMode.TRUNCATE
                : btnNewTarget.getSelection() ? CopyMode.CREATE_NEW_TARGET : CopyMode.APPEND;
        String name = txtTargetName.getText().trim();
        if (mode == CopyMode.CREATE_NEW_TARGET) {
            String error = name.isEmpty() ? "Enter the name of the new collection."
                    : name.indexOf('$') >= 0 ? "MongoDB collection names must not contain the $ symbol."
                    : name.startsWith("system.") ? "'system.' is reserved for internal use in MongoDB."
                    : name.equals(sourceCollection) && isTargetTheSource() ? "Enter a name other than the source's."
                    : null;
            if (error != null) {
                MessageDialog.openInformation(getShell(), "Target Collection", error);
                txtTargetName.setFocus();
                return;
            }
            targetName = name;
        }
        copyMode = mode;
        idPolicy = btnOverwrite.getSelection() ? DocumentInsertionMode.OVERWRITE_EXISTING
                : DocumentInsertionMode.INSERT_WITH_NEW_ID_ON_CLASH;
        indicesCopied = chkIndices.getSelection();
        applyToAll = chkApplyToAll != null && chkApplyToAll.getSelection();
        super.okPressed();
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
