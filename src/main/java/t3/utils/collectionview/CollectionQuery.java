package t3.utils.collectionview;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

import t3.utils.QueryResult;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * A find on a collection as the user wrote it in a collection viewer: query, projection and sort
 * as mongo shell JSON, skip and limit. It fetches one page of its result at a time, or the
 * server's plan for it. Paging counts from the first document the query returns, so page start
 * 0 is the document after the skipped ones, and no page goes past the limit.
 */
public final class CollectionQuery {

	private static final MongoConverter CONVERTER = new MongoConverter();

	private final String queryText;
	private final String projectionText;
	private final String sortText;
	private final int skip;
	private final int limit;

	private final DBObject query;
	private final DBObject projection;
	private final DBObject sort;

	private CollectionQuery(String queryText, String projectionText, String sortText, int skip, int limit,
			DBObject query, DBObject projection, DBObject sort) {
		this.queryText = queryText;
		this.projectionText = projectionText;
		this.sortText = sortText;
		this.skip = skip;
		this.limit = limit;
		this.query = query;
		this.projection = projection;
		this.sort = sort;
	}

	/**
	 * Parses the parts of a find. Empty texts stand for no query, projection or sort.
	 *
	 * @throws JsonParseException if a part is not valid JSON; its message names the part
	 * @throws IllegalArgumentException if skip or limit is negative
	 */
	public static CollectionQuery parse(String query, String projection, String sort, int skip, int limit)
			throws JsonParseException {
		if (skip < 0 || limit < 0) {
			throw new IllegalArgumentException("Skip and limit must not be negative");
		}
		return new CollectionQuery(query.trim(), projection.trim(), sort.trim(), skip, limit, parsePart("Query", query),
				parsePart("Projection", projection), parsePart("Sort", sort));
	}

	private static DBObject parsePart(String part, String text) throws JsonParseException {
		if (text.trim().isEmpty()) {
			return null;
		}
		try {
			DBObject parsed = new JsonParserMongoDB().parse(text);
			if (parsed instanceof java.util.List) {
				throw new JsonParseException("a document ({...}) was expected, not an array", 0, 1, 1);
			}
			return parsed;
		} catch (JsonParseException e) {
			throw new JsonParseException(part + ": " + e.getMessage(), e.getErrPos(), e.getErrRow(), e.getErrCol());
		}
	}

	/**
	 * Whether the query has a projection that limits the fields returned.
	 */
	public boolean hasProjection() {
		return projection != null && !projection.keySet().isEmpty();
	}

	/**
	 * Reads one page of the result: at most pageSize documents from pageStart on, and the number of
	 * documents of the whole result (-1 if the server cannot count them). Blocks until the server
	 * answers.
	 */
	public QueryResult fetch(DBCollection collection, int pageStart, int pageSize) {
		int n = pageLimit(limit, pageStart, pageSize);
		long started = System.nanoTime();
		List<DBObject> objects = new ArrayList<>();
		if (n > 0) {
			try (DBCursor cursor = find(collection).skip(skip + pageStart).limit(n)) {
				while (cursor.hasNext()) {
					objects.add(cursor.next());
				}
			}
		}
		Duration duration = Duration.ofNanos(System.nanoTime() - started);
		long total;
		try {
			total = resultCount(collection.getCount(query == null ? new BasicDBObject() : query), skip, limit);
		} catch (MongoException e) {
			total = -1;
		}

		DocsContainer container = new DocsContainer(collection.getName());
		for (int i = 0; i < objects.size(); i++) {
			DBObject object = objects.get(i);
			container.addItem(MongoConverter.convertToDocument(object, documentName(pageStart + i + 1, object)));
		}
		QueryResult result = newResult(collection, container);
		result.setDuration(duration);
		result.setPageStart(pageStart);
		result.setTotalCount(total);
		return result;
	}

	/**
	 * Asks the server how it runs this query, with its skip and limit.
	 */
	public QueryResult explain(DBCollection collection) {
		DBCursor cursor = find(collection).skip(skip);
		if (limit > 0) {
			cursor.limit(limit);
		}
		long started = System.nanoTime();
		DBObject plan = cursor.explain();
		Duration duration = Duration.ofNanos(System.nanoTime() - started);
		DocsContainer container = new DocsContainer(collection.getName());
		container.addItem(MongoConverter.convertToDocument(plan, "(1) {explain}"));
		QueryResult result = newResult(collection, container);
		result.setDuration(duration);
		result.setTotalCount(1);
		return result;
	}

	private DBCursor find(DBCollection collection) {
		DBCursor cursor = collection.find(query == null ? new BasicDBObject() : query, projection);
		if (sort != null) {
			cursor.sort(sort);
		}
		return cursor;
	}

	private QueryResult newResult(DBCollection collection, DocsContainer container) {
		QueryResult result = new QueryResult(container, queryText, projectionText, sortText, skip, limit);
		result.setDatabase(collection.getDB().getName());
		result.setCollection(collection.getName());
		return result;
	}

	/**
	 * The name a document of a result is shown under: its number and id, e.g. "(3) 42".
	 */
	public static String documentName(int number, DBObject object) {
		Object id = object.get(Document.DEFAULT_ID_FIELD_NAME);
		String idText = id != null || object.containsField(Document.DEFAULT_ID_FIELD_NAME)
				? CONVERTER.convertValueToString(id)
				: CONVERTER.convertValueToString(object.toMap());
		return "(" + number + ") " + idText;
	}

	// -- Paging rules --------------------------------------------------------------------------------------

	/**
	 * How many documents a page from pageStart reads: pageSize, but none past the query's limit
	 * (0 for no limit).
	 */
	public static int pageLimit(int limit, int pageStart, int pageSize) {
		if (limit <= 0) {
			return pageSize;
		}
		return Math.max(0, Math.min(pageSize, limit - pageStart));
	}

	/**
	 * The number of documents a query returns when the collection has matched of them: those after
	 * the skipped ones, at most limit (0 for no limit).
	 */
	public static long resultCount(long matched, int skip, int limit) {
		long count = Math.max(0, matched - skip);
		return limit > 0 ? Math.min(count, limit) : count;
	}

	/**
	 * Where the last page of a result of total documents starts.
	 */
	public static int lastPageStart(long total, int pageSize) {
		if (total <= 0 || pageSize <= 0) {
			return 0;
		}
		return (int) (((total - 1) / pageSize) * pageSize);
	}

	/**
	 * Where the page before the one at pageStart starts; 0 at the most.
	 */
	public static int previousPageStart(int pageStart, int pageSize) {
		return Math.max(0, pageStart - pageSize);
	}

	/**
	 * Whether documents follow the page at pageStart that holds shown documents. With an unknown
	 * total (-1) a full page counts as followed by more.
	 */
	public static boolean hasNextPage(long total, int pageStart, int shown, int pageSize) {
		if (total < 0) {
			return shown >= pageSize && pageSize > 0;
		}
		return pageStart + shown < total;
	}
}
