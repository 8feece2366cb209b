package t3.utils.collectionview;

import java.util.List;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.Connected;
import t3.utils.DBValueConverter;
import t3.utils.Refreshable;
import t3.utils.collectionview.CollectionViewerApp.DocsViewController;
import t3.utils.connman.Connection;
import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * Base of the tabs that show documents of a connection in a DocsView: an info bar (user, host,
 * database, collection), an optional navigation bar, the documents and a status bar. Read-only
 * viewers implement the editing hooks below as no-ops.
 */
public abstract class AbstractCollectionViewer extends DocsViewContainer implements Connected, Refreshable {

	protected Connection connection;
	protected String database;
	protected String collection;

	protected DocsView docsView;
	protected DBValueConverter valueConverter;
	protected DocsViewController docsViewController;
	/** Registered on the document view; reports focus to gotOverallFocus. */
	protected FocusAdapter focusAdapter;

	/** True while a query or command of this viewer runs. */
	protected boolean isBusy;
	/** Whether the running operation can be cancelled from the status bar. */
	protected boolean isCancelableOp;
	/** The id of the task whose result this viewer waits for. */
	protected int currentTaskId;
	protected int currPageStartIndex;

	protected Image iconBlank16x16;
	protected Image iconCopy16x16;
	protected Image iconCopyMultiple16x16;

	protected Composite databaseInfoBar;
	protected Label userImage;
	protected Label lblUser;
	protected Label lblHostDescription;
	protected Label lblDB;
	protected Label collImage;
	protected Label lblColl;
	/** Space in the navigation bar where subclasses add their own tool bars. */
	protected Composite toolBarSpace;
	protected Label lblStatus;

	public AbstractCollectionViewer(Composite parent, int style, CollectionViewerApp app, Connection connection) {
		super(parent, style);
		throw new UnsupportedOperationException("gap");
	}

	// -- Connection, database and collection -------------------------------------------------------------

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	/**
	 * The name of the user the connection is authenticated as, or an empty string.
	 */
	public String getUserName() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Whether the documents shown may be changed.
	 */
	public boolean isAllowUpdates() {
		throw new UnsupportedOperationException("gap");
	}

	// -- Widgets ---------------------------------------------------------------------------------------------

	/**
	 * Creates databaseInfoBar with the user, host, database and collection labels.
	 */
	protected void createDatabaseInfoBar() {
		throw new UnsupportedOperationException("gap");
	}

	protected void createNavigationBar(Composite owner) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Creates the paging and view-selection bar in owner, with toolBarSpace at its end.
	 */
	protected void createNavigationBar(Composite owner, boolean isVisible) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Creates the status label and progress bar at the bottom.
	 */
	protected void createBottomStatusBar() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Opens the popup menu of the document view, filled by fillPopupMenu.
	 */
	protected void addPopupHandler() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Which document actions the current selection allows.
	 */
	public DocsView.MenuItemStates determineMenuOptions() {
		throw new UnsupportedOperationException("gap");
	}

	protected void setComboSelectedView(DocsViewContainer.Views view) {
		throw new UnsupportedOperationException("gap");
	}

	// -- Status ------------------------------------------------------------------------------

	/**
	 * Forgets the query the shown documents came from.
	 */
	protected void clearPreviousQuery() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Shows message in the status bar and marks this viewer busy.
	 */
	protected void showOperationStatus(String message) {
		throw new UnsupportedOperationException("gap");
	}

	protected void showOperationStatus(String message, boolean showProgress, boolean isCancelable) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Clears the status and the busy state.
	 */
	protected void operationDone() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Clears the busy state and shows errMsg.
	 */
	protected void operationFailed(String title, String errMsg) {
		throw new UnsupportedOperationException("gap");
	}

	protected void showErrorMessage(String title, String message) {
		throw new UnsupportedOperationException("gap");
	}

	// -- Copy and navigation -----------------------------------------------------------------------------

	public void copySelectionToClipboard(CopyFormat format) {
		throw new UnsupportedOperationException("gap");
	}

	public void copyDocumentsToClipboard() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Shows the selected embedded object or array as the top level.
	 */
	public void stepInto() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Like stepInto, with each selected item on its own.
	 */
	public void stepIntoIndividually() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Goes back to the level above.
	 */
	public void stepOut() {
		throw new UnsupportedOperationException("gap");
	}

	// -- Hooks of the document view ----------------------------------------------------------------------

	public abstract void refresh();

	public abstract void showUpdateDialog(boolean preselectQuery);

	public abstract void showRemoveDialog(boolean preselectQuery);

	public abstract void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName,
			FieldType type, Object value, MultiWriteOption multiWriteOption);

	public abstract void updateFieldName(Field field, String newName);

	public abstract void updateFieldValue(Field field, FieldType newType, Object newValue);

	public abstract void refreshDocument();

	public abstract void toggleQueryBuilder();

	public abstract void addDocument();

	public abstract void deleteDocument();

	public abstract void addKey();

	public abstract void renameKey();

	public abstract void removeField();

	public abstract void removeMultipleItems();

	public abstract void pasteDocuments();

	public abstract void editValue();

	public abstract void editDocumentJson();

	public abstract void addNewValue();

	public abstract void addElementInTableView();

	public abstract void addTableColumn();

	public abstract void selectionChanged();
}
