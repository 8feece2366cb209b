package t3.utils.connman;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import t3.utils.connman.ServerDescription.DBServerDescription;

/**
 * Holds the saved and the recent connections, kept in a file, and opens and closes
 * connections.
 */
public class ConnectionManager {

	/** How long a connection waits for its server before giving up. */
	static final int SERVER_TIMEOUT_MILLIS = 3000;
	private static final int MAX_RECENT = 10;
	/** The code of the Unauthorized error. */
	private static final int UNAUTHORIZED = 13;

	private final Path file;
	private final Connection.Connector connector;
	private final List<ConnectionInfo> connectionInfos = new ArrayList<>();
	private final List<RecentConnection> recentConnections = new ArrayList<>();

	/**
	 * Reads the saved connections from file, if it exists; the connections opened get connector
	 * for their server-level commands.
	 */
	public ConnectionManager(Path file, Connection.Connector connector) {
		this.file = file;
		this.connector = connector;
		load();
	}

	/**
	 * The saved connections, in the order they were added.
	 */
	public synchronized List<ConnectionInfo> getConnectionInfos() {
		return new ArrayList<>(connectionInfos);
	}

	/**
	 * The saved connection with that id, or null.
	 */
	public synchronized ConnectionInfo getConnectionInfo(UUID connectionId) {
		for (ConnectionInfo info : connectionInfos) {
			if (info.getId().equals(connectionId))
				return info;
		}
		return null;
	}

	/**
	 * Adds info to the saved connections, unless it is one already, and saves them all.
	 */
	public synchronized void saveConnectionInfo(ConnectionInfo info) {
		if (!connectionInfos.contains(info)) {
			connectionInfos.add(info);
			info.getColorStore().onChange = this::save;
		}
		save();
	}

	/**
	 * Removes info from the saved and the recent connections.
	 */
	public synchronized void removeConnectionInfo(ConnectionInfo info) {
		connectionInfos.remove(info);
		info.getColorStore().onChange = null;
		recentConnections.removeIf(recent -> recent.getConnectionId().equals(info.getId().toString()));
		save();
	}

	/**
	 * The saved connections used lately, the latest first.
	 */
	public synchronized Collection<RecentConnection> getRecentConnections() {
		return new ArrayList<>(recentConnections);
	}

	public synchronized void clearRecentConnections() {
		recentConnections.clear();
		save();
	}

	/**
	 * Opens a connection to the server of info, or to targetServer alone if given; takes as long
	 * as the server needs to answer, so call it off the UI thread. A saved connection becomes the
	 * latest recent one.
	 *
	 * @throws com.mongodb.MongoException if the server cannot be reached, refuses the
	 *             credentials or fails a command
	 */
	public Connection openConnection(ConnectionInfo info, DBServerDescription targetServer) {
		ServerAddress address = targetServer != null ? new ServerAddress(targetServer.getHost(), targetServer.getPort())
				: new ServerAddress(info.getHost(), info.getPort());
		MongoClientOptions options = MongoClientOptions.builder()
				.serverSelectionTimeout(SERVER_TIMEOUT_MILLIS)
				.connectTimeout(SERVER_TIMEOUT_MILLIS)
				.applicationName("Data Manager")
				.build();
		MongoCredential credential = info.createCredential();
		MongoClient client = credential == null ? new MongoClient(address, options)
				: new MongoClient(address, credential, options);
		try {
			Document isMaster = client.getDatabase("admin").runCommand(new Document("isMaster", 1));
			DBServerDescription connected = DBServerDescription.parse(address.toString(),
					isMaster.getString("setName") == null ? "STANDALONE" : "MEMBER");
			ServerDescription serverDescription = ServerDescription.fromIsMaster(isMaster, connected);
			String version = null;
			try {
				version = client.getDatabase("admin").runCommand(new Document("buildInfo", 1)).getString("version");
			} catch (MongoCommandException e) {
				Logger.warn(e, "The server did not tell its version");
			}
			Connection connection = new Connection(info, client, connector, serverDescription, targetServer,
					readDatabaseNames(client, info), version);
			addRecent(info);
			Logger.info("Connected: {}", info.toDumpString());
			return connection;
		} catch (RuntimeException e) {
			client.close();
			throw e;
		}
	}

	/**
	 * The database names; a user who may not list them sees the database it is defined in.
	 */
	static List<String> readDatabaseNames(MongoClient client, ConnectionInfo info) {
		List<String> names = new ArrayList<>();
		try {
			client.listDatabaseNames().into(names);
		} catch (MongoCommandException e) {
			if (e.getErrorCode() != UNAUTHORIZED || info.getAuthenticationMode() == ConnectionInfo.AuthenticationMode.NONE)
				throw e;
			names.add(info.getAuthDatabase());
		}
		return names;
	}

	public void closeConnection(Connection connection) {
		if (connection == null)
			return;
		connection.close();
	}

	private synchronized void addRecent(ConnectionInfo info) {
		if (!connectionInfos.contains(info))
			return;
		String id = info.getId().toString();
		recentConnections.removeIf(recent -> recent.getConnectionId().equals(id));
		recentConnections.add(0, new RecentConnection(id, info.toShortString()));
		while (recentConnections.size() > MAX_RECENT)
			recentConnections.remove(recentConnections.size() - 1);
		save();
	}

	private void load() {
		if (!Files.isRegularFile(file))
			return;
		try {
			Document doc = Document.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			for (Document entry : doc.getList("connections", Document.class, new ArrayList<>())) {
				ConnectionInfo info = ConnectionInfo.fromBson(entry);
				info.getColorStore().onChange = this::save;
				connectionInfos.add(info);
			}
			for (Document entry : doc.getList("recent", Document.class, new ArrayList<>())) {
				String id = entry.getString("id");
				if (getConnectionInfo(UUID.fromString(id)) != null)
					recentConnections.add(new RecentConnection(id, entry.getString("description")));
			}
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Failed to read the saved connections from {}", file);
		}
	}

	/**
	 * Writes the saved and recent connections to the file, readable by the user alone as it
	 * holds passwords.
	 */
	private synchronized void save() {
		List<Document> connections = new ArrayList<>();
		for (ConnectionInfo info : connectionInfos)
			connections.add(info.toBson());
		List<Document> recent = new ArrayList<>();
		for (RecentConnection connection : recentConnections)
			recent.add(new Document("id", connection.getConnectionId()).append("description", connection.description));
		String json = new Document("connections", connections).append("recent", recent).toJson();
		try {
			Files.createDirectories(file.getParent());
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.deleteIfExists(tmp);
			try {
				Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			} catch (UnsupportedOperationException e) {
				// not a POSIX file system
			}
			Files.write(tmp, json.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Logger.error(e, "Failed to save the connections to {}", file);
		}
	}
}
