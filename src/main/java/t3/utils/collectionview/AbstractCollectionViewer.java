/*
 * Serves as the base SWT composite for tabs that show database documents in a document view, and
 * leaves reading, writing and refreshing to subclasses through abstract hooks. Its create methods
 * build the info bar, the navigation bar and the status bar on demand; until they run, the status
 * and paging updates return early because their widgets are null. The paging and view controls
 * change currPageStartIndex, currPageSize or the active view and then call the abstract refresh(),
 * while showResult records each new result and re-enables the buttons. The isBusy flag is set by
 * showOperationStatus and cleared by operationDone or operationFailed, and while it is set it
 * blocks paging, the editing menu items and double-click editing. Step Into and Step Out keep the
 * levels above the shown one on a stack, and each new result clears that stack.
 */
package t3.utils.collectionview;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;

import t3.utils.Connected;
import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.Refreshable;
import t3.utils.StringHelpers;
import t3.utils.collectionview.CollectionViewerApp.DocsViewController;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportSource;
import t3.utils.export.ExportWizard;
import t3.utils.export.ExportWizardDialog;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.userrolemanagement.containers.User;

/**
 * Base of the tabs that show documents of a connection in a DocsView: an info bar (user, host,
 * database, collection), an optional navigation bar, the documents and a status bar. Read-only
 * viewers implement the editing hooks below as no-ops.
 * <p>
 * Paging: the navigation bar moves currPageStartIndex by currPageSize and calls refresh(), which
 * reads the page at currPageStartIndex again.
 */
public abstract class AbstractCollectionViewer extends DocsViewContainer implements Connected, Refreshable {

	/**
	 * Presets offered in the page-size combo; because that combo is not read-only, any other
	 * positive number typed into it is accepted as well by pageSizeEntered.
	 */
	private static final String[] PAGE_SIZES = { "10", "20", "50", "100", "200", "500", "1000" };

	protected Connection connection;
	protected String database;
	/**
	 * A null or empty collection makes isAllowUpdates false, which turns off every editing menu
	 * item and double-click editing.
	 */
	protected String collection;

	protected final CollectionViewerApp app;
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
	/**
	 * Zero-based offset of the first shown document within the query result; goToPage clamps it at
	 * 0, and showResult overwrites it with the page start the result reports.
	 */
	protected int currPageStartIndex;
	/** The number of documents a page shows. */
	protected int currPageSize = AppProperties.INSTANCE.getInitNumDocsInDocsView();
	/** The query the shown documents came from, run again by paging and refresh; null if none. */
	protected PreviousQuery previousQuery;
	/** The result shown, null before the first. */
	protected QueryResult shownResult;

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

	private Combo comboView;
	private Combo comboPageSize;
	private Button btnFirstPage;
	private Button btnPreviousPage;
	private Button btnNextPage;
	private Button btnLastPage;
	private ProgressBar progressBar;
	private Button btnCancel;
	/** The levels above the one shown, after Step Into. */
	private final Deque<DocsContainer> stepStack = new ArrayDeque<>();

	/**
	 * No widgets are built here; only createDatabaseInfoBar, createNavigationBar and
	 * createBottomStatusBar build them, and before they run, the null checks in
	 * updatePagingControls, showProgress and setStatusText turn those methods into no-ops.
	 */
	public AbstractCollectionViewer(Composite parent, int style, CollectionViewerApp app, Connection connection) {
		super(parent, style);
		this.app = app;
		this.connection = connection;
		this.valueConverter = app.createDBValueConverter();
		this.docsViewController = app.getDocsViewController();
		this.focusAdapter = createFocusAdapter();
		iconBlank16x16 = ImageSource.getImage("/t3/utils/blank-16x16.png");
		iconCopy16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy.png");
		iconCopyMultiple16x16 = ImageSource.getImage("/t3/utils/fc/16x16/copy.png");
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
		// With no connection, no current user or a user without a name this returns "", and
		// createDatabaseInfoBar then excludes the user icon and label from the layout.
		if (connection == null) {
			return "";
		}
		User user = connection.getCurrentUser();
		return user == null || user.getName() == null ? "" : user.getName();
	}

	/**
	 * Whether the documents shown may be changed: they come from a collection of a connection.
	 */
	public boolean isAllowUpdates() {
		// For example, a set connection with collection "" gives false, so the documents are
		// treated as read-only.
		return connection != null && collection != null && !collection.isEmpty();
	}

