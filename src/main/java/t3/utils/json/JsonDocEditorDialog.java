package t3.utils.json;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * A dialog that edits one JSON document and checks it with a validation callback.
 */
public class JsonDocEditorDialog extends SmartSizeDialogBase {

    /** Checks the edited text. */
    protected final JsonValidationCallback validator;
    /** Selection placed in the editor when the dialog opens. */
    protected final int initialCursorStart;
    protected final int initialCursorEnd;

    /** Text of the OK button. */
    protected String okTitle = IDialogConstants.OK_LABEL;
    /** Title of the dialog window. */
    protected String title;
    /** The JSON text being edited. */
    protected String content;

    public JsonDocEditorDialog(Shell parentShell, JsonValidationCallback validator, int initialCursorStart,
            int initialCursorEnd) {
        super(parentShell);
        this.validator = validator;
        this.initialCursorStart = initialCursorStart;
        this.initialCursorEnd = initialCursorEnd;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        throw new UnsupportedOperationException("gap");
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOkTitle(String okTitle) {
        this.okTitle = okTitle;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the JSON text, as edited once the dialog is closed with OK
     */
    public String getContent() {
        return content;
    }
}
