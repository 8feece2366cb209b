/*
 * Shows the program name in a header font above a "Version" line, both centred, with a single OK
 * button. The labels are created without text in createDialogArea and only get their text in
 * updateContents, so updateContents needs createDialogArea to have run first.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the program's name and version.
 */
public class AboutDialog extends SmartSizeDialogBase {

    private final String appName;
    private final String version;

    private Label lblName;
    private Label lblVersion;

    public AboutDialog(Shell parentShell, String appName, String version) {
        super(parentShell);
        // A null name or version becomes empty. The version is trimmed, so a version made only of
        // blanks counts as unknown.
        this.appName = appName == null ? "" : appName;
        this.version = version == null ? "" : version.trim();
        // Uses the normalised name, so a null name gives the title "About ".
        setShellText("About " + this.appName);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 20;
        layout.marginHeight = 20;
        layout.verticalSpacing = 10;
        container.setLayout(layout);

        lblName = new Label(container, SWT.NONE);
        lblName.setFont(JFaceResources.getHeaderFont());
        lblName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        lblVersion = new Label(container, SWT.NONE);
        lblVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The true flag makes OK the default button, so Enter closes the dialog.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected void updateContents() {
        lblName.setText(appName);
        // An empty version shows "Version unknown"; otherwise the trimmed version text follows
        // "Version ".
        lblVersion.setText("Version " + (version.isEmpty() ? "unknown" : version));
        super.updateContents();
    }
}
