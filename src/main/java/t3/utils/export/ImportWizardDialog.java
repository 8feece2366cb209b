package t3.utils.export;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that runs an {@link ImportDocumentsWizard}.
 */
public class ImportWizardDialog extends WizardDialog {

    public ImportWizardDialog(Shell parentShell, ImportDocumentsWizard wizard) {
        super(parentShell, wizard);
    }
}
