package t3.dataman.gui.userrolemanager.role;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of the privilege tree. The input is a list of privileges; each privilege has its actions
 * as children.
 */
public class PrivilegesTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public Object getParent(Object element) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public boolean hasChildren(Object element) {
		throw new UnsupportedOperationException("gap");
	}
}
