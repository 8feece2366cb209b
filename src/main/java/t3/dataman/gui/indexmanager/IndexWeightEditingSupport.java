/*
 * Edits a Field's value as a whole-number weight through a text cell: the value is shown as text,
 * and typed text is stored only when it parses as an int, after which the row is redrawn.
 */
package t3.dataman.gui.indexmanager;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

import t3.utils.document.Field;

public class IndexWeightEditingSupport extends EditingSupport {

	private final TableViewer viewer;
	private final CellEditor editor;

	public IndexWeightEditingSupport(TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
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
		Object value = ((Field)element).getValue();
		// A field with no value shows an empty cell.
		if (value==null)
			return "";
		return value.toString();
	}

	@Override
	protected void setValue(Object element, Object userInputValue) {
		if (!(element instanceof Field))
			return;
		
		if (!(userInputValue instanceof String))
			return;
		
		int weight;
		try {
			// Input such as "1.5" or "abc" throws here and is dropped, leaving the field as it
			// was; "10" stores the Integer 10.
			weight = Integer.parseInt((String)userInputValue);
		} catch (NumberFormatException ex) {
			// we need a number, do nothing
			return;
		}
		
		((Field)element).setValue(weight);
		viewer.update(element, null);
	}

}
