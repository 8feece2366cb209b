package t3.dataman.gui.userrolemanager;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;

/**
 * Content of the user tree. The input is a list of users; each user has its roles as children.
 */
public class UserTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List)
			return ((List<?>) inputElement).toArray();
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof User)
			return ((User) parentElement).getRoles().toArray();
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof Role)
			return ((Role) element).getAssignedTo();
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof User && !((User) element).getRoles().isEmpty();
	}
}
