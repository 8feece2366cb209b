package t3.utils.json;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * A dialog that edits one JSON document and checks it with a validation callback. Validate
 * (button id 13) checks the text and shows where it is wrong; OK closes with the text as it
 * stands, so the opener parses it and may open the dialog again at the error.
 */
public class JsonDocEditorDialog extends SmartSizeDialogBase {

    /** The id of the Validate button. */
    private static final int VALIDATE_ID = 13;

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

    private JsonEditor editor;

    public JsonDocEditorDialog(Shell parentShell, JsonValidationCallback validator, int initialCursorStart,
            int initialCursorEnd) {
        super(parentShell);
        this.validator = validator;
        this.initialCursorStart = initialCursorStart;
        this.initialCursorEnd = initialCursorEnd;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title == null ? "Edit JSON" : title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        editor = new JsonEditor(area, SWT.BORDER, JsonEditor.EDITABLE | JsonEditor.LINE_NUMBERS | JsonEditor.UNDO);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 600;
        data.heightHint = 400;
        editor.setLayoutData(data);
        editor.getDocument().set(content == null ? "" : content);
        editor.setSelection(initialCursorStart, initialCursorEnd);
        editor.setFocus();
        return area;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control bar = super.createButtonBar(parent);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return bar;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, VALIDATE_ID, "Validate", false);
        addButtonBarPadding(parent);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        createButton(parent, IDialogConstants.OK_ID, okTitle, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == VALIDATE_ID) {
            validate();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private void validate() {
        try {
            if (validator.validate(editor.getDocument().get())) {
                MessageDialog.openInformation(getShell(), "Validate", "The JSON is valid.");
            } else {
                MessageDialog.openError(getShell(), "Validate", "The JSON is not a valid document.");
            }
        } catch (JsonParseException e) {
            MessageDialog.openError(getShell(), "JSON Parse Error",
                    e.getMessage() + " at line " + e.getErrRow() + ", column " + e.getErrCol());
            editor.setSelection(e.getErrPos(), e.getErrPos());
            editor.setFocus();
        }
    }

    @Override
    protected void okPressed() {
        content = editor.getDocument().get();
        super.okPressed();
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
