/*
 * A JSON document editor dialog for GridFS file metadata that swaps in its own buttons: Validate,
 * Clear, Cancel and OK. Clear bypasses validation and closes with return code 3, which is neither
 * OK nor Cancel. The validation callback and the initial cursor range are passed straight to
 * JsonDocEditorDialog.
 */
package t3.dataman.gui.gridfsview;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.json.JsonDocEditorDialog;
import t3.utils.json.JsonValidationCallback;

public class GridFsMetaDataEditor extends JsonDocEditorDialog
{

	public GridFsMetaDataEditor(Shell parentShell, JsonValidationCallback validator, int initialCursorStart, int initialCursorEnd)
	{
		super(parentShell, validator, initialCursorStart, initialCursorEnd);
	}

	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Button id 13 is given to Validate; this class adds no handler of its own for it.
		createButton(parent, 13, "Validate", false);
		addButtonBarPadding(parent);
		createButton(parent, 3, "Clear", false).addSelectionListener(new SelectionAdapter()
		{
			// Clearing skips validation, so just set the return code and close
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setReturnCode(3);
				close();
			}
		});
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// okTitle is supplied by JsonDocEditorDialog.
		createButton(parent, OK, okTitle, true);
	}

}