	public void setCurrPageSize(int currPageSize) {
		// The new size is not loaded here; it takes effect on the next refresh, and the combo text
		// is only synced when the navigation bar exists and is not disposed.
		this.currPageSize = currPageSize;
		if (comboPageSize != null && !comboPageSize.isDisposed()) {
			comboPageSize.setText(String.valueOf(currPageSize));
		}
	}

	// -- Widgets ---------------------------------------------------------------------------------------------

	/**
	 * Creates databaseInfoBar with the user, host, database and collection labels.
	 */
	protected void createDatabaseInfoBar() {
		databaseInfoBar = new Composite(this, SWT.NONE);
		databaseInfoBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		// Eight columns, one for each icon and label pair of user, host, database and collection,
		// so all of them sit in a single row.
		databaseInfoBar.setLayout(DpiGridLayoutFactory.fillDefaults().spacing(3, 0).extendedMargins(5, 5, 4, 2).numColumns(8).create());

		userImage = new Label(databaseInfoBar, SWT.NONE);
		userImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/user.png"));
		userImage.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		lblUser = new Label(databaseInfoBar, SWT.NONE);
		lblUser.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());
		String userName = getUserName();
		// Excluding the GridData removes both cells from the grid, so an empty user name leaves no
		// gap before the host icon.
		lblUser.setText(userName);
		((GridData) userImage.getLayoutData()).exclude = userName.isEmpty();
		((GridData) lblUser.getLayoutData()).exclude = userName.isEmpty();

		Label hostImage = new Label(databaseInfoBar, SWT.NONE);
		hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
		lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
		lblHostDescription.setText(connection == null ? "" : StringHelpers.nullToEmpty(connection.getShortString()));

		Label dbImage = new Label(databaseInfoBar, SWT.NONE);
		dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
		lblDB = new Label(databaseInfoBar, SWT.NONE);
		lblDB.setText(StringHelpers.nullToEmpty(database));

