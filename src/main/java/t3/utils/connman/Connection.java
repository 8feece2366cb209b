package t3.utils.connman;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mongodb.Mongo;

import t3.utils.QueryResult;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.document.Document;
import t3.utils.userrolemanagement.containers.User;

/**
 * An open connection to a MongoDB server, replica set or cluster.
 */
public class Connection {

	/**
	 * Runs server-level commands for a connection and reports through callbacks.
	 */
	public interface Connector {

		void getServerStatus(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError);

		void getServerBuildInfo(Connection connection, Consumer<QueryResult> onResult, Consumer<String> onError);

		void getAllCollectionStats(Connection connection, String database, Function<QueryResult, ?> onResult,
				Function<String, ?> onError);

		/**
		 * Asks the server to kill the operation op. Returns whether the request was sent; the
		 * outcome arrives through callback, with an error message or an empty one.
		 */
		boolean killOperation(Connection connection, String database, Document op, Consumer<String> callback);
	}

	protected String serverVersion;

	public ConnectionInfo getConnectionInfo() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * A short description of the connection for labels, e.g. its name and host.
	 */
	public String getShortString() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The user this connection is authenticated as, or null.
	 */
	public User getCurrentUser() {
		throw new UnsupportedOperationException("gap");
	}

	public Mongo getClient() {
		throw new UnsupportedOperationException("gap");
	}

	public Connector getConnector() {
		throw new UnsupportedOperationException("gap");
	}

	public ConnectionInfo.ColorStore getColorStore() {
		throw new UnsupportedOperationException("gap");
	}

	public DBServerDescription getPrimaryServer() {
		throw new UnsupportedOperationException("gap");
	}

	public String getServerVersion() {
		return serverVersion;
	}

	/**
	 * Sets the server version by hand, for servers that do not report it.
	 */
	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public boolean isVersionKnown() {
		throw new UnsupportedOperationException("gap");
	}

	public boolean isVersionOrLater(int major, int minor) {
		throw new UnsupportedOperationException("gap");
	}

	public boolean isVersionOrLater(int major, int minor, int patch) {
		throw new UnsupportedOperationException("gap");
	}

	public List<String> getDatabaseNames() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Records a database created through this connection.
	 */
	public void addDatabase(String database) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Forgets a database dropped through this connection.
	 */
	public void removeDatabase(String database) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The collection names of database as last read.
	 */
	public List<String> getCollectionNames(String database, boolean includeSystem) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * The collection names of database as last read; the names are also read again in the
	 * background, and callback gets an error message, or an empty one, when that is done.
	 */
	public List<String> getCollectionNames(String database, boolean includeSystem, Function<String, ?> callback) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Reads the collection names of database again; callback gets an error message, or an
	 * empty one.
	 */
	public void refreshCollectionNames(String database, Function<String, ?> callback) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Reads the database statistics in the background, for display in the connection tree.
	 */
	public void fetchDBStats(String database) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Reads the collection statistics in the background, for display in the connection tree.
	 */
	public void fetchCollectionStats(String database, String collection) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Forgets the statistics read for the collection, so they are read again when next needed.
	 */
	public void clearCollectionStats(String database, String collection) {
		throw new UnsupportedOperationException("gap");
	}

	public void refreshDBStats(String database, Function<Document, ?> onStats, Function<String, ?> onError) {
		throw new UnsupportedOperationException("gap");
	}

	public void refreshCollectionStats(String database, String collection, Function<Document, ?> onStats,
			Function<String, ?> onError) {
		throw new UnsupportedOperationException("gap");
	}
}
