/*
 * Labels viewer rows that hold users or roles: a user shows its name and a fixed user icon, a role
 * shows name@database and its own 16x16 icon, and anything else uses the ColumnLabelProvider
 * defaults.
 */
package t3.dataman.gui.userrolemanager;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageSource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

public class UserColumnLabelProvider extends ColumnLabelProvider 
{
	@Override
	public String getText(Object element) 
	{
		if (element instanceof User) {
			return ((User)element).getName();			
		}
		
		if (element instanceof Role) {
			Role role = (Role) element;
			// A role "reader" in database "admin" is shown as "reader@admin".
			return role.getName() + '@' + role.getDatabase();
		}
		
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element)
	{
		if (element instanceof User) {
			return ImageSource.getImage("/t3/utils/fc/users/16x16/user_green.png");			
		}

		if (element instanceof Role) {
			return ImageSource.getImage(((Role) element).getIcon16x16());
		}
		

		return super.getImage(element);
	}
}
