package t3.utils.gui.dialogs;

import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * Lets the user choose fields from a schema document.
 */
public class FieldChooserDialog extends SmartSizeDialogBase {

    /** The label above the field list; subclasses may change its text. */
    protected Label lblChooseFields;

    public FieldChooserDialog(Shell parentShell, Document schemaDoc) {
        super(parentShell);
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The fields chosen when the dialog was closed with OK.
     */
    public List<Field> getSelectedFields() {
        throw new UnsupportedOperationException("gap");
    }
}
