/*
 * Shows a fixed list of server versions in a read-only drop-down with the newest preselected. The
 * choice is copied out of the combo only when OK is pressed, so getVersion stays null after Cancel
 * or before the dialog closes.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.DpiGridDataFactory;

/**
 * Asks the user for a server version when it could not be detected.
 */
public class VersionChooserDialog extends SmartSizeDialogBase {

    /** The versions offered, oldest first; the newest is preselected. */
    static final String[] VERSIONS = { "2.4", "2.6", "3.0", "3.2", "3.4", "3.6", "4.0", "4.2", "4.4", "5.0", "6.0", "7.0" };

    private final String title;
    private Combo comboVersion;
    private String version;

    public VersionChooserDialog(Shell parentShell, String title) {
        super(parentShell);
        this.title = title;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Set after the base call, so this title replaces any text given through setShellText.
        newShell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        new Label(container, SWT.WRAP).setText("The version of the MongoDB server could not be detected.\n"
                + "Choose the version the server runs:");
        comboVersion = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboVersion.setItems(VERSIONS);
        // The last index is the newest version; with twelve entries it is 11, "7.0".
        comboVersion.select(VERSIONS.length - 1);
        comboVersion.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        return container;
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog and disposes the combo, after which its
        // text can no longer be read.
        version = comboVersion.getText();
        super.okPressed();
    }

    /**
     * The version chosen when the dialog was closed with OK.
     */
    public String getVersion() {
        return version;
    }
}
