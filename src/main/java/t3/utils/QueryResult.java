package t3.utils;

import java.time.Duration;

import t3.utils.connman.Connection;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.userrolemanagement.containers.User;

/**
 * The documents a query returned, with the query that produced them and where it ran. A page of a
 * longer result knows where it starts and how many documents the whole result holds.
 */
public class QueryResult {

	protected String serverDescription;
	protected String database;
	protected String collection;
	protected int taskId;

	private final DocsContainer docsContainer;
	private Connection connection;
	private String queryString;
	private String projectionString;
	private String sortString;
	private int skip;
	private int limit;
	private Duration duration;
	/** Index, in the whole result, of the first document held. */
	private int pageStart;
	/** Number of documents of the whole result, -1 if unknown. */
	private long totalCount = -1;

	/**
	 * A result holding a single document.
	 */
	public QueryResult(Document document) {
		docsContainer = new DocsContainer(document.getName());
		docsContainer.addItem(document);
		totalCount = 1;
	}

	/**
	 * A page of the result of a query.
	 *
	 * @param docsContainer the documents of the page
	 * @param query the query as the user wrote it, projection and sort likewise (empty for none)
	 * @param skip the documents the query skips, 0 for none
	 * @param limit the most documents the query returns, 0 for no limit
	 */
	public QueryResult(DocsContainer docsContainer, String query, String projection, String sort, int skip,
			int limit) {
		this.docsContainer = docsContainer;
		this.queryString = query;
		this.projectionString = projection;
		this.sortString = sort;
		this.skip = skip;
		this.limit = limit;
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
	 * The time the query took, or null if not known.
	 */
	public Duration getDuration() {
		return duration;
	}

	/**
	 * Replaces the time shown for the query.
	 */
	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public DocsContainer getDocsContainer() {
		return docsContainer;
	}

	/**
	 * The name of the user the query ran as, or an empty string.
	 */
	public String getUserName() {
		if (connection == null) {
			return "";
		}
		User user = connection.getCurrentUser();
		return user == null || user.getName() == null ? "" : user.getName();
	}

	/**
	 * The query text, null if the result comes from no query.
	 */
	public String getQueryString() {
		return queryString;
	}

	public String getProjectionString() {
		return projectionString;
	}

	public String getSortString() {
		return sortString;
	}

	public int getSkip() {
		return skip;
	}

	public int getLimit() {
		return limit;
	}

	public int getPageStart() {
		return pageStart;
	}

	public void setPageStart(int pageStart) {
		this.pageStart = pageStart;
	}

	/**
	 * The number of documents of the whole result, -1 if not known.
	 */
	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
