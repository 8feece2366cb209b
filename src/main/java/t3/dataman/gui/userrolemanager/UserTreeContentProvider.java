package t3.dataman.gui.userrolemanager;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of the user tree. The input is a list of users; each user has its roles as children.
 */
public class UserTreeContentProvider implements ITreeContentProvider {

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
