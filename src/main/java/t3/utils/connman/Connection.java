package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;

import t3.utils.QueryResult;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;
import t3.utils.userrolemanagement.containers.User;

/**
 * An open connection to a MongoDB server, replica set or cluster. It keeps the database and
 * collection names and the statistics as last read; reads that the methods do in the background
 * run on the connection's own threads, and their callbacks are called on those threads.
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

	private static final String KEY_SEPARATOR = "\u0000";

	protected String serverVersion;

	private final ConnectionInfo connectionInfo;
	private final MongoClient client;
	private final Connector connector;
	private final ServerDescription serverDescription;
	/** The single server connected to, when this is a direct connection to a replica set member. */
	private final DBServerDescription directServer;
	private final CopyOnWriteArrayList<String> databaseNames = new CopyOnWriteArrayList<>();
	private final Map<String, List<String>> collectionNames = new ConcurrentHashMap<>();
	private final Map<String, com.mongodb.DBObject> stats = new ConcurrentHashMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "connection-worker");
		thread.setDaemon(true);
		return thread;
	});

	Connection(ConnectionInfo connectionInfo, MongoClient client, Connector connector,
			ServerDescription serverDescription, DBServerDescription directServer, List<String> databaseNames,
			String serverVersion) {
		this.connectionInfo = connectionInfo;
		this.client = client;
		this.connector = connector;
		this.serverDescription = serverDescription;
		this.directServer = directServer;
		this.databaseNames.addAll(databaseNames);
		this.serverVersion = serverVersion;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * A short description of the connection for labels, e.g. its name and host.
	 */
	public String getShortString() {
		return connectionInfo.getName() + " (" + getPrimaryServer().getHostPortString() + ")";
	}

	/**
	 * The user this connection is authenticated as, or null.
	 */
	public User getCurrentUser() {
		switch (connectionInfo.getAuthenticationMode()) {
		case NONE:
			return null;
		case KERBEROS:
		case LDAP:
			return new User(connectionInfo.getUserName(), "$external");
		default:
			return new User(connectionInfo.getUserName(), connectionInfo.getAuthDatabase());
		}
	}

	public Mongo getClient() {
		return client;
	}

	public Connector getConnector() {
		return connector;
	}

	public ConnectionInfo.ColorStore getColorStore() {
		return connectionInfo.getColorStore();
	}

	/**
	 * The servers as the server connected to reported them.
	 */
	public ServerDescription getServerDescription() {
		return serverDescription;
	}

	/**
	 * The server this connection works with: the member of a direct connection, else the
	 * primary (or, while a set has none, the server connected to).
	 */
	public DBServerDescription getPrimaryServer() {
		if (directServer != null)
			return directServer;
		if (serverDescription.getPrimary() != null)
			return serverDescription.getPrimary();
		return DBServerDescription.parse(connectionInfo.getHost() + ":" + connectionInfo.getPort(), "UNKNOWN");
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
		return versionParts() != null;
	}

	public boolean isVersionOrLater(int major, int minor) {
		return isVersionOrLater(major, minor, 0);
	}

	public boolean isVersionOrLater(int major, int minor, int patch) {
		int[] version = versionParts();
		if (version == null)
			return false;
		int[] wanted = { major, minor, patch };
		for (int i = 0; i < 3; i++) {
			if (version[i] != wanted[i])
				return version[i] > wanted[i];
		}
		return true;
	}

	/**
	 * Major, minor and patch of the server version, e.g. "4.0.3-rc1" gives 4, 0, 3; null if the
	 * version is unknown or not of that form.
	 */
	private int[] versionParts() {
		if (Strings.isNullOrEmpty(serverVersion))
			return null;
		String[] parts = serverVersion.trim().split("[.\\-+ ]");
		int[] version = new int[3];
		try {
			for (int i = 0; i < 3; i++)
				version[i] = i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			if (parts.length < 2)
				return null;
			// a patch such as "0rc1": keep major and minor
			try {
				version[0] = Integer.parseInt(parts[0]);
				version[1] = Integer.parseInt(parts[1]);
				version[2] = 0;
			} catch (NumberFormatException e2) {
				return null;
			}
		}
		return version;
	}

	public List<String> getDatabaseNames() {
		List<String> names = new ArrayList<>(databaseNames);
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/**
	 * Reads the database names again in the background; callback gets an error message, or an
	 * empty one.
	 */
	public void refreshDatabaseNames(Function<String, ?> callback) {
		runInBackground(() -> {
			String errMsg = "";
			try {
				List<String> names = ConnectionManager.readDatabaseNames(client, connectionInfo);
				databaseNames.retainAll(names);
				for (String name : names)
					addDatabase(name);
				collectionNames.keySet().retainAll(names);
			} catch (RuntimeException e) {
				Logger.warn(e, "Failed to read the database names");
				errMsg = Strings.isNullOrEmpty(e.getMessage()) ? e.toString() : e.getMessage();
			}
			callback.apply(errMsg);
		});
	}

	/**
	 * Records a database created through this connection.
	 */
	public void addDatabase(String database) {
		databaseNames.addIfAbsent(database);
	}

	/**
	 * Forgets a database dropped through this connection.
	 */
	public void removeDatabase(String database) {
		databaseNames.remove(database);
		collectionNames.remove(database);
	}

	/**
	 * The collection names of database as last read; read now if they never were.
	 */
	public List<String> getCollectionNames(String database, boolean includeSystem) {
		List<String> names = collectionNames.get(database);
		if (names == null) {
			try {
				names = readCollectionNames(database);
			} catch (RuntimeException e) {
				Logger.warn(e, "Failed to read the collection names of {}", database);
				names = new ArrayList<>();
			}
		}
		List<String> result = new ArrayList<>();
		for (String name : names) {
			if (includeSystem || !name.startsWith("system."))
				result.add(name);
		}
		return result;
	}

	/**
	 * The collection names of database as last read (read now if they never were); the names are
	 * also read again in the background, and callback, if any, gets an error message, or an empty
	 * one, when that is done.
	 */
	public List<String> getCollectionNames(String database, boolean includeSystem, Function<String, ?> callback) {
		List<String> names = getCollectionNames(database, includeSystem);
		refreshCollectionNames(database, callback);
		return names;
	}

	/**
	 * Reads the collection names of database again; callback gets an error message, or an
	 * empty one.
	 */
	public void refreshCollectionNames(String database, Function<String, ?> callback) {
		runInBackground(() -> {
			String errMsg = "";
			try {
				readCollectionNames(database);
			} catch (RuntimeException e) {
				Logger.warn(e, "Failed to read the collection names of {}", database);
				errMsg = Strings.isNullOrEmpty(e.getMessage()) ? e.toString() : e.getMessage();
			}
			if (callback != null)
				callback.apply(errMsg);
		});
	}

	private List<String> readCollectionNames(String database) {
		List<String> names = new ArrayList<>();
		client.getDatabase(database).listCollectionNames().into(names);
		names.sort(String.CASE_INSENSITIVE_ORDER);
		collectionNames.put(database, names);
		return names;
	}

	/**
	 * Reads the database statistics in the background, for display in the connection tree.
	 */
	public void fetchDBStats(String database) {
		if (!stats.containsKey(database))
			refreshDBStats(database, null, null);
	}

	/**
	 * Reads the collection statistics in the background, for display in the connection tree.
	 */
	public void fetchCollectionStats(String database, String collection) {
		if (!stats.containsKey(database + KEY_SEPARATOR + collection))
			refreshCollectionStats(database, collection, null, null);
	}

	/**
	 * Forgets the statistics read for the collection, so they are read again when next needed.
	 */
	public void clearCollectionStats(String database, String collection) {
		stats.remove(database + KEY_SEPARATOR + collection);
	}

	public void refreshDBStats(String database, Function<Document, ?> onStats, Function<String, ?> onError) {
		readStats(database, database, new BasicDBObject("dbStats", 1), onStats, onError);
	}

	public void refreshCollectionStats(String database, String collection, Function<Document, ?> onStats,
			Function<String, ?> onError) {
		readStats(database + KEY_SEPARATOR + collection, database, new BasicDBObject("collStats", collection),
				onStats, onError);
	}

	private void readStats(String key, String database, BasicDBObject command, Function<Document, ?> onStats,
			Function<String, ?> onError) {
		runInBackground(() -> {
			CommandResult result;
			try {
				@SuppressWarnings("deprecation")
				CommandResult commandResult = client.getDB(database).command(command);
				result = commandResult;
				result.throwOnError();
			} catch (RuntimeException e) {
				Logger.debug(e, "Failed to read the statistics {}", command);
				if (onError != null)
					onError.apply(Strings.isNullOrEmpty(e.getMessage()) ? e.toString() : e.getMessage());
				return;
			}
			stats.put(key, result);
			if (onStats != null)
				onStats.apply(MongoConverter.convertToDocument(result, "stats"));
		});
	}

	/**
	 * The statistics of the database, or of its collection if one is given, as last read, in a
	 * line for a tool tip; null if none were read.
	 */
	public String getStatsSummary(String database, String collection) {
		com.mongodb.DBObject s = stats.get(collection == null ? database : database + KEY_SEPARATOR + collection);
		if (s == null)
			return null;
		StringBuilder text = new StringBuilder();
		if (collection == null) {
			text.append("Collections: ").append(s.get("collections"));
			text.append("\nDocuments: ").append(s.get("objects"));
			text.append("\nData size: ").append(formatSize(s.get("dataSize")));
			text.append("\nIndexes: ").append(s.get("indexes"));
		} else {
			text.append("Documents: ").append(s.get("count"));
			text.append("\nSize: ").append(formatSize(s.get("size")));
			text.append("\nIndexes: ").append(s.get("nindexes"));
		}
		return text.toString();
	}

	private static String formatSize(Object size) {
		if (!(size instanceof Number))
			return String.valueOf(size);
		double bytes = ((Number) size).doubleValue();
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int unit = 0;
		while (bytes >= 1024 && unit < units.length - 1) {
			bytes /= 1024;
			unit++;
		}
		return unit == 0 ? String.format("%.0f %s", bytes, units[unit]) : String.format("%.1f %s", bytes, units[unit]);
	}

	private void runInBackground(Runnable task) {
		if (executor.isShutdown()) {
			Logger.debug("Connection {} is closed; no background read", connectionInfo.getName());
			return;
		}
		executor.execute(task);
	}

	/**
	 * Closes the client and stops the background reads.
	 */
	void close() {
		executor.shutdownNow();
		client.close();
	}
}
