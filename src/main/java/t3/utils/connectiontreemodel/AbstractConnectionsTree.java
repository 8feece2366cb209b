/*
 * Builds a JFace tree viewer over a list of ConnectionNode roots and supplies the children,
 * labels, icons, background colours and tool tips of the node model. Collections of a database and
 * indexes of a collection are read off the UI thread. The content provider marks the node as
 * loading, which adds a placeholder child, then starts the read and hands the result back to the
 * display thread with asyncExec. There the node is updated and the viewer refreshed.
 * refreshDatabase and refreshCollection clear what was cached for the selected node and refresh
 * it, so the content provider reads again.
 */
package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;

import t3.utils.connman.Connection;
import t3.utils.gui.ImageSource;

/**
 * The tree of open connections: connection, replica set and member, database, collection and
 * index nodes. The tree is created directly in the given parent. Subclasses fill the popup menu.
 */
public abstract class AbstractConnectionsTree {

	/**
	 * Supplies the nodes of the tree. The input is the list of connection nodes. A database reads
	 * its collections in the background the first time it is expanded, showing a placeholder
	 * until they arrive; a collection reads its indexes each time its children are asked for and
	 * updates them when they changed.
	 */
	public static class ConnectionsTreeContents implements ITreeContentProvider {

		/**
		 * Read by getChildren and hasChildren; when false, collections are leaves and no index
		 * read starts. The setter refreshes nothing, so a change shows only when the viewer next
		 * asks for children.
		 */
		protected boolean showIndexes;

		/**
		 * Kept from inputChanged so a finished background read can refresh the node it loaded; the
		 * null checks cover reads that finish without a viewer.
		 */
		private TreeViewer viewer;

		/**
		 * Whether collections show their indexes as children.
		 */
		public void setShowIndexes(boolean showIndexes) {
			this.showIndexes = showIndexes;
		}

