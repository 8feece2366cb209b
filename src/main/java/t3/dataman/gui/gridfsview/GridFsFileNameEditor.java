/*
 * Makes the file name column of a GridFS table editable. A string cell editor shows the
 * GridFsFile's name, and each committed edit goes to GridFsViewTab.renameFile, which performs the
 * rename.
 */
package t3.dataman.gui.gridfsview;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.FieldType;
import t3.utils.gridfs.GridFsFile;

public class GridFsFileNameEditor extends EditingSupport
{
	protected final GridFsViewTab		gridFsView;
	protected final TableViewer 		viewer;
	protected final CellEditorProvider	cellEditorProvider;
	
	
	public GridFsFileNameEditor(GridFsViewTab gridFsView, TableViewer viewer, CellEditorProvider cellEditorProvider)
	{
		super(viewer);
		this.gridFsView = gridFsView;
		this.viewer = viewer;
		this.cellEditorProvider = cellEditorProvider;
	}

		
	@Override
	protected CellEditor getCellEditor(Object element)
	{
		return cellEditorProvider.createCellEditor(FieldType.STRING, viewer.getTable());
	}

	
	@Override
	protected boolean canEdit(Object element)
	{
		// Every row is editable. getValue and setValue screen out elements that are null or are
		// not a GridFsFile.
		return true;
	}

	
	@Override
	protected Object getValue(Object element)
	{
		// A null element or a non-file element shows an empty string rather than failing.
		if (element == null)
			return "";
		
		if (element instanceof GridFsFile)
			return ((GridFsFile) element).getName();
		
		return "";
		
	}

	
	@Override
	protected void setValue(Object element, Object value)
	{
		if (element == null)
			return;
		
		if (element instanceof GridFsFile)
			gridFsView.renameFile((GridFsFile) element, (String) value);
	}

}
