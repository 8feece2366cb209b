/*
 * Lets a table cell edit the name of a Field row with a plain text editor: the current name is
 * shown, the typed text replaces it, and the row is redrawn. Rows that are not Field objects can't
 * be edited and are never changed.
 */
package t3.dataman.gui.indexmanager;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

import t3.utils.document.Field;

public class IndexFieldEditingSupport extends EditingSupport {

	private final TableViewer viewer;
	private final CellEditor editor;

	public IndexFieldEditingSupport(TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
		// One text editor, built on the viewer's table, is reused for every row.
		this.editor = new TextCellEditor(viewer.getTable());
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		if (!(element instanceof Field))
			return false;
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		if (!(element instanceof Field))
			return "";
		return ((Field)element).getName();
	}

	@Override
	protected void setValue(Object element, Object userInputValue) {
		if (!(element instanceof Field))
			return;
		
		((Field)element).setName(String.valueOf(userInputValue));
		viewer.update(element, null);
	}

}
