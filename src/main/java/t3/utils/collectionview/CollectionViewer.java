package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import com.mongodb.DBCollection;

import t3.utils.Daemon3TThread;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * A viewer that queries one collection: query, projection, sort, skip and limit, paging, query
 * history, and editing of the documents shown. Queries run on a thread of their own through the
 * connection's client; only the answer of the latest one is shown.
 */
public class CollectionViewer extends AbstractCollectionViewer {

	/** Most queries kept in the history of a collection. */
	private static final int MAX_HISTORY = 100;
	/** Queries run in this session, by connection and collection, the latest last. */
	private static final Map<String, List<PreviousQuery>> HISTORIES = new HashMap<>();
	private static int lastTaskId;

	/** Whether the current query has a projection, so not all fields are shown. */
	protected boolean hasProjection;
	/** Where a plain id value is looked up when the user follows it as a reference. */
	protected String referenceDatabase;
	protected String referenceCollection;

	private Text txtQuery;
	private Text txtProjection;
	private Text txtSort;
	private Text txtSkip;
	private Text txtLimit;
	private Composite optionsRow;
	private Button btnOptions;
	private Button btnHistoryBack;
	private Button btnHistoryForward;
	/** Position in the history of the query shown, -1 if it is not from the history. */
	private int historyIndex = -1;

	public CollectionViewer(Composite parent, int style, CollectionViewerApp app, Connection connection) {
		super(parent, style, app, connection);
	}

	// -- Widgets ---------------------------------------------------------------------------------------------

