package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.MongoClient;

import t3.utils.connman.Connection;

/**
 * An index of a collection.
 */
public class IndexNode extends DNode {

	private static final String ID_INDEX_NAME = "_id_";

	private final boolean placeholder;

	public IndexNode(String name, CollectionNode parent) {
		this(name, parent, false);
	}

	IndexNode(String name, CollectionNode parent, boolean placeholder) {
		super(name, parent);
		this.placeholder = placeholder;
	}

	@Override
	public CollectionNode getParent() {
		return (CollectionNode) parent;
	}

	/**
	 * Whether this node only stands in for indexes not read yet.
	 */
	public boolean isPlaceholder() {
		return placeholder;
	}

	/**
	 * Whether this is the index on _id, which can be neither modified nor dropped.
	 */
	public boolean isIdIndex() {
		return !placeholder && ID_INDEX_NAME.equals(name);
	}

	/**
	 * Reads the index names of the collection from the server, in the server's order.
	 */
	static List<String> readIndexNames(Connection connection, String database, String collection) {
		List<String> names = new ArrayList<>();
		MongoClient client = (MongoClient) connection.getClient();
		for (Document index : client.getDatabase(database).getCollection(collection).listIndexes()) {
			names.add(index.getString("name"));
		}
		return names;
	}
}
