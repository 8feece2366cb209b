package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.InputDialog;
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

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import t3.utils.Daemon3TThread;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.FieldValues;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonDocEditorDialog;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.MongoJsonWriter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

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
		SwtUtils.showPopupMenuAutoDispose(menu);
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
	//
	// Each write runs on a thread of its own. A write to one document reads that document again and
	// shows it in place; other writes read the page again. Documents are found by their _id.

	private DBCollection dbCollection() {
		return connection.getClient().getDB(database).getCollection(collection);
	}

	/**
	 * Runs job on the collection on a thread of its own. Then reload (a document shown, or null)
	 * is read again and shown, or else the page is read again; job's answer, unless null, and a
	 * failure are shown in a message.
	 */
	private void write(String what, Document reload, Function<DBCollection, String> job) {
		if (isBusy) {
			MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
			return;
		}
		DBCollection dbCollection = dbCollection();
		DBObject reloadFilter = reload == null ? null : idFilter(reload);
		DBObject projection = reload == null || previousQuery == null ? null : parseOrNull(previousQuery.getProjection());
		showOperationStatus(what + "...");
		Display display = getDisplay();
		new Daemon3TThread(() -> {
			String message = null;
			String error = null;
			DBObject fresh = null;
			try {
				message = job.apply(dbCollection);
				fresh = reloadFilter == null ? null : dbCollection.findOne(reloadFilter, projection);
			} catch (RuntimeException e) {
				Logger.warn(e, "{} on {}.{} failed", what, database, collection);
				error = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			String finalMessage = message;
			String finalError = error;
			DBObject finalFresh = fresh;
			if (!display.isDisposed()) {
				display.asyncExec(() -> {
					if (isDisposed()) {
						return;
					}
					if (finalError != null) {
						operationFailed(what, finalError);
						return;
					}
					operationDone();
					if (finalFresh != null) {
						docsView.replaceDocument(reload, MongoConverter.convertToDocument(finalFresh, reload.getName()));
					} else {
						refresh();
					}
					if (finalMessage != null) {
						MessageDialog.openInformation(getShell(), what, finalMessage);
					}
				});
			}
		}, what).start();
	}

	private static DBObject parseOrNull(String json) {
		try {
			return json == null || json.trim().isEmpty() ? null : new JsonParserMongoDB().parse(json);
		} catch (JsonParseException e) {
			return null;
		}
	}

	private static DBObject idFilter(Document doc) {
		return new BasicDBObject(Document.DEFAULT_ID_FIELD_NAME, FieldValues.toDriverValue(doc.getIdField()));
	}

	private static boolean isIdField(Field field) {
		return field.getParent() instanceof Document
				&& field.getName().equals(((Document) field.getParent()).getIdFieldName());
	}

	private static String path(String... parts) {
		return Arrays.stream(parts).filter(p -> p != null && !p.isEmpty()).collect(Collectors.joining("."));
	}

	/**
	 * The document of the field, or null (with a message) if there is none or it has no _id.
	 */
	private Document documentOf(Field field) {
		Document doc = field == null ? null : field.getDocRoot();
		if (doc != null && doc.getIdField() == null) {
			showErrorMessage("No _id", "The document has no _id field, so it cannot be found to change it.");
			return null;
		}
		return doc;
	}

	/** The selected field if it is a value of a document that may be edited: not a document, not an _id. */
	private Field selectedValue() {
		Field field = docsView.getSelectedField();
		return field == null || field instanceof Document || field.getDocRoot() == null || isIdField(field) ? null
				: field;
	}

	@Override
	protected void fieldValueEdited(Field field, Object value) {
		if (isAllowUpdates()) {
			updateFieldValue(field, field.getType(), value);
		}
	}

	@Override
	public void updateFieldValue(Field field, FieldType newType, Object newValue) {
		Document doc = documentOf(field);
		if (doc != null) {
			DBObject filter = idFilter(doc);
			DBObject update = new BasicDBObject("$set", new BasicDBObject(field.getPathName(), newValue));
			write("Updating " + field.getPathName(), doc, c -> {
				c.update(filter, update);
				return null;
			});
		}
	}

	@Override
	public void updateFieldName(Field field, String newName) {
		Document doc = documentOf(field);
		if (doc != null) {
			String oldPath = field.getPathName();
			String newPath = path(field.getParent().getPathName(), newName);
			DBObject filter = idFilter(doc);
			write("Renaming " + oldPath, doc, c -> {
				c.update(filter, new BasicDBObject("$rename", new BasicDBObject(oldPath, newPath)));
				return null;
			});
		}
	}

	/**
	 * Adds a value to documents. fieldPath's fields from pathOffset on lead from root (a document
	 * or a field in one) to the object that gets the field fieldName, or, with fieldName null, to
	 * the array that gets the value as its last element. The option tells which documents get it:
	 * root's own, each item shown (at the same place below it), or every document the query
	 * matches (at the same place below the document).
	 */
	@Override
	public void addNewValue(Field root, List<Field> fieldPath, int pathOffset, String fieldName, FieldType type,
			Object value, MultiWriteOption multiWriteOption) {
		Document doc = documentOf(root);
		if (doc == null) {
			return;
		}
		String relative = fieldPath.subList(pathOffset, fieldPath.size()).stream().map(Field::getName)
				.collect(Collectors.joining("."));
		Function<Field, DBObject> update = base -> new BasicDBObject(fieldName == null ? "$push" : "$set",
				new BasicDBObject(path(base.getPathName(), relative, fieldName), value));
		String what = fieldName == null ? "Adding an element" : "Adding field " + fieldName;
		if (multiWriteOption == MultiWriteOption.THIS_DOCUMENT) {
			DBObject filter = idFilter(doc);
			DBObject change = update.apply(root);
			write(what, doc, c -> {
				c.update(filter, change);
				return null;
			});
		} else if (multiWriteOption == MultiWriteOption.DOCUMENTS_SHOWN) {
			Map<DBObject, DBObject> changes = new LinkedHashMap<>();
			for (Field item : docsView.getDocsContainer().getItems()) {
				if (item.getDocRoot() != null && item.getDocRoot().getIdField() != null) {
					changes.put(idFilter(item.getDocRoot()), update.apply(item));
				}
			}
			write(what, null, c -> {
				changes.forEach(c::update);
				return null;
			});
		} else {
			DBObject query = previousQuery == null ? null : parseOrNull(previousQuery.getQuery());
			DBObject change = update.apply(root);
			write(what, null, c -> "Updated " + c.update(query == null ? new BasicDBObject() : query, change, false, true)
					.getN() + " document(s).");
		}
	}

	@Override
	public void refreshDocument() {
		Document doc = documentOf(docsView.getSelectedField());
		if (doc != null) {
			write("Reading the document", doc, c -> null);
		}
	}

	@Override
	public void addDocument() {
		DBObject added = editJson("Add Document", "Add", "{\n    \n}", true, 6);
		if (added != null) {
			List<DBObject> docs = new ArrayList<>();
			if (added instanceof List) {
				((List<?>) added).forEach(d -> docs.add((DBObject) d));
			} else {
				docs.add(added);
			}
			write("Adding documents", null, c -> {
				c.insert(docs);
				return null;
			});
		}
	}

	/**
	 * Opens the JSON editor until its text is a document (or, with allowArray, an array of
	 * documents) or it is cancelled; a parse error is shown and the editor opens again at it.
	 */
	private DBObject editJson(String title, String okTitle, String json, boolean allowArray, int cursor) {
		JsonParserMongoDB parser = new JsonParserMongoDB();
		while (true) {
			JsonDocEditorDialog dialog = new JsonDocEditorDialog(getShell(), text -> parser.parse(text) != null, cursor,
					cursor);
			dialog.setTitle(title);
			dialog.setOkTitle(okTitle);
			dialog.setContent(json);
			if (dialog.open() != Window.OK) {
				return null;
			}
			json = dialog.getContent();
			try {
				DBObject parsed = parser.parse(json);
				if (!(parsed instanceof List)
						|| allowArray && ((List<?>) parsed).stream().allMatch(d -> d instanceof DBObject && !(d instanceof List))) {
					return parsed;
				}
				throw new JsonParseException(allowArray ? "An array must hold documents only" : "A document ({...}) was expected",
						0, 1, 1);
			} catch (JsonParseException e) {
				MessageDialog.openError(getShell(), "JSON Parse Error",
						e.getMessage() + " at line " + e.getErrRow() + ", column " + e.getErrCol());
				cursor = e.getErrPos();
			}
		}
	}

	@Override
	public void deleteDocument() {
		List<Field> docs = new ArrayList<>();
		for (Field field : docsView.getSelectedFields()) {
			if (field.getDocRoot() != null && !docs.contains(field.getDocRoot())) {
				docs.add(field.getDocRoot());
			}
		}
		removeItems(docs);
	}

	@Override
	public void addKey() {
		Field target = docsView.getSelectedField();
		if (target instanceof ObjectField && target.getType() == FieldType.OBJECT) {
			addFieldTo((ObjectField) target, null, MultiWriteOption.THIS_DOCUMENT, "Add Field / Value");
		}
	}

	/**
	 * Asks for a field to add to target (and to the other documents the option chosen names).
	 */
	private void addFieldTo(ObjectField target, String name, MultiWriteOption option, String title) {
		if (target.getDocRoot() == null) {
			return;
		}
		Set<String> taken = target.getFields().stream().map(Field::getName).collect(Collectors.toSet());
		FieldValueDialog dialog = new FieldValueDialog(getShell(), title, name, true, taken, FieldType.STRING, "", option);
		if (dialog.open() == Window.OK) {
			Field item = shownItemOf(target);
			addNewValue(item, target.getFieldPath(), item.getFieldPath().size(), dialog.getName(), dialog.getType(),
					dialog.getValue(), dialog.getWriteOption());
		}
	}

	/** The item shown at the top level that holds the field, else the field's document. */
	private Field shownItemOf(Field field) {
		List<Field> items = docsView.getDocsContainer().getItems();
		for (Field f = field; f != null; f = f.getParent()) {
			if (items.contains(f)) {
				return f;
			}
		}
		return field.getDocRoot();
	}

	@Override
	public void renameKey() {
		Field field = selectedValue();
		if (field == null || field.isArrayElement()) {
			return;
		}
		Set<String> taken = field.getParent().getFields().stream().map(Field::getName).collect(Collectors.toSet());
		InputDialog dialog = new InputDialog(getShell(), "Rename Field", "New name of the field '" + field.getPathName() + "':",
				field.getName(), name -> name.isEmpty() || name.startsWith("$") || name.contains(".")
						? "A field name must not be empty, start with '$' or hold a '.'."
						: !name.equals(field.getName()) && taken.contains(name) ? "The field '" + name + "' already exists." : null);
		if (dialog.open() == Window.OK && !dialog.getValue().equals(field.getName())) {
			updateFieldName(field, dialog.getValue());
		}
	}

	@Override
	public void removeField() {
		Field field = selectedValue();
		if (field != null) {
			removeItems(List.of(field));
		}
	}

	@Override
	public void removeMultipleItems() {
		removeItems(docsView.getSelectedFields());
	}

	/**
	 * Removes documents whole (after asking) and fields and array elements from theirs; items
	 * inside another item removed are left to it, _id fields are kept.
	 */
	private void removeItems(List<Field> items) {
		Set<Field> selected = new HashSet<>(items);
		List<Object> ids = new ArrayList<>();
		Map<Document, BasicDBObject> unsets = new LinkedHashMap<>();
		Map<Document, BasicDBObject> sets = new LinkedHashMap<>();
		for (Field item : items) {
			Document doc = documentOf(item);
			boolean inRemoved = false;
			for (Field parent = item.getParent(); parent != null; parent = parent.getParent()) {
				inRemoved |= selected.contains(parent);
			}
			if (doc == null || inRemoved || isIdField(item)) {
				continue;
			}
			if (item == doc) {
				ids.add(FieldValues.toDriverValue(doc.getIdField()));
			} else if (item.isArrayElement()) {
				BasicDBList rest = new BasicDBList();
				item.getParent().getFields().stream().filter(f -> !selected.contains(f))
						.forEach(f -> rest.add(FieldValues.toDriverValue(f)));
				sets.computeIfAbsent(doc, d -> new BasicDBObject()).put(item.getParent().getPathName(), rest);
			} else {
				unsets.computeIfAbsent(doc, d -> new BasicDBObject()).put(item.getPathName(), "");
			}
		}
		if (!ids.isEmpty() && !MessageDialog.openConfirm(getShell(), "Remove Documents",
				"Remove " + ids.size() + " document(s) from " + database + "." + collection + "?")) {
			return;
		}
		Map<DBObject, DBObject> changes = new LinkedHashMap<>();
		Set<Document> changed = new LinkedHashSet<>(unsets.keySet());
		changed.addAll(sets.keySet());
		for (Document doc : changed) {
			BasicDBObject change = new BasicDBObject();
			if (unsets.containsKey(doc)) {
				change.append("$unset", unsets.get(doc));
			}
			if (sets.containsKey(doc)) {
				change.append("$set", sets.get(doc));
			}
			changes.put(idFilter(doc), change);
		}
		if (ids.isEmpty() && changes.isEmpty()) {
			return;
		}
		Document reload = ids.isEmpty() && changed.size() == 1 ? changed.iterator().next() : null;
		write(ids.isEmpty() ? "Removing fields" : "Removing documents", reload, c -> {
			if (!ids.isEmpty()) {
				c.remove(new BasicDBObject(Document.DEFAULT_ID_FIELD_NAME, new BasicDBObject("$in", ids)));
			}
			changes.forEach(c::update);
			return null;
		});
	}

	@Override
	public void pasteDocuments() {
		String text = getClipboardText(getDisplay());
		try {
			insertPasted(FieldValues.parseDocuments(text == null ? "" : text));
		} catch (JsonParseException e) {
			showErrorMessage("Paste Document(s)", "The clipboard holds no documents.\n\n" + e.getMessage() + " at line "
					+ e.getErrRow() + ", column " + e.getErrCol());
		}
	}

	/**
	 * Pastes the documents on the clipboard; or, if it holds fields (name : value, as Copy Field
	 * puts them there) and an object of a document is selected, sets them in that object.
	 */
	public void paste() {
		String text = getClipboardText(getDisplay());
		Field target = docsView.getSelectedField();
		try {
			insertPasted(FieldValues.parseDocuments(text == null ? "" : text));
			return;
		} catch (JsonParseException e) {
			if (!(target instanceof ObjectField) || target.getType() != FieldType.OBJECT || documentOf(target) == null) {
				pasteDocuments();
				return;
			}
		}
		DBObject fields = parseOrNull("{" + text + "}");
		if (fields == null || fields instanceof List) {
			pasteDocuments();
			return;
		}
		BasicDBObject set = new BasicDBObject();
		fields.keySet().forEach(name -> set.put(path(target.getPathName(), name), fields.get(name)));
		DBObject filter = idFilter(target.getDocRoot());
		write("Pasting fields", target.getDocRoot(), c -> {
			c.update(filter, new BasicDBObject("$set", set));
			return null;
		});
	}

	/**
	 * Inserts the documents; one whose _id the collection holds already is inserted with a new one.
	 */
	private void insertPasted(List<DBObject> docs) {
		write("Pasting documents", null, c -> {
			int renewed = 0;
			for (DBObject doc : docs) {
				if (doc.containsField("_id") && c.findOne(new BasicDBObject("_id", doc.get("_id"))) != null) {
					doc.removeField("_id");
					renewed++;
				}
				c.insert(doc);
			}
			return renewed == 0 ? null
					: docs.size() + " document(s) pasted; " + renewed + " of them got a new _id, as theirs was taken.";
		});
	}

	@Override
	public void editValue() {
		Field field = selectedValue();
		if (field != null) {
			FieldValueDialog dialog = new FieldValueDialog(getShell(), "Edit Value / Type", field.getPathName(), false,
					Set.of(), field.getType(), FieldValues.toText(field), null);
			if (dialog.open() == Window.OK) {
				updateFieldValue(field, dialog.getType(), dialog.getValue());
			}
		}
	}

	@Override
	public void editDocumentJson() {
		Document doc = documentOf(docsView.getSelectedField());
		if (doc == null) {
			return;
		}
		DBObject filter = idFilter(doc);
		DBObject stored;
		try {
			stored = dbCollection().findOne(filter);
		} catch (RuntimeException e) {
			showErrorMessage("Edit JSON", e.getMessage());
			return;
		}
		if (stored == null) {
			showErrorMessage("Edit JSON", "The document is no longer in the collection.");
			refresh();
			return;
		}
		DBObject edited = editJson("Edit Document " + doc.getName(), "Save",
				valueConverter.getJsonSerializer().serialize(stored).text, false, 0);
		if (edited != null) {
			write("Saving the document", doc, c -> {
				c.update(filter, edited);
				return null;
			});
		}
	}

	/**
	 * Adds a value in the table view's focused cell, whose document lacks that field.
	 */
	@Override
	public void addNewValue() {
		Field row = docsView.getSelectedObject();
		if (row instanceof ObjectField && row.getType() == FieldType.OBJECT) {
			addFieldTo((ObjectField) row, docsView.getFocusColumnName(), MultiWriteOption.THIS_DOCUMENT, "Add New Value");
		}
	}

	/**
	 * Adds an element to the selected array.
	 */
	public void addElement() {
		Field array = docsView.getSelectedField();
		if (array instanceof ObjectField && array.getType() == FieldType.ARRAY && documentOf(array) != null) {
			FieldValueDialog dialog = new FieldValueDialog(getShell(), "Add Element", null, false, Set.of(),
					FieldType.STRING, "", null);
			if (dialog.open() == Window.OK) {
				Field item = shownItemOf(array);
				addNewValue(item, array.getFieldPath(), item.getFieldPath().size(), null, dialog.getType(),
						dialog.getValue(), MultiWriteOption.THIS_DOCUMENT);
			}
		}
	}

	@Override
	public void addElementInTableView() {
		addElement();
	}

	/**
	 * Adds a field (a column of the table view) to the documents shown, or as chosen.
	 */
	@Override
	public void addTableColumn() {
		Field row = docsView.getSelectedObject();
		List<Field> items = docsView.getDocsContainer() == null ? List.of() : docsView.getDocsContainer().getItems();
		if (!(row instanceof ObjectField) && !items.isEmpty()) {
			row = items.get(0);
		}
		if (row instanceof ObjectField && row.getType() == FieldType.OBJECT) {
			addFieldTo((ObjectField) row, null, MultiWriteOption.DOCUMENTS_SHOWN, "Add Field (Column)");
		}
	}

	@Override
	public void showUpdateDialog(boolean preselectQuery) {
		QueryWriteDialog dialog = new QueryWriteDialog(getShell(), true, dialogQuery(preselectQuery));
		if (dialog.open() == Window.OK) {
			write("Update Documents", null, c -> "Updated " + c.update(dialog.getQuery(), dialog.getUpdate(),
					dialog.isUpsert(), dialog.isMulti()).getN() + " document(s).");
		}
	}

	@Override
	public void showRemoveDialog(boolean preselectQuery) {
		QueryWriteDialog dialog = new QueryWriteDialog(getShell(), false, dialogQuery(preselectQuery));
		if (dialog.open() == Window.OK) {
			write("Remove Documents", null, c -> "Removed " + (dialog.isMulti() ? c.remove(dialog.getQuery()).getN()
					: c.findAndRemove(dialog.getQuery()) == null ? 0 : 1) + " document(s).");
		}
	}

	/**
	 * The query an update or remove dialog starts with: with preselectQuery the _id of the
	 * selected documents, if any are, else the query of the documents shown.
	 */
	private String dialogQuery(boolean preselectQuery) {
		BasicDBList ids = new BasicDBList();
		for (Field field : preselectQuery ? docsView.getSelectedFields() : List.<Field>of()) {
			Document doc = field.getDocRoot();
			if (doc != null && doc.getIdField() != null && !ids.contains(FieldValues.toDriverValue(doc.getIdField()))) {
				ids.add(FieldValues.toDriverValue(doc.getIdField()));
			}
		}
		if (ids.isEmpty()) {
			return previousQuery == null || previousQuery.getQuery().isEmpty() ? "{}" : previousQuery.getQuery();
		}
		return new MongoJsonWriter(MongoJsonWriter.Mode.SHELL, false).write(new BasicDBObject("_id",
				ids.size() == 1 ? ids.get(0) : new BasicDBObject("$in", ids)));
	}
}