		collImage = new Label(databaseInfoBar, SWT.NONE);
		collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));
		lblColl = new Label(databaseInfoBar, SWT.NONE);
		lblColl.setText(StringHelpers.nullToEmpty(collection));
		// Unlike the user cells, the collection icon is only hidden, so its cell still takes space
		// while the label beside it is empty.
		collImage.setVisible(collection != null && !collection.isEmpty());
	}

	protected void createNavigationBar(Composite owner) {
		createNavigationBar(owner, true);
	}

	/**
	 * Creates the paging and view-selection bar in owner, with toolBarSpace at its end.
	 */
	protected void createNavigationBar(Composite owner, boolean isVisible) {
		Composite navBar = new Composite(owner, SWT.NONE);
		// Excluding and hiding the bar takes it out of the layout, but its widgets still exist, so
		// updatePagingControls and setComboSelectedView keep working on them.
		navBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).exclude(!isVisible).create());
		navBar.setVisible(isVisible);
		// Ten columns: the view label, the view combo, the spacer, four page buttons, the
		// page-size combo, the documents count and toolBarSpace.
		navBar.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(10).extendedMargins(5, 5, 2, 2).spacing(4, 0).create());

		Label lblView = new Label(navBar, SWT.NONE);
		lblView.setText("View:");
		comboView = new Combo(navBar, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Keep these items in the order of the DocsViewContainer.Views constants, because
		// setComboSelectedView selects by ordinal; the listener maps 0 and 1 and sends any other
		// index to the JSON view.
		comboView.setItems("Tree View", "Table View", "JSON View");
		comboView.select(0);
		comboView.addListener(SWT.Selection, e -> {
			switch (comboView.getSelectionIndex()) {
				case 0:
					activateTreeView();
					break;
				case 1:
					activateTableView();
					break;
				default:
					activateJsonView();
			}
		});
		Label spacer = new Label(navBar, SWT.NONE);
		spacer.setLayoutData(DpiGridDataFactory.fillDefaults().hint(20, SWT.DEFAULT).create());

		btnFirstPage = pageButton(navBar, "|<", "First page", () -> goToPage(0));
		// Goes back one page size but not below 0: start 45 with size 20 gives 25, and start 10
		// gives 0.
		btnPreviousPage = pageButton(navBar, "<", "Previous page",
				() -> goToPage(CollectionQuery.previousPageStart(currPageStartIndex, currPageSize)));
		// Editable, so Selection fires when a preset is picked and DefaultSelection fires when a
		// typed value is confirmed with Enter.
		comboPageSize = new Combo(navBar, SWT.DROP_DOWN);
		comboPageSize.setItems(PAGE_SIZES);
		comboPageSize.setText(String.valueOf(currPageSize));
		comboPageSize.setToolTipText("Documents per page");
		comboPageSize.setLayoutData(DpiGridDataFactory.fillDefaults().hint(60, SWT.DEFAULT).create());
		comboPageSize.addListener(SWT.Selection, e -> pageSizeEntered());
		comboPageSize.addListener(SWT.DefaultSelection, e -> pageSizeEntered());
		// There is no clamp against the total here; the button is only enabled when hasNextPage
		// reports more documents.
		btnNextPage = pageButton(navBar, ">", "Next page", () -> goToPage(currPageStartIndex + currPageSize));
		btnLastPage = pageButton(navBar, ">|", "Last page", () -> {
			// Only with a known total: 95 documents at size 20 give ((95 - 1) / 20) * 20 = 80, so
			// the last page shows documents 80 to 94.
			if (shownResult != null && shownResult.getTotalCount() >= 0) {
				goToPage(CollectionQuery.lastPageStart(shownResult.getTotalCount(), currPageSize));
			}
		});

		// Grabs the spare width, which pushes toolBarSpace to the right end of the bar.
		lblDocsCount = new Label(navBar, SWT.NONE);
		lblDocsCount.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		toolBarSpace = new Composite(navBar, SWT.NONE);
		toolBarSpace.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).create());
		toolBarSpace.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());
		// All paging widgets exist by now; with no shownResult every page button starts disabled.
		updatePagingControls();
	}

	private Button pageButton(Composite parent, String text, String toolTip, Runnable action) {
		Button button = new Button(parent, SWT.PUSH | SWT.FLAT);
		button.setText(text);
		button.setToolTipText(toolTip);
		button.addListener(SWT.Selection, e -> {
			// Clicks are ignored while an operation runs, so a page change cannot start a second
			// refresh.
			if (!isBusy) {
				action.run();
			}
		});
		return button;
	}

	/**
	 * A typed "50" with size 20 stores 50 and reloads from page 0; the same size returns without a
	 * reload; "abc", "0" or "-5" fall through and the combo shows the old size again. While busy
	 * the new size is still stored, but goToPage loads nothing.
	 */
	private void pageSizeEntered() {
		try {
			int size = Integer.parseInt(comboPageSize.getText().trim());
			if (size > 0) {
				if (size != currPageSize) {
					currPageSize = size;
					goToPage(0);
				}
				return;
			}
		} catch (NumberFormatException e) {
			// fall through: the entry is put back
		}
		comboPageSize.setText(String.valueOf(currPageSize));
	}

	/**
	 * Shows the page that starts at pageStartIndex.
	 */
	protected void goToPage(int pageStartIndex) {
		// Prevents a running refresh from having its page start changed underneath it.
		if (isBusy) {
			return;
		}
		// A negative start such as -20 becomes 0.
		currPageStartIndex = Math.max(0, pageStartIndex);
		refresh();
	}

	/**
	 * Enables the paging buttons for the result shown.
	 */
	protected void updatePagingControls() {
		// Checking one button is enough because createNavigationBar creates all paging widgets
		// together.
		if (btnFirstPage == null || btnFirstPage.isDisposed()) {
			return;
		}
		// While busy every button is disabled, whatever the result holds.
		boolean hasResult = shownResult != null && !isBusy;
		int shown = shownResult == null ? 0 : shownResult.getDocsContainer().getItems().size();
		long total = shownResult == null ? -1 : shownResult.getTotalCount();
		// With a known total, start 80, 15 shown and a total of 95 give 95 < 95, so there is no
		// next page; with an unknown total (-1), a full page of 20 at size 20 counts as having a
		// next page.
		boolean hasNext = hasResult && CollectionQuery.hasNextPage(total, currPageStartIndex, shown, currPageSize);
		btnFirstPage.setEnabled(hasResult && currPageStartIndex > 0);
		btnPreviousPage.setEnabled(hasResult && currPageStartIndex > 0);
		btnNextPage.setEnabled(hasNext);
		// Last page needs a known total, since lastPageStart computes from it.
		btnLastPage.setEnabled(hasNext && total >= 0);
		// Resets the combo to the stored size, which drops an entry that was typed but never
		// confirmed.
		comboPageSize.setText(String.valueOf(currPageSize));
	}

	/**
	 * Creates the status label and progress bar at the bottom.
	 */
	protected void createBottomStatusBar() {
		Composite statusBar = new Composite(this, SWT.NONE);
		statusBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		statusBar.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).extendedMargins(5, 5, 2, 2).spacing(8, 0).create());
		lblStatus = new Label(statusBar, SWT.NONE);
		lblStatus.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		progressBar = new ProgressBar(statusBar, SWT.INDETERMINATE);
		// The progress bar and the Cancel button start excluded and hidden; showProgress toggles
		// both flags and lays the bar out again.
		progressBar.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(120, SWT.DEFAULT).exclude(true).create());
		progressBar.setVisible(false);
		btnCancel = new Button(statusBar, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.setLayoutData(DpiGridDataFactory.fillDefaults().exclude(true).create());
		btnCancel.setVisible(false);
		btnCancel.addListener(SWT.Selection, e -> {
			// Cancel acts only on an operation that is running and was started as cancelable.
			if (isBusy && isCancelableOp) {
				cancelOperation();
			}
		});
		createDurationWidget(statusBar);
	}

	private void showProgress(boolean showProgress, boolean showCancel) {
		if (progressBar == null || progressBar.isDisposed()) {
			return;
		}
		((GridData) progressBar.getLayoutData()).exclude = !showProgress;
		progressBar.setVisible(showProgress);
		((GridData) btnCancel.getLayoutData()).exclude = !showCancel;
		btnCancel.setVisible(showCancel);
		// Changes to exclude take effect only after a layout, so without this call the widgets
		// would appear or vanish but the space would stay as before.
		progressBar.getParent().layout(true, true);
	}

	/**
	 * Stops waiting for the running operation: its background task is cancelled.
	 */
	protected void cancelOperation() {
		// Cancels the task by currentTaskId and clears the busy state at once, without waiting for
		// the task; the message comes after operationDone because operationDone empties the status
		// text.
		app.cancelTask(currentTaskId);
		operationDone();
		setStatusText("Operation cancelled");
	}

	// -- Views -------------------------------------------------------------------------------------------

	@Override
	protected void viewActivated(DocsViewContainer.Views view) {
		super.viewActivated(view);
		// Keeps the combo in step when the view is switched by other means than the combo.
		setComboSelectedView(view);
	}

	protected void setComboSelectedView(DocsViewContainer.Views view) {
		if (comboView != null && !comboView.isDisposed()) {
			comboView.select(view.ordinal());
		}
	}

	@Override
	public void showResult(QueryResult result, boolean displayDocsCount) {
		if (isDisposed() || result == null) {
			return;
		}
		DocsContainer docs = result.getDocsContainer();
		// An unnamed container takes the collection name, which newLevel then uses as the base of
		// step names such as "users > address".
		if (docs.getName() == null && collection != null) {
			docs.setName(collection);
		}
		// The saved levels belong to the previous result, so Step Out would otherwise bring back
		// stale documents.
		stepStack.clear();
		shownResult = result;
		// Paging continues from the start the result was actually read at, not from the start that
		// was requested.
		currPageStartIndex = result.getPageStart();
		super.showResult(result, displayDocsCount);
		// Only values the result supplies replace the label texts; the labels are null when no
		// info bar was created.
		if (lblHostDescription != null && result.getServerDescription() != null) {
			lblHostDescription.setText(result.getServerDescription());
		}
		if (lblDB != null && result.getDatabase() != null) {
			lblDB.setText(result.getDatabase());
		}
		if (lblColl != null && result.getCollection() != null) {
			lblColl.setText(result.getCollection());
		}
		if (databaseInfoBar != null) {
			// The label texts may now have other widths, so the bar is laid out again.
			databaseInfoBar.layout(true, true);
		}
		// Runs after shownResult is set, so the buttons reflect the new page and total.
		updatePagingControls();
	}

	@Override
	protected void refreshView() {
		refresh();
	}

	// -- Popup menu ---------------------------------------------------------------------------------------

	/**
	 * Which document actions the current selection allows.
	 */
	@Override
	public DocsView.MenuItemStates determineMenuOptions() {
		DocsView.MenuItemStates states = super.determineMenuOptions();
		if (docsView == null || docsView.isDisposed()) {
			return states;
		}
		// Editing items need a collection to write to and no running operation.
		boolean updates = isAllowUpdates() && !isBusy;
		boolean json = isJsonViewActive();
		boolean table = isTableViewActive();
		List<Field> selection = docsView.getSelectedFields();
		// Most per-field actions need exactly one selected field; with none or several, selected
		// stays null.
		Field selected = selection.size() == 1 ? selection.get(0) : null;

		states.mnCollectionRefresh = !isBusy;
		states.mnAddDocument = updates;
		states.mnPasteDocument = updates;
		states.mnUpdateRemoveDialog = updates;
		// Step Out is available only after at least one Step Into.
		states.mnCollectionStepOut = !stepStack.isEmpty();
		states.mnCollectionAddColumn = updates && table;
		// Per-field items are not offered in the JSON view.
		if (selected != null && !json) {
			boolean inDocument = selected.getDocRoot() != null;
			states.mnCollectionRefreshDoc = inDocument;
			states.mnCollectionEditJSON = inDocument;
			states.mnCollectionStepInto = selected instanceof ObjectField;
			String column = docsView.getFocusColumnName();
			// Offered when the selected object lacks the field of the focused column: with focus
			// on column "age" and an object without "age", a value can be added.
			states.mnCollectionAddNewValue = updates && selected instanceof ObjectField && column != null
					&& ((ObjectField) selected).getField(column) == null;
			if (selected instanceof Document) {
				states.mnCollectionDeleteDoc = true;
				states.mnCollectionAddKey = true;
			} else if (inDocument) {
				// The id field is a direct child of its document whose name equals that document's
				// id field name; it cannot be edited, removed or renamed.
				boolean isId = selected.getParent() instanceof Document
						&& selected.getName().equals(((Document) selected.getParent()).getIdFieldName());
				states.mnCollectionEditValue = !isId;
				// An array element is removed as an element; renaming is offered only for named
				// fields.
				if (selected.isArrayElement()) {
					states.mnCollectionRemoveElement = true;
				} else {
					states.mnCollectionRemoveField = !isId;
					states.mnCollectionRenameKey = !isId;
				}
				states.mnCollectionAddKey = selected.getType() == FieldType.OBJECT;
				states.mnCollectionAddElement = selected.getType() == FieldType.ARRAY;
			}
		} else if (selection.size() > 1) {
			states.mnCollectionRemoveMultiple = true;
			states.mnCollectionStepIntoIndividually = selection.stream().anyMatch(f -> f instanceof ObjectField);
		}
		return states;
	}

	@Override
	protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
		// The states decide which items appear, while updates decides whether the editing items
		// are enabled; the document-level items pass true because their states already require
		// updates.
		boolean updates = isAllowUpdates() && !isBusy;
		if (states.mnCollectionEditValue) {
			addItem(menu, "&Edit Value / Type...", updates, this::editValue);
		}
		if (states.mnCollectionAddNewValue) {
			addItem(menu, "Add N&ew Value...", updates, this::addNewValue);
		}
		if (states.mnCollectionAddKey) {
			addItem(menu, "&Add Field / Value...", updates, this::addKey);
		}
		if (states.mnCollectionAddElement) {
			addItem(menu, "&Add Element...", updates, this::addElementInTableView);
		}
		if (states.mnCollectionAddColumn) {
			addItem(menu, "Add Field (&Column)...", updates, this::addTableColumn);
		}
		if (states.mnCollectionRenameKey) {
			addItem(menu, "Re&name Field...", updates, this::renameKey);
		}
		if (states.mnCollectionRemoveField || states.mnCollectionRemoveElement) {
			addItem(menu, states.mnCollectionRemoveField ? "Re&move Field" : "Re&move Element", updates, this::removeField);
		}
		if (states.mnCollectionEditJSON) {
			addItem(menu, "Edit &JSON...", updates, this::editDocumentJson);
		}
		if (states.mnCollectionDeleteDoc) {
			addItem(menu, "&Delete Document", updates, this::deleteDocument);
		}
		if (states.mnCollectionRemoveMultiple) {
			addItem(menu, "Remove Se&lected Items", updates, this::removeMultipleItems);
		}
		if (states.mnAddDocument) {
			addItem(menu, "Add Docu&ment...", true, this::addDocument);
		}
		if (states.mnPasteDocument) {
			addItem(menu, "&Paste Document(s)", true, this::pasteDocuments);
		}
		if (states.mnUpdateRemoveDialog) {
			addItem(menu, "&Update Dialog...", true, () -> showUpdateDialog(true));
			addItem(menu, "Remo&ve Dialog...", true, () -> showRemoveDialog(true));
		}
		if (states.mnCollectionRefreshDoc) {
			addItem(menu, "Refres&h Document", !isBusy, this::refreshDocument);
		}
		// All three step items are added as a group whenever any one applies, each enabled by its
		// own state, after a separator when the menu already holds items.
		if (states.mnCollectionStepInto || states.mnCollectionStepIntoIndividually || states.mnCollectionStepOut) {
			if (menu.getItemCount() > 0) {
				new org.eclipse.swt.widgets.MenuItem(menu, SWT.SEPARATOR);
			}
			addItem(menu, "&Step Into", states.mnCollectionStepInto, this::stepInto);
			addItem(menu, "Step Into &Individually", states.mnCollectionStepIntoIndividually, this::stepIntoIndividually);
			addItem(menu, "Step &Out", states.mnCollectionStepOut, this::stepOut);
		}
		// The inherited items come after the ones added here.
		super.fillPopupMenu(menu, states);
	}

	// -- Status ------------------------------------------------------------------------------

	/**
	 * Forgets the query the shown documents came from.
	 */
	protected void clearPreviousQuery() {
		// exportDocuments then falls back to an empty query with skip 0 and limit 0.
		previousQuery = null;
	}

	/**
	 * Shows message in the status bar and marks this viewer busy.
	 */
	protected void showOperationStatus(String message) {
		showOperationStatus(message, false, false);
	}

	protected void showOperationStatus(String message, boolean showProgress, boolean isCancelable) {
		// Setting isBusy before updatePagingControls disables the page buttons for the running
		// operation.
		isBusy = true;
		isCancelableOp = isCancelable;
		setStatusText(message);
		showProgress(showProgress, isCancelable);
		updatePagingControls();
	}

	/**
	 * Clears the status and the busy state.
	 */
	protected void operationDone() {
		isBusy = false;
		isCancelableOp = false;
		setStatusText("");
		showProgress(false, false);
		updatePagingControls();
	}

	/**
	 * Clears the busy state and shows errMsg.
	 */
	protected void operationFailed(String title, String errMsg) {
		operationDone();
		// Set after operationDone, because operationDone empties the status text.
		setStatusText(title + " failed");
		showErrorMessage(title, errMsg);
	}

	protected void showErrorMessage(String title, String message) {
		if (!isDisposed()) {
			// A null message is shown as "Unknown error"; a disposed viewer shows no dialog.
			MessageDialog.openError(getShell(), title, message == null ? "Unknown error" : message);
		}
	}

	private void setStatusText(String text) {
		if (lblStatus != null && !lblStatus.isDisposed()) {
			lblStatus.setText(text);
			// Lays the status bar out again so the label width fits the new text.
			lblStatus.getParent().layout(true, true);
		}
	}

	// -- Navigation ----------------------------------------------------------------------------------------

	/**
	 * Shows the selected embedded object or array as the top level: an array by its elements, an
	 * object by itself.
	 */
	public void stepInto() {
		// Anything that is not an ObjectField is ignored; an array shows its elements as top-level
		// items, and an object shows only itself.
		Field selected = docsView.getSelectedField();
		if (selected instanceof ObjectField) {
			DocsContainer level = newLevel(selected);
			if (selected.getType() == FieldType.ARRAY) {
				((ObjectField) selected).getFields().forEach(level::addItem);
			} else {
				level.addItem(selected);
			}
			showLevel(level);
		}
	}

	/**
	 * Like stepInto, with each selected item on its own.
	 */
	public void stepIntoIndividually() {
		// Only ObjectFields are collected, and arrays are added whole, not expanded; the level is
		// named after the first of them, and nothing happens when none is selected.
		List<Field> selection = docsView.getSelectedFields();
		DocsContainer level = null;
		for (Field field : selection) {
			if (field instanceof ObjectField) {
				if (level == null) {
					level = newLevel(field);
				}
				level.addItem(field);
			}
		}
		if (level != null) {
			showLevel(level);
		}
	}

	private DocsContainer newLevel(Field selected) {
		DocsContainer current = docsView.getDocsContainer();
		// A current level named "users" and a selected field with path "address" give "users >
		// address"; a document or a field without a path uses its name instead.
		String base = current == null || current.getName() == null ? "" : current.getName();
		String step = selected instanceof Document || selected.getPathName().isEmpty() ? selected.getName()
				: selected.getPathName();
		return new DocsContainer(base + " > " + step);
	}

	private void showLevel(DocsContainer level) {
		// The shown container is saved before it is replaced, so stepOut can restore the levels in
		// reverse order.
		stepStack.push(docsView.getDocsContainer());
		docsView.showDocuments(level);
	}

	/**
	 * Goes back to the level above.
	 */
	public void stepOut() {
		if (!stepStack.isEmpty()) {
			// On an empty stack this does nothing.
			docsView.showDocuments(stepStack.pop());
		}
	}

	// -- Hooks of the document view ----------------------------------------------------------------------

	@Override
	protected void fieldDoubleClicked(Field field) {
		// Double-clicking edits only when the same conditions hold as for the Edit Value menu
		// item: updates allowed, no running operation and a field inside a document.
		if (isAllowUpdates() && !isBusy && field.getDocRoot() != null) {
			editValue();
		}
	}

	/**
	 * Passes document view selection changes on to the subclass hook selectionChanged.
	 */
	@Override
	protected void viewSelectionChanged() {
		selectionChanged();
	}

	/**
	 * Called by goToPage after currPageStartIndex is set, and by refreshView.
	 */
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

	/**
	 * Exports every document of the query shown (not only the page) through the export wizard, as a
	 * background operation of its own.
	 */
	@Override
	public boolean exportDocuments() {
		// Without a connection or a collection there is nothing to export; cancelling the wizard
		// also returns false.
		if (connection == null || collection == null) {
			return false;
		}
		ExportWizard wizard = new ExportWizard(app.getConnectionManager(), null,
				connection, database, collection, () -> null);
		if (new ExportWizardDialog(getShell(), wizard).open() != Window.OK) {
			return false;
		}
		ExportOptions options = wizard.getOptions();
		// Exports use the query's own skip and limit, not the page shown; with no previous query,
		// the empty texts and limit 0 mean the whole collection.
		PreviousQuery q = previousQuery != null ? previousQuery : new PreviousQuery("", "", "", 0, 0);
		try {
			// FILE and COLLECTION are checked first; every other target goes to the clipboard.
			if (options.getTarget() == ExportContainer.FILE) {
				docsViewController.exportDocumentsToFile(connection, database, collection, null,
						options.getFileOptions().filePath, options.getFileOptions().format,
						options.getFileOptions().formatOptions, q.getQuery(), q.getProjection(), q.getSort(),
						q.getSkip(), q.getLimit());
			} else if (options.getTarget() == ExportContainer.COLLECTION) {
				docsViewController.exportDocumentsToCollection(connection, database, collection, null, q.getQuery(),
						q.getProjection(), q.getSort(), q.getSkip(), q.getLimit(), wizard.getTargetConnection(),
						options.getCollectionOptions().targetDatabase, options.getCollectionOptions().targetCollection,
						false, options.getCollectionOptions().duplicateIdPolicy, app.getConnectionManager(), false);
			} else {
				docsViewController.exportDocumentsToClipboard(connection, database, collection, null,
						options.getClipboardOptions().format, options.getClipboardOptions().formatOptions,
						q.getQuery(), q.getProjection(), q.getSort(), q.getSkip(), q.getLimit(), getShell());
			}
		} catch (t3.utils.json.JsonParseException e) {
			// An invalid JSON part of the query is reported in a dialog, and onExportStarted is
			// not called.
			showErrorMessage("Export", e.getMessage());
			return false;
		}
		// Reached only once the export has been handed to the controller.
		onExportStarted(ExportSource.QUERY_RESULT);
		return true;
	}
}
