package t3.dataman.gui.userrolemanager.role;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.userrolemanagement.containers.Privilege;

/**
 * Content of the privilege tree. The input is a list of privileges; each privilege has its actions
 * as children.
 */
public class PrivilegesTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List)
			return ((List<?>) inputElement).toArray();
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Privilege)
			return ((Privilege) parentElement).getActionList().toArray();
		return new Object[0];
	}

	/**
	 * An action may belong to several privileges, so its parent is not known here; the viewer
	 * finds it through the tree path.
	 */
	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof Privilege && !((Privilege) element).getActionList().isEmpty();
	}
}
