/*
 * Sorts the GridFS file table by one column in one direction. setSortField chooses the column and
 * cycles the direction, and compare applies both to each pair of GridFsFile rows. Any pair that is
 * not two files falls back to ViewerComparator's default comparison.
 */
package t3.dataman.gui.gridfsview;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.utils.DBValueConverter;
import t3.utils.StringHelpers;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;

public class GridFsViewerComparator extends ViewerComparator
{
	private DBValueConverter toStringConverter;
	private GridFsField   sortField = null;
	/**
	 * Starts at 0, which is SWT.NONE, so rows compare as equal until a sort field is set.
	 */
	private int direction = 0;
	


	GridFsViewerComparator(DBValueConverter toStringConverter)
	{
		this.toStringConverter = toStringConverter;
	}
	

	/**
	 * Selecting a different field starts at SWT.DOWN, and selecting the same field again steps
	 * DOWN, then UP, then NONE, then DOWN. For example, NAME three times gives DOWN, UP and NONE,
	 * and switching to SIZE then gives DOWN.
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
			// With no direction every pair counts as equal, so no ordering is imposed.
			if (direction == SWT.NONE)
				return 0;
			
			int res;
			
			GridFsFile file1 = (GridFsFile) e1;
			GridFsFile file2 = (GridFsFile) e2;
			
			// Any exception counts the pair as equal. A missing ID, MD5 or upload date sorts
			// before a present one.
			try
			{
				switch (sortField)
				{
					case ID:
						  // IDs are compared through their string form, so the ordering is textual
						  // even when the underlying ID values are not strings.
						  String id1 = toStringConverter.convertValueToString(file1.getId());
						  String id2 = toStringConverter.convertValueToString(file2.getId());
							 
						  res = compareNullsFirst(id1, id2);
						  break;
						 
					 case NAME:
						  res = StringHelpers.compare(file1.getName(), file2.getName());
						  break;
						 
					 case MD5:
						  res = compareNullsFirst(file1.getMD5(), file2.getMD5());
						  break;
						 
					 case TYPE:
						  res = StringHelpers.compare(file1.getType(), file2.getType());
						  break;
						 
					 case SIZE:
						  // Sizes are compared as numbers; for example 10 against 20 gives -1,
						  // which places the smaller file first.
						  res = Long.compare(file1.getSize(), file2.getSize());
						  break;
						 
					 case UPLOAD_DATE:
						  res = compareNullsFirst(file1.getUploadDate(), file2.getUploadDate());
						  break;
						 
					 default:
						return 0;
						 
				}
			}
			catch (Exception ex)
			{
				return 0;
			}
			
			// UP negates the ascending result, so the 10 and 20 pair becomes 1 and the larger file
			// comes first.
			if (direction == SWT.UP)
				res = -res;
			
			return res;
		}
		
		return super.compare(viewer, e1, e2);
	}
	
	
	private static <T extends Comparable<? super T>> int compareNullsFirst(T a, T b)
	{
		// A null sorts before any value; for example, null compared with a present MD5 gives a
		// negative result.
		return Comparator.nullsFirst(Comparator.<T>naturalOrder()).compare(a, b);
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


	/**
	 * Returns SWT.NONE, SWT.DOWN or SWT.UP.
	 */
	public int getDirection()
	{
		return direction;
	}

}
