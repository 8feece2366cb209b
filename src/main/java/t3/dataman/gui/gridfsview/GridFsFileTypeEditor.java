/*
 * Makes the content type column of a GridFS table editable with a string cell editor. Only
 * GridFsFile rows can be edited. A missing type is shown as an empty string so the editor never
 * receives null. Each committed value goes to GridFsViewTab.setFileType, which applies the change.
 */
package t3.dataman.gui.gridfsview;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.FieldType;
import t3.utils.gridfs.GridFsFile;

public class GridFsFileTypeEditor extends EditingSupport
{
	protected final GridFsViewTab		gridFsView;
	protected final TableViewer 		viewer;
	protected final CellEditorProvider	cellEditorProvider;

	
	public GridFsFileTypeEditor(GridFsViewTab gridFsView, TableViewer viewer, CellEditorProvider cellEditorProvider)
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
		// Null elements and elements that are not a GridFsFile cannot be edited, so setValue is
		// only reached for files.
		if (element == null)
			return false;
		
		if (element instanceof GridFsFile)
			return true;
		
		return false;
	}

	
	@Override
	protected Object getValue(Object element)
	{
		if (element == null)
			return "";
		
		if (element instanceof GridFsFile)
		{
			String type = ((GridFsFile) element).getType();
			if (type == null)
				return "";
			else
				return type;
		}
		
		return "";
		
	}

	
	@Override
	protected void setValue(Object element, Object value)
	{
		if (element == null)
			return;
		
		if (element instanceof GridFsFile)
			gridFsView.setFileType((GridFsFile) element, (String) value);
	}

}
