/*
 * Reuses the general field chooser dialog for picking weighted fields, changing only the window
 * title and the prompt label.
 */
package t3.dataman.gui.indexmanager;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.document.Document;
import t3.utils.gui.dialogs.FieldChooserDialog;

public class WeightFieldChooserDialog extends FieldChooserDialog {

	public WeightFieldChooserDialog(Shell parentShell, Document schemaDoc) {
		super(parentShell, schemaDoc);
		setShellText("Choose Weighted Field(s)");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control control = super.createDialogArea(parent);
		// Set after the superclass has built the area, so this text replaces whatever it gave the
		// label.
		lblChooseFields.setText("Or choose fields for which you want to set a weight");
		
		return control;
	}

	
}
