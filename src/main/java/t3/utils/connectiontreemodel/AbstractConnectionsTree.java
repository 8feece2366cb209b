package t3.utils.connectiontreemodel;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

/**
 * The tree of open connections: connection, replica set and member, database, collection and
 * index nodes. The tree is created directly in the given parent. Subclasses fill the popup menu.
 */
public abstract class AbstractConnectionsTree {

	/**
	 * Supplies the nodes of the tree.
	 */
	public static class ConnectionsTreeContents {

		protected boolean showIndexes;

		/**
		 * Whether collections show their indexes as children.
		 */
		public void setShowIndexes(boolean showIndexes) {
			this.showIndexes = showIndexes;
		}
	}

	protected Tree connTree;
	protected TreeViewer connTreeViewer;
	protected ConnectionsTreeContents connTreeContents;
	/** The popup menu of the tree, filled by fillPopupMenu each time it opens. */
	protected Menu connTreeMenu;

	protected AbstractConnectionsTree(Composite parent) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The SWT style the tree is created with.
	 */
	protected int getTreeStyle() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Fills connTreeMenu for the current selection.
	 */
	protected abstract void fillPopupMenu();

	public Tree getConnTree() {
		return connTree;
	}

	public TreeViewer getConnTreeViewer() {
		return connTreeViewer;
	}

	/**
	 * Whether the tree has the keyboard focus.
	 */
	public boolean hasFocus() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Reloads the selected database from the server.
	 */
	protected void refreshDatabase() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Reloads the selected collection from the server.
	 */
	protected void refreshCollection() {
		throw new UnsupportedOperationException("gap");
	}
}
