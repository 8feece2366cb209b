/*
 * Holds one past find as a value of five parts: query, projection and sort as JSON text and skip
 * and limit as numbers. Two entries with the same five parts are equal and hash alike. describe
 * prints the entry as one line of shell code. describe and equals dereference the three strings,
 * so they must not be null; an empty string means none.
 */
package t3.utils.collectionview;

import java.util.Objects;

/**
 * A query run earlier in a collection viewer, kept in its query history.
 */
public class PreviousQuery {

	private final String query;
	private final String projection;
	private final String sort;
	private final int skip;
	private final int limit;

	public PreviousQuery(String query, String projection, String sort, int skip, int limit) {
		this.query = query;
		this.projection = projection;
		this.sort = sort;
		this.skip = skip;
		this.limit = limit;
	}

	public String getQuery() {
		return query;
	}

	public String getProjection() {
		return projection;
	}

	public String getSort() {
		return sort;
	}

	public int getSkip() {
		return skip;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * The query as one line of shell code, e.g. find({a: 1}, {b: 1}).sort({c: -1}).limit(5).
	 */
	public String describe() {
		StringBuilder text = new StringBuilder("find(");
		// A projection is the second argument of find, so an empty query still prints {} in front
		// of it.
		text.append(query.isEmpty() ? "{}" : query);
		if (!projection.isEmpty()) {
			text.append(", ").append(projection);
		}
		text.append(')');
		if (!sort.isEmpty()) {
			text.append(".sort(").append(sort).append(')');
		}
		// Zero or less prints nothing, the same as none.
		if (skip > 0) {
			text.append(".skip(").append(skip).append(')');
		}
		if (limit > 0) {
			text.append(".limit(").append(limit).append(')');
		}
		// Collapses each line break, with the spaces around it, into one space, e.g. "{\n  a:
		// 1\n}" becomes "{ a: 1 }".
		return text.toString().replaceAll("\\s*[\\r\\n]+\\s*", " ");
	}

	@Override
	public boolean equals(Object other) {
		// Also false for null, since null is no instance.
		if (!(other instanceof PreviousQuery)) {
			return false;
		}
		PreviousQuery that = (PreviousQuery) other;
		return query.equals(that.query) && projection.equals(that.projection) && sort.equals(that.sort)
				&& skip == that.skip && limit == that.limit;
	}

	@Override
	public int hashCode() {
		return Objects.hash(query, projection, sort, skip, limit);
	}
}
