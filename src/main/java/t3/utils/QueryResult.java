package t3.utils;

import java.time.Duration;

import t3.utils.connman.Connection;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;

/**
 * The documents a query returned, with the query that produced them and where it ran.
 */
public class QueryResult {

	protected String serverDescription;
	protected String database;
	protected String collection;
	protected int taskId;

	/**
	 * A result holding a single document.
	 */
	public QueryResult(Document document) {
		throw new UnsupportedOperationException("gap");
	}

	public String getServerDescription() {
		return serverDescription;
	}

	public void setServerDescription(String serverDescription) {
		this.serverDescription = serverDescription;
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
	 * The id of the task that produced this result.
	 */
	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	/**
	 * Replaces the time shown for the query.
	 */
	public void setDuration(Duration duration) {
		throw new UnsupportedOperationException("gap");
	}

	public Connection getConnection() {
		throw new UnsupportedOperationException("gap");
	}

	public DocsContainer getDocsContainer() {
		throw new UnsupportedOperationException("gap");
	}

	public String getUserName() {
		throw new UnsupportedOperationException("gap");
	}

	public String getQueryString() {
		throw new UnsupportedOperationException("gap");
	}

	public String getProjectionString() {
		throw new UnsupportedOperationException("gap");
	}

	public String getSortString() {
		throw new UnsupportedOperationException("gap");
	}

	public int getSkip() {
		throw new UnsupportedOperationException("gap");
	}

	public int getLimit() {
		throw new UnsupportedOperationException("gap");
	}
}
