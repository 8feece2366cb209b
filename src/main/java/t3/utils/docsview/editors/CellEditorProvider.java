package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

/**
 * Creates the editors for field values: cell editors for the table and tree views, and
 * standalone editors placed in forms.
 */
public class CellEditorProvider {

    /**
     * Creates a cell editor for values of the given type.
     */
    public CellEditor createCellEditor(FieldType type, Composite parent) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates a standalone editor for values of the given type.
     */
    public StandaloneEditor createStandaloneEditor(FieldType type, Composite parent) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates a standalone editor for plain text.
     */
    public StandaloneEditor createStandaloneTextEditor(Composite parent) {
        throw new UnsupportedOperationException("gap");
    }
}
