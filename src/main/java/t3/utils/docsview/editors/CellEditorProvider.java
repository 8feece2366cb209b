package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

/**
 * Creates the editors for field values: cell editors for the table and tree views, and
 * standalone editors placed in forms. The editors edit text; FieldValues turns it into a value.
 */
public class CellEditorProvider {

    /**
     * Creates a cell editor for values of the given type: a text field whose value is the text
     * edited (the viewer checks it against the type); Enter or leaving the editor applies it,
     * Escape cancels. It has no helper buttons: a tree or table takes the clicks on them.
     */
    public CellEditor createCellEditor(FieldType type, Composite parent) {
        return new ValueCellEditor(parent);
    }

    /**
     * Creates a standalone editor for values of the given type.
     */
    public StandaloneEditor createStandaloneEditor(FieldType type, Composite parent) {
        return new StandaloneEditor(parent, SWT.BORDER, type);
    }

    /**
     * Creates a standalone editor for plain text.
     */
    public StandaloneEditor createStandaloneTextEditor(Composite parent) {
        return new StandaloneEditor(parent, SWT.BORDER, null);
    }

    /** A cell editor around a standalone text editor. */
    private static final class ValueCellEditor extends CellEditor {
        private StandaloneEditor editor;

        ValueCellEditor(Composite parent) {
            super(parent);
        }

        @Override
        protected Control createControl(Composite parent) {
            editor = new StandaloneEditor(parent, SWT.NONE, null);
            Text text = editor.getText();
            text.addListener(SWT.DefaultSelection, e -> {
                fireApplyEditorValue();
                deactivate();
            });
            text.addListener(SWT.Traverse, e -> {
                if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
                    e.doit = false;
                }
                if (e.detail == SWT.TRAVERSE_ESCAPE) {
                    fireCancelEditor();
                }
            });
            editor.addListener(SWT.FocusOut, e -> focusLost());
            return editor;
        }

        @Override
        protected Object doGetValue() {
            return editor.getText().getText();
        }

        @Override
        protected void doSetFocus() {
            editor.getText().setFocus();
            editor.getText().selectAll();
        }

        @Override
        protected void doSetValue(Object value) {
            editor.getText().setText(value == null ? "" : value.toString());
        }

        @Override
        protected boolean dependsOnExternalFocusListener() {
            return false;
        }
    }
}
