package t3.utils.collectionview;

import java.util.Comparator;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Shell;

import t3.utils.CurrentOptQuery;
import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;

/**
 * What collection viewers need from the application: the document jobs, cell editors and value
 * conversion.
 */
public interface CollectionViewerApp {

	/**
	 * Starts document jobs in the background. The methods returning int return the id of the task
	 * they started; a job reports its progress and end through the given background operation.
	 * query, projection and sort are JSON text, empty for none; skip and limit 0 for none.
	 */
	interface DocsViewController {

		int exportDocumentsToFile(Connection connection, String database, String collection, BackgroundOperation op,
				String filePath, ExportFormat format, Object formatOptions, String query, String projection,
				String sort, int skip, int limit) throws JsonParseException;

		int exportDocumentsToCollection(Connection connection, String database, String collection,
				BackgroundOperation op, String query, String projection, String sort, int skip, int limit,
				Connection targetConnection, String targetDatabase, String targetCollection, boolean wholeCollection,
				DocumentInsertionMode insertionMode, ConnectionManager connectionManager, boolean copyIndexes)
				throws JsonParseException;

		int exportDocumentsToClipboard(Connection connection, String database, String collection,
				BackgroundOperation op, ExportFormat format, Object formatOptions, String query, String projection,
				String sort, int skip, int limit, Shell shell) throws JsonParseException;

		int importDocumentsFromJsonFile(Connection connection, String database, String collection,
				BackgroundOperation op, String filePath, DocumentInsertionMode insertionMode);

		int importDocumentsFromCSVFile(String filePath, CsvOptions csvOptions, Connection connection, String database,
				String collection, BackgroundOperation op, DocumentInsertionMode insertionMode);

		int importDocumentsFromClipboard(Connection connection, String database, String collection, String text,
				BackgroundOperation op, ExportFormat format, DocumentInsertionMode insertionMode);

		int importDocumentsFromCollection(Connection connection, String database, String collection,
				BackgroundOperation op, Connection sourceConnection, String sourceDatabase, String sourceCollection,
				DocumentInsertionMode insertionMode, ConnectionManager connectionManager);

		/**
		 * Checks that the file holds valid JSON documents.
		 */
		int validateJsonFile(String filePath, BackgroundOperation op);

		int copyCollection(Connection sourceConnection, String sourceDatabase, String sourceCollection,
				BackgroundOperation op, Connection targetConnection, String targetDatabase, String targetCollection,
				DocumentInsertionMode insertionMode, boolean truncateTarget, ConnectionManager connectionManager,
				boolean copyIndexes);

		/**
		 * Reads the current operations matching query and shows them in viewer; selectionCode runs
		 * once they are shown.
		 */
		int refreshCurrentOps(Connection connection, String database, AbstractCollectionViewer viewer,
				int pageStartIndex, boolean showWarnings, CurrentOptQuery query, Runnable selectionCode);

		/**
		 * Reads the properties of an index and shows them in viewer.
		 */
		/**
		 * Runs the export of a result view as a background operation of the operations pane.
		 *
		 * @param export writes the documents and returns how many it wrote
		 */
		int exportResultInBackground(String detail, Callable<Integer> export);

		void refreshIndexProperties(Connection connection, String database, String collection, String indexName,
				AbstractCollectionViewer viewer);

		/**
		 * Shows the server's plan for a query, as a collection viewer read it, in a tab of its own.
		 */
		void showExplainResult(QueryResult result);
	}

	DocsViewController getDocsViewController();

	/**
	 * Cancels the background task with that id, as returned by the DocsViewController.
	 */
	void cancelTask(int taskId);

	CellEditorProvider getCellEditorProvider();

	/**
	 * The order of the columns of a table view, by field name.
	 */
	Comparator<String> createColComparator();

	DBValueConverter createDBValueConverter();

	ConnectionManager getConnectionManager();
}
