/*
 * Provides one process-wide licence status and a modal dialog that shows it and takes key text.
 * getInstance hands out the single instance created when the class loads, and getLicenseStatus
 * returns the status object fixed in its constructor, so every caller sees the same object.
 * openManagerDialog builds a fresh ManagerDialog, an inner class that reads that shared status
 * whenever its contents are updated. Its Install button only answers with a message box: no key
 * text is stored, and the status never changes.
 */
package t3.common.lic;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * The program's licence. No licence can be installed in this build: the status is always
 * non-commercial use, and the manager dialog refuses every key it is given.
 */
public final class LicenseManager {

    /**
     * Created during class initialisation, which the JVM runs once, so getInstance needs no lazy
     * check or locking.
     */
    private static final LicenseManager INSTANCE = new LicenseManager();

    private final LicenseStatus status = new LicenseStatus(LicenseStatus.LicenseTypes.NON_COMMERCIAL,
            "Non-commercial use");

    /**
     * Private, so INSTANCE stays the only LicenseManager and its status the only status.
     */
    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public LicenseStatus getLicenseStatus() {
        return status;
    }

    /**
     * Opens the License Manager dialog, which shows the current status.
     */
    public void openManagerDialog(Shell shell) {
        // A new dialog is built on each call, so no widget or typed key carries over from an
        // earlier opening.
        new ManagerDialog(shell).open();
    }

    private final class ManagerDialog extends SmartSizeDialogBase {

        /**
         * CLIENT_ID + 1 keeps this button's id apart from the standard JFace ids such as CLOSE_ID,
         * which lets buttonPressed tell the two buttons apart.
         */
        private static final int INSTALL_ID = IDialogConstants.CLIENT_ID + 1;

        private Label lblStatus;
        private Text txtKey;

        ManagerDialog(Shell parentShell) {
            super(parentShell);
            setShellText("License Manager");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite container = (Composite) super.createDialogArea(parent);
            // Two columns: a caption on the left and its value widget on the right, for the status
            // row and the key row alike.
            container.setLayout(new GridLayout(2, false));

            new Label(container, SWT.NONE).setText("License status:");
            lblStatus = new Label(container, SWT.NONE);
            lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            Label lblKey = new Label(container, SWT.NONE);
            lblKey.setText("License key:");
            lblKey.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            // Multi-line and wrapping, so a long key pasted as one line stays readable; the width
            // and height hints below give it a starting size of 380 by 80.
            txtKey = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
            GridData keyData = new GridData(SWT.FILL, SWT.FILL, true, true);
            keyData.widthHint = 380;
            keyData.heightHint = 80;
            txtKey.setLayoutData(keyData);
            return container;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, INSTALL_ID, "Install License", false);
            createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
        }

        @Override
        protected void buttonPressed(int buttonId) {
            if (buttonId == INSTALL_ID) {
                // Whitespace-only text counts as empty and gets a prompt instead of the refusal.
                if (txtKey.getText().trim().isEmpty()) {
                    MessageDialog.openInformation(getShell(), "License Manager", "Please enter a license key.");
                } else {
                    MessageDialog.openError(getShell(), "License Manager",
                            "The license key was not accepted. No license can be installed in this build.");
                }
            } else if (buttonId == IDialogConstants.CLOSE_ID) {
                close();
            } else {
                // Any other id keeps the base dialog's default handling.
                super.buttonPressed(buttonId);
            }
        }

        @Override
        protected void updateContents() {
            // The label is filled from the manager's shared status each time the contents are
            // updated, before the base class does its own update.
            lblStatus.setText(status.getDescription());
            super.updateContents();
        }
    }
}