		@Override
		public void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object newInput) {
			this.viewer = (TreeViewer) viewer;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is the list given to setInput, and its elements are the root nodes; any
			// other input shows nothing.
			if (inputElement instanceof List)
				return ((List<?>) inputElement).toArray();
			return new Object[0];
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof DatabaseNode) {
				DatabaseNode database = (DatabaseNode) parentElement;
				// Starts at most one read per database: isLoading blocks repeats while it runs and
				// hasLoadedCollections after it ends. Meanwhile the placeholder added by
				// startLoading is returned.
				if (!database.hasLoadedCollections() && !database.isLoading())
					loadCollections(database);
				return sortedCollections(database).toArray();
			}
			if (parentElement instanceof CollectionNode) {
				CollectionNode collection = (CollectionNode) parentElement;
				if (!showIndexes || collection.isPlaceholder())
					return new Object[0];
				// A new read starts every time the children are asked for, unless one is still
				// running, so the shown indexes follow the server.
				if (!collection.isLoadingIndexes())
					loadIndexes(collection);
				return collection.children.toArray();
			}
			if (parentElement instanceof DNode)
				return ((DNode) parentElement).children.toArray();
			return new Object[0];
		}

		/**
		 * Plain collections first, then GridFS buckets, each by name.
		 */
		private static List<CollectionNode> sortedCollections(DatabaseNode database) {
			List<CollectionNode> collections = new ArrayList<>(database.getCollections());
			// false sorts before true, so GridFS buckets come after plain collections, and names
			// compare ignoring case: "apple", "Banana", then the bucket "fs.files".
			collections.sort(Comparator.comparing(CollectionNode::isGridFsBucket)
					.thenComparing(CollectionNode::getName, String.CASE_INSENSITIVE_ORDER));
			return collections;
		}

		private void loadCollections(DatabaseNode database) {
			database.startLoading();
			Connection connection = database.getConnection();
			// Taken on the calling UI thread because the callback may run on another thread and
			// must post its work back to this display.
			Display display = Display.getCurrent();
			// An empty or null errMsg counts as success, after which populateCollections takes the
			// names the connection has just read.
			connection.refreshCollectionNames(database.getName(), errMsg -> {
				// If the display is gone, the result is dropped without touching the node.
				if (display == null || display.isDisposed())
					return null;
				display.asyncExec(() -> {
					if (!Strings.isNullOrEmpty(errMsg)) {
						database.loadFailed(errMsg);
					} else {
						database.populateCollections();
					}
					// The tree may have been disposed while the names were read.
					if (viewer != null && !viewer.getTree().isDisposed())
						viewer.refresh(database, true);
				});
				return null;
			});
		}

		private void loadIndexes(CollectionNode collection) {
			collection.setLoadingIndexes(true);
			Display display = Display.getCurrent();
			Connection connection = collection.getConnection();
			String database = collection.getDatabaseName();
			String name = collection.getName();
			// A daemon thread, so a slow server neither blocks the UI nor keeps the JVM running.
			Thread thread = new Thread(() -> {
				List<String> names = null;
				String error = null;
				try {
					names = IndexNode.readIndexNames(connection, database, name);
				} catch (RuntimeException e) {
					Logger.warn(e, "Failed to read the indexes of {}.{}", database, name);
					// Some exceptions have no message; toString still names the exception type.
					error = Strings.isNullOrEmpty(e.getMessage()) ? e.toString() : e.getMessage();
				}
				// Copied into effectively final locals so the asyncExec lambda can capture them.
				List<String> indexNames = names;
				String errMsg = error;
				if (display == null || display.isDisposed())
					return;
				display.asyncExec(() -> {
					// Both calls report whether the child nodes changed, and only a change
					// triggers a refresh.
					boolean changed = indexNames != null ? collection.updateIndexes(indexNames)
							: collection.indexesFailed(errMsg);
					// Cleared only after the update, so the next getChildren may start another
					// read.
					collection.setLoadingIndexes(false);
					if (changed && viewer != null && !viewer.getTree().isDisposed()) {
						// the refresh asks for the children again, which reads once more and then finds no change
						viewer.refresh(collection, true);
					}
				});
			}, "index-reader");
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public Object getParent(Object element) {
			// Root connection nodes have a null parent.
			if (element instanceof DNode)
				return ((DNode) element).getParent();
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof DatabaseNode)
				return !((DatabaseNode) element).hasLoadedCollections() || !((DatabaseNode) element).children.isEmpty();
			if (element instanceof CollectionNode)
				return showIndexes && !((CollectionNode) element).isPlaceholder();
			// Indexes and replica members are always leaves, checked before the general DNode
			// case.
			if (element instanceof IndexNode || element instanceof ReplicaMemberNode)
				return false;
			if (element instanceof DNode)
				return !((DNode) element).children.isEmpty();
			return false;
		}
	}

	/**
	 * Names, icons and colours of the nodes; statistics read for databases and collections show
	 * as tool tips.
	 */
	private static class ConnectionsLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof ConnectionNode) {
				return ((ConnectionNode) element).getName();
			}
			if (element instanceof CollectionNode) {
				CollectionNode collection = (CollectionNode) element;
				// For example, "fs.files" with an "fs.chunks" sibling shows as "fs (GridFS
				// bucket)".
				if (collection.isGridFsBucket())
					return collection.getBucketName() + " (GridFS bucket)";
				return collection.getName();
			}
			if (element instanceof DNode)
				return ((DNode) element).getName();
			return String.valueOf(element);
		}

		@Override
		public Image getImage(Object element) {
			String icon = null;
			if (element instanceof ConnectionNode || element instanceof ReplicaSetNode
					|| element instanceof ReplicaMemberNode)
				icon = "database_server.png";
			else if (element instanceof DatabaseNode)
				icon = "database.png";
			else if (element instanceof CollectionNode)
				icon = ((CollectionNode) element).isGridFsBucket() ? "gridfs.png" : "collection.png";
			else if (element instanceof IndexNode)
				icon = "index.png";
			// Placeholders such as "Loading..." or a failure text show no icon, and neither do
			// node types not listed above.
			if (icon == null || (element instanceof CollectionNode && ((CollectionNode) element).isPlaceholder()))
				return null;
			return ImageSource.getImage("/t3/utils/fc/connection/16x16/" + icon);
		}

		@Override
		public Color getBackground(Object element) {
			// Walks from the node up to the first node, itself included, that has a colour. A
			// colour set on a connection therefore tints everything below it unless a lower node
			// has its own.
			for (DNode node = element instanceof DNode ? (DNode) element : null; node != null; node = node.getParent()) {
				Color color = node.getColor();
				if (color != null)
					return color;
			}
			return null;
		}

		@Override
		public String getToolTipText(Object element) {
			Connection connection = element instanceof DNode ? ((DNode) element).getConnection() : null;
			if (connection == null)
				return null;
			if (element instanceof DatabaseNode)
				return connection.getStatsSummary(((DatabaseNode) element).getName(), null);
			if (element instanceof CollectionNode && !((CollectionNode) element).isPlaceholder())
				return connection.getStatsSummary(((CollectionNode) element).getDatabaseName(),
						((CollectionNode) element).getName());
			if (element instanceof ConnectionNode)
				return connection.getShortString();
			return null;
		}
	}

	protected Tree connTree;
	protected TreeViewer connTreeViewer;
	protected ConnectionsTreeContents connTreeContents;
	/** The popup menu of the tree, filled by fillPopupMenu each time it opens. */
	protected Menu connTreeMenu;

	protected AbstractConnectionsTree(Composite parent) {
		connTree = new Tree(parent, getTreeStyle());
		connTreeViewer = new TreeViewer(connTree);
		connTreeContents = new ConnectionsTreeContents();
		connTreeViewer.setContentProvider(connTreeContents);
		connTreeViewer.setLabelProvider(new ConnectionsLabelProvider());
		connTreeViewer.setUseHashlookup(true);
		ColumnViewerToolTipSupport.enableFor(connTreeViewer);
		// Starts with an empty list of connection nodes; setting the input also passes the viewer
		// to the content provider through inputChanged.
		connTreeViewer.setInput(new ArrayList<ConnectionNode>());

		connTreeMenu = new Menu(connTree);
		connTree.setMenu(connTreeMenu);
		// Refilled each time the menu opens, so its items match the selection at that moment.
		connTreeMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				fillPopupMenu();
			}
		});
	}

	/**
	 * The SWT style the tree is created with.
	 */
	protected int getTreeStyle() {
		return SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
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
		return !connTree.isDisposed() && connTree.isFocusControl();
	}

	/**
	 * Reloads the selected database from the server.
	 */
	protected void refreshDatabase() {
		TreeItem[] sel = connTree.getSelection();
		if (sel.length == 0 || !(sel[0].getData() instanceof DatabaseNode))
			return;
		DatabaseNode database = (DatabaseNode) sel[0].getData();
		// Only clears the loaded flag. The existing collection nodes stay shown until the new read
		// replaces them, and nodes whose names remain are kept.
		database.resetCollections();
		connTreeViewer.refresh(database, true);
		// Expanding makes the viewer ask for the children now, which starts the read.
		connTreeViewer.setExpandedState(database, true);
	}

	/**
	 * Reloads the selected collection from the server.
	 */
	protected void refreshCollection() {
		TreeItem[] sel = connTree.getSelection();
		if (sel.length == 0 || !(sel[0].getData() instanceof CollectionNode))
			return;
		CollectionNode collection = (CollectionNode) sel[0].getData();
		// A placeholder names no real collection, so there are no statistics to fetch.
		if (collection.isPlaceholder())
			return;
		// Drops the cached statistics and fetches them again, so the tool tip can show current
		// numbers.
		collection.getConnection().clearCollectionStats(collection.getDatabaseName(), collection.getName());
		collection.getConnection().fetchCollectionStats(collection.getDatabaseName(), collection.getName());
		connTreeViewer.refresh(collection, true);
	}
}
