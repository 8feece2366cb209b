package t3.utils.gui.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Asks the user for a server version when it could not be detected.
 */
public class VersionChooserDialog extends SmartSizeDialogBase {

    public VersionChooserDialog(Shell parentShell, String title) {
        super(parentShell);
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The version chosen when the dialog was closed with OK.
     */
    public String getVersion() {
        throw new UnsupportedOperationException("gap");
    }
}
