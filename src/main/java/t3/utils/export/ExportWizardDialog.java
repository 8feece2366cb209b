package t3.utils.export;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that runs an {@link ExportWizard}.
 */
public class ExportWizardDialog extends WizardDialog {

    public ExportWizardDialog(Shell parentShell, ExportWizard wizard) {
        super(parentShell, wizard);
    }
}
