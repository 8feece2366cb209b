/*
 * Offers a read-only drop-down of index types for a Field row and translates between the field's
 * stored value and the drop-down's selected position. The chosen type name goes to a callback
 * supplied by the caller, which decides how to store it.
 */
package t3.dataman.gui.indexmanager;

import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

import t3.utils.document.Field;

public class IndexTypeEditingSupport extends EditingSupport {

	/**
	 * Order matters: positions 0 and 1 stand for the numeric values 1 and -1, and the rest are
	 * matched by name.
	 */
	private static final String[] INDEX_TYPES = {"ascending", "descending", "hashed", "text", "2dsphere", "2d", "geoHaystack"};

	private final TableViewer viewer;
	private final BiConsumer<Field, String> updateCallback;
	private final CellEditor editor;

	public IndexTypeEditingSupport(TableViewer viewer, BiConsumer<Field, String> updateCallback) {
		super(viewer);
		this.viewer = viewer;
		this.updateCallback = updateCallback;
		this.editor = new ComboBoxCellEditor(viewer.getTable(), INDEX_TYPES, SWT.DROP_DOWN | SWT.READ_ONLY);
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		if (element == null || !(element instanceof Field)) {
			return 0;
		}

		Object indexType = ((Field) element).getValue();

		// Compared as Integer objects, so only an Integer 1 or -1 maps to the first two entries; a
		// value such as "2dsphere" falls through to the loop and yields position 4.
		if (indexType.equals(new Integer(1))) {
			return 0;
		} else if (indexType.equals(new Integer(-1))) {
			return 1;
		}

		for (int i = 2; i < INDEX_TYPES.length; i++) {
			if (indexType.equals(INDEX_TYPES[i])) {
				return i;
			}
		}

		// Any unmatched value shows as "ascending".
		return 0;
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element == null || !(element instanceof Field)) {
			return;
		}
		Integer selIndex = (Integer) value;
		// The callback receives the type name, e.g. "descending" for position 1, not the numeric
		// value.
		this.updateCallback.accept((Field) element, INDEX_TYPES[selIndex]);
		viewer.update(element, null);

	}

}
