package t3.utils.collectionview;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.MultiWriteOption;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * A viewer that queries one collection: query, projection, sort, skip and limit, paging, query
 * history, and editing of the documents shown.
 */
public class CollectionViewer extends AbstractCollectionViewer {

	/** The number of documents a page shows. */
	protected int currPageSize;
	/** Whether the current query has a projection, so not all fields are shown. */
	protected boolean hasProjection;
	/** Where a plain id value is looked up when the user follows it as a reference. */
	protected String referenceDatabase;
	protected String referenceCollection;

	public CollectionViewer(Composite parent, int style, CollectionViewerApp app, Connection connection) {
		super(parent, style, app, connection);
	}

	// -- Widgets ---------------------------------------------------------------------------------------------

	/**
	 * Creates the back and forward buttons of the query history in parent.
	 */
	protected void createHistoryToolbar(Composite parent) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Creates the query, projection, sort, skip and limit boxes in parent.
	 */
	protected void createSearchBox(Composite parent, boolean showRunButton, boolean showHistory) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Shows or hides the projection, sort, skip and limit boxes.
	 */
	protected void showProjectionSortSkipLimit(boolean show) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Selects view in the view selector.
	 */
	protected void setViewSelection(DocsViewContainer.Views view) {
		throw new UnsupportedOperationException("gap");
	}

	public void showHistorySearchWindow() {
		throw new UnsupportedOperationException("gap");
	}

	// -- Query -----------------------------------------------------------------------------------------------

	/**
	 * Runs the query in the search box, returning nDocsToLoad documents from pageStartIndex.
	 */
	public void startQuery(int nDocsToLoad, int pageStartIndex) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Puts an earlier query back in the search box and runs it.
	 */
	protected void applyQuery(PreviousQuery query) {
		throw new UnsupportedOperationException("gap");
	}

	public void setCurrPageSize(int currPageSize) {
		this.currPageSize = currPageSize;
	}

	/**
	 * Sets the query text of the search box.
	 */
	public void setQueryBase(String query) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Sets the projection text of the search box.
	 */
	public void setQueryFields(String fields) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Sets the sort text of the search box.
	 */
	public void setQuerySort(String sort) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void refresh() {
		throw new UnsupportedOperationException("gap");
	}

	// -- Views -----------------------------------------------------------------------------------------------

	@Override
	public void toggleQueryBuilder() {
		throw new UnsupportedOperationException("gap");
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

	@Override
	public void selectionChanged() {
		throw new UnsupportedOperationException("gap");
	}
}