	/**
	 * Creates the back and forward buttons of the query history in parent.
	 */
	protected void createHistoryToolbar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).create());
		bar.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).spacing(2, 0).create());
		if (parent.getLayout() instanceof GridLayout) {
			((GridLayout) parent.getLayout()).numColumns++;
		}
		btnHistoryBack = new Button(bar, SWT.PUSH | SWT.FLAT);
		btnHistoryBack.setText("<<");
		btnHistoryBack.setToolTipText("Previous query in the history");
		btnHistoryBack.addListener(SWT.Selection, e -> moveInHistory(-1));
		btnHistoryForward = new Button(bar, SWT.PUSH | SWT.FLAT);
		btnHistoryForward.setText(">>");
		btnHistoryForward.setToolTipText("Next query in the history");
		btnHistoryForward.addListener(SWT.Selection, e -> moveInHistory(1));
		updateHistoryButtons();
	}

	/**
	 * Creates the query, projection, sort, skip and limit boxes in parent.
	 */
	protected void createSearchBox(Composite parent, boolean showRunButton, boolean showHistory) {
		Composite searchBox = new Composite(parent, SWT.NONE);
		searchBox.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		searchBox.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).extendedMargins(5, 5, 2, 2).spacing(0, 3).create());

		Composite queryRow = new Composite(searchBox, SWT.NONE);
		queryRow.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		Label lblQuery = new Label(queryRow, SWT.NONE);
		lblQuery.setText("Query:");
		txtQuery = searchText(queryRow, "{}", "The filter, e.g. {name: \"x\", qty: {$gt: 5}}");
		txtQuery.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		if (showRunButton) {
			Button btnRun = new Button(queryRow, SWT.PUSH);
			btnRun.setText("Run");
			btnRun.setToolTipText("Run the query");
			btnRun.addListener(SWT.Selection, e -> startQuery(currPageSize, 0));
			Button btnExplain = new Button(queryRow, SWT.PUSH);
			btnExplain.setText("Explain");
			btnExplain.setToolTipText("Show how the server runs the query");
			btnExplain.addListener(SWT.Selection, e -> explain());
		}
		if (showHistory) {
			Button btnHistory = new Button(queryRow, SWT.PUSH);
			btnHistory.setText("History");
			btnHistory.setToolTipText("Recent queries of this collection");
			btnHistory.addListener(SWT.Selection, e -> showHistoryMenu(btnHistory));
		}
		btnOptions = new Button(queryRow, SWT.TOGGLE);
		btnOptions.setText("Projection / Sort");
		btnOptions.setToolTipText("Show the projection, sort, skip and limit");
		btnOptions.addListener(SWT.Selection, e -> {
			showProjectionSortSkipLimit(btnOptions.getSelection());
			AppProperties.INSTANCE.setShowProjectionSort(btnOptions.getSelection());
			AppProperties.INSTANCE.save();
		});
		queryRow.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(queryRow.getChildren().length).spacing(5, 0).create());

		optionsRow = new Composite(searchBox, SWT.NONE);
		optionsRow.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
		optionsRow.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(8).spacing(5, 0).create());
		new Label(optionsRow, SWT.NONE).setText("Projection:");
		txtProjection = searchText(optionsRow, "", "The fields returned, e.g. {name: 1, _id: 0}");
		txtProjection.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		new Label(optionsRow, SWT.NONE).setText("Sort:");
		txtSort = searchText(optionsRow, "", "The order, e.g. {name: 1, date: -1}");
		txtSort.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		new Label(optionsRow, SWT.NONE).setText("Skip:");
		txtSkip = searchText(optionsRow, "", "Documents skipped, empty for none");
		txtSkip.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(50, SWT.DEFAULT).create());
		new Label(optionsRow, SWT.NONE).setText("Limit:");
		txtLimit = searchText(optionsRow, "", "Most documents returned, empty for no limit");
		txtLimit.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(50, SWT.DEFAULT).create());
		showProjectionSortSkipLimit(false);
	}

	private Text searchText(Composite parent, String text, String toolTip) {
		Text field = new Text(parent, SWT.BORDER | SWT.SINGLE);
		field.setText(text);
		field.setToolTipText(toolTip);
		field.setFont(org.eclipse.jface.resource.JFaceResources.getTextFont());
		field.addListener(SWT.DefaultSelection, e -> startQuery(currPageSize, 0));
		return field;
	}

	/**
	 * Shows or hides the projection, sort, skip and limit boxes.
	 */
	protected void showProjectionSortSkipLimit(boolean show) {
		if (optionsRow == null || optionsRow.isDisposed()) {
			return;
		}
		((GridData) optionsRow.getLayoutData()).exclude = !show;
		optionsRow.setVisible(show);
		btnOptions.setSelection(show);
		layout(true, true);
	}

	private boolean isProjectionSortSkipLimitShown() {
		return optionsRow != null && !optionsRow.isDisposed() && optionsRow.getVisible();
	}

	/**
	 * Selects view in the view selector.
	 */
	protected void setViewSelection(DocsViewContainer.Views view) {
		setComboSelectedView(view);
	}

	// -- History -------------------------------------------------------------------------------------------

	private List<PreviousQuery> history() {
		String key = (connection == null || connection.getConnectionInfo() == null ? ""
				: String.valueOf(connection.getConnectionInfo().getId())) + "/" + database + "." + collection;
		return HISTORIES.computeIfAbsent(key, k -> new ArrayList<>());
	}

	private void addToHistory(PreviousQuery query) {
		List<PreviousQuery> history = history();
		history.remove(query);
		history.add(query);
		while (history.size() > MAX_HISTORY) {
			history.remove(0);
		}
		historyIndex = history.size() - 1;
		updateHistoryButtons();
	}

	private void moveInHistory(int step) {
		List<PreviousQuery> history = history();
		int index = (historyIndex < 0 ? history.size() : historyIndex) + step;
		if (index >= 0 && index < history.size()) {
			applyQuery(history.get(index));
			historyIndex = index;
			updateHistoryButtons();
		}
	}

	private void updateHistoryButtons() {
		if (btnHistoryBack == null || btnHistoryBack.isDisposed()) {
			return;
		}
		int size = history().size();
		int index = historyIndex < 0 ? size : historyIndex;
		btnHistoryBack.setEnabled(index > 0);
		btnHistoryForward.setEnabled(index < size - 1);
	}

	private void showHistoryMenu(Button button) {
		List<PreviousQuery> history = history();
		Menu menu = new Menu(button);
		if (history.isEmpty()) {
			MenuItem none = new MenuItem(menu, SWT.PUSH);
			none.setText("No queries yet");
			none.setEnabled(false);
		}
		for (int i = history.size() - 1; i >= 0 && i >= history.size() - 15; i--) {
			PreviousQuery query = history.get(i);
			int index = i;
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(abbreviate(query.describe()));
			item.addListener(SWT.Selection, e -> {
				historyIndex = index;
				applyQuery(query);
				updateHistoryButtons();
			});
		}
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem search = new MenuItem(menu, SWT.PUSH);
		search.setText("Search Query History...");
		search.addListener(SWT.Selection, e -> showHistorySearchWindow());
		Rectangle bounds = button.getBounds();
		Point at = button.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
		menu.setLocation(at);
		menu.setVisible(true);
	}

	private static String abbreviate(String text) {
		return text.length() > 100 ? text.substring(0, 97) + "..." : text;
	}

	public void showHistorySearchWindow() {
		List<PreviousQuery> history = new ArrayList<>(history());
		QueryHistoryDialog dialog = new QueryHistoryDialog(getShell(), history);
		if (dialog.open() == Window.OK && dialog.getSelectedQuery() != null) {
			PreviousQuery query = dialog.getSelectedQuery();
			historyIndex = history().indexOf(query);
			applyQuery(query);
			updateHistoryButtons();
		}
	}

	// -- Query -----------------------------------------------------------------------------------------------

	/**
	 * Runs the query in the search box, returning nDocsToLoad documents from pageStartIndex; it
	 * joins the query history.
	 */
	public void startQuery(int nDocsToLoad, int pageStartIndex) {
		PreviousQuery query = searchBoxQuery();
		if (query != null) {
			runQuery(query, nDocsToLoad, pageStartIndex, true);
		}
	}

	/**
	 * Puts an earlier query back in the search box and runs it.
	 */
	protected void applyQuery(PreviousQuery query) {
		txtQuery.setText(query.getQuery());
		txtProjection.setText(query.getProjection());
		txtSort.setText(query.getSort());
		txtSkip.setText(query.getSkip() > 0 ? String.valueOf(query.getSkip()) : "");
		txtLimit.setText(query.getLimit() > 0 ? String.valueOf(query.getLimit()) : "");
		if (!query.getProjection().isEmpty() || !query.getSort().isEmpty() || query.getSkip() > 0 || query.getLimit() > 0) {
			showProjectionSortSkipLimit(true);
		}
		runQuery(query, currPageSize, 0, false);
	}

	/**
	 * The query of the search box, or null (after a message) if skip or limit is not a number.
	 */
	private PreviousQuery searchBoxQuery() {
		Integer skip = parseCount(txtSkip, "Skip");
		Integer limit = skip == null ? null : parseCount(txtLimit, "Limit");
		if (limit == null) {
			return null;
		}
		boolean options = isProjectionSortSkipLimitShown();
		return new PreviousQuery(txtQuery.getText().trim(), options ? txtProjection.getText().trim() : "",
				options ? txtSort.getText().trim() : "", options ? skip : 0, options ? limit : 0);
	}

	private Integer parseCount(Text text, String name) {
		String value = text.getText().trim();
		if (value.isEmpty() || !isProjectionSortSkipLimitShown()) {
			return 0;
		}
		try {
			int count = Integer.parseInt(value);
			if (count >= 0) {
				return count;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		showErrorMessage("Invalid " + name, name + " must be a whole number of 0 or more, or empty.");
		text.setFocus();
		return null;
	}

	/**
	 * Parses the query, or tells what is wrong with it and gives null.
	 */
	private CollectionQuery parse(PreviousQuery query) {
		try {
			return CollectionQuery.parse(query.getQuery(), query.getProjection(), query.getSort(), query.getSkip(),
					query.getLimit());
		} catch (JsonParseException e) {
			Text field = e.getMessage().startsWith("Projection") ? txtProjection
					: e.getMessage().startsWith("Sort") ? txtSort : txtQuery;
			showErrorMessage("Invalid Query", "The query is not valid JSON.\n\n" + e.getMessage() + " at line "
					+ e.getErrRow() + ", column " + e.getErrCol());
			if (!field.isDisposed()) {
				field.setFocus();
				field.setSelection(e.getErrPos());
			}
			return null;
		}
	}

	private void runQuery(PreviousQuery query, int nDocsToLoad, int pageStartIndex, boolean record) {
		int pageSize = nDocsToLoad > 0 ? nDocsToLoad : currPageSize;
		runInBackground(query, record, pageSize, true, "Querying " + collection, q -> {
			DBCollection dbCollection = connection.getClient().getDB(database).getCollection(collection);
			return q.fetch(dbCollection, pageStartIndex, pageSize);
		}, this::showQueryResult);
	}

	private void showQueryResult(QueryResult result) {
		showResult(result, true);
	}

	/**
	 * Asks the server how it runs the query of the search box, and shows its answer in a tab.
	 */
	protected void explain() {
		PreviousQuery query = searchBoxQuery();
		if (query == null) {
			return;
		}
		runInBackground(query, false, 0, false, "Explaining the query", q -> {
			DBCollection dbCollection = connection.getClient().getDB(database).getCollection(collection);
			return q.explain(dbCollection);
		}, result -> docsViewController.showExplainResult(result));
	}

	/**
	 * Parses query and, if it is valid, runs job on a thread of its own; onResult gets its result on
	 * the UI thread unless a later operation started meanwhile. A find (isFind) becomes the query of
	 * the documents shown.
	 */
	private void runInBackground(PreviousQuery query, boolean record, int nDocsToLoad, boolean isFind, String status,
			Function<CollectionQuery, QueryResult> job, Consumer<QueryResult> onResult) {
		if (isBusy) {
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
			return;
		}
		CollectionQuery parsed = parse(query);
		if (parsed == null) {
			return;
		}
		if (nDocsToLoad > 0) {
			setCurrPageSize(nDocsToLoad);
		}
		if (record) {
			addToHistory(query);
		}
		if (isFind) {
			previousQuery = query;
			hasProjection = parsed.hasProjection();
		}
		int taskId = ++lastTaskId;
		currentTaskId = taskId;
		showOperationStatus(status + "...", true, true);

		Display display = getDisplay();
		Connection conn = connection;
		String serverDescription = conn == null ? "" : conn.getShortString();
		new Daemon3TThread(() -> {
			QueryResult result = null;
			String error = null;
			try {
				result = job.apply(parsed);
				result.setConnection(conn);
				result.setServerDescription(serverDescription);
				result.setTaskId(taskId);
			} catch (RuntimeException e) {
				Logger.warn(e, "Query on {}.{} failed", database, collection);
				error = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			QueryResult finalResult = result;
			String finalError = error;
			if (!display.isDisposed()) {
				display.asyncExec(() -> {
					if (isDisposed() || currentTaskId != taskId) {
						return;
					}
					if (finalError != null) {
						operationFailed("Query", finalError);
					} else {
						operationDone();
						onResult.accept(finalResult);
					}
				});
			}
		}, "Collection query").start();
	}

	@Override
	protected void cancelOperation() {
		currentTaskId = -1;
		operationDone();
	}

	/**
	 * Sets the query text of the search box.
	 */
	public void setQueryBase(String query) {
		txtQuery.setText(query == null ? "" : query);
	}

	/**
	 * Sets the projection text of the search box.
	 */
	public void setQueryFields(String fields) {
		txtProjection.setText(fields == null ? "" : fields);
		if (!txtProjection.getText().isEmpty()) {
			showProjectionSortSkipLimit(true);
		}
	}

	/**
	 * Sets the sort text of the search box.
	 */
	public void setQuerySort(String sort) {
		txtSort.setText(sort == null ? "" : sort);
		if (!txtSort.getText().isEmpty() && !txtSort.getText().equals("{}")) {
			showProjectionSortSkipLimit(true);
		}
	}

	/**
	 * Reads the page shown again, of the query the documents came from.
	 */
	@Override
	public void refresh() {
		PreviousQuery query = previousQuery != null ? previousQuery : searchBoxQuery();
		if (query != null) {
			runQuery(query, currPageSize, currPageStartIndex, false);
		}
	}

	// -- Views -----------------------------------------------------------------------------------------------

	/**
	 * This viewer has no query builder of its own: the projection, sort, skip and limit boxes are
	 * shown or hidden instead.
	 */
	@Override
	public void toggleQueryBuilder() {
		showProjectionSortSkipLimit(!isProjectionSortSkipLimitShown());
	}

	@Override
	public void selectionChanged() {
		if (isBusy || lblStatus == null || lblStatus.isDisposed()) {
			return;
		}
		Field field = docsView.getSelectedField();
		String text = "";
		if (field != null && !field.getPathName().isEmpty()) {
			text = field.getPathName() + " (" + field.getType().getDisplayName() + ")";
		} else if (field != null) {
			text = field.getName();
		}
		lblStatus.setText(text == null ? "" : text);
	}

	// -- Editing ---------------------------------------------------------------------------------------------

	@Override
	public void showUpdateDialog(boolean preselectQuery) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void showRemoveDialog(boolean preselectQuery) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type,
			Object value, MultiWriteOption multiWriteOption) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void updateFieldName(Field field, String newName) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void refreshDocument() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void addDocument() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void deleteDocument() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void addKey() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void renameKey() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void removeField() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void removeMultipleItems() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void pasteDocuments() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Pastes the documents or fields on the clipboard.
	 */
	public void paste() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void editValue() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void editDocumentJson() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void addNewValue() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Adds an element to the selected array.
	 */
	public void addElement() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void addElementInTableView() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void addTableColumn() {
		throw new UnsupportedOperationException("gap");
	}
}
