package t3.dataman.gui.gridfsview;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.utils.DBValueConverter;
import t3.utils.StringHelpers;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;

/**
 * Sorts GridFsFile rows by a single field. Other elements fall back to the base ViewerComparator
 * ordering.
 */
public class GridFsViewerComparator extends ViewerComparator
{
	private DBValueConverter toStringConverter;
	private GridFsField   sortField = null;
	/**
	 * 0 is SWT.NONE, so rows stay unsorted until setSortField is first called.
	 */
	private int direction = 0;
	


	GridFsViewerComparator(DBValueConverter toStringConverter)
	{
		this.toStringConverter = toStringConverter;
	}
	

	/**
	 * Choosing a new field starts at DOWN. Choosing the same field again cycles DOWN, UP, NONE,
	 * then DOWN again.
	 */
	public void setSortField(GridFsField sortField)
	{
		if (this.sortField != sortField)
			direction = SWT.DOWN;
		else
			toggleDirection();
		
		this.sortField = sortField;
	}
	

	@Override
	public int compare(Viewer viewer, Object e1, Object e2)
	{
		if ((e1 instanceof GridFsFile) && (e2 instanceof GridFsFile))
		{
			if (direction == SWT.NONE)
				return 0;
			
			int res;
			
			GridFsFile file1 = (GridFsFile) e1;
			GridFsFile file2 = (GridFsFile) e2;
			
			// Any exception counts the pair as equal. For example, a null MD5 or upload date
			// throws on compareTo and gives 0.
			try
			{
				switch (sortField)
				{
					case ID:
						  String id1 = toStringConverter.convertValueToString(file1.getId());
						  String id2 = toStringConverter.convertValueToString(file2.getId());
							 
						  res = id1.compareTo(id2);
						  break;
						 
					 case NAME:
						  res = StringHelpers.compare(file1.getName(), file2.getName());
						  break;
						 
					 case MD5:
						  res = file1.getMD5().compareTo(file2.getMD5());
						  break;
						 
					 case TYPE:
						  res = StringHelpers.compare(file1.getType(), file2.getType());
						  break;
						 
					 case SIZE:
						  res = Long.compare(file1.getSize(), file2.getSize());
						  break;
						 
					 case UPLOAD_DATE:
						  res = file1.getUploadDate().compareTo(file2.getUploadDate());
						  break;
						 
					 default:
						return 0;
						 
				}
			}
			catch (Exception ex)
			{
				return 0;
			}
			
			// DOWN keeps each field's natural comparison result, and UP reverses it.
			if (direction == SWT.UP)
				res = -res;
			
			return res;
		}
		
		return super.compare(viewer, e1, e2);
	}
	
	
	private void toggleDirection()
	{
		if (direction == SWT.NONE)
			direction = SWT.DOWN;
		else if (direction == SWT.DOWN)
			direction = SWT.UP;
		else
			direction = SWT.NONE;
	}


	public int getDirection()
	{
		return direction;
	}

}
