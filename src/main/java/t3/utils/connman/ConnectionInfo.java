package t3.utils.connman;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import com.google.common.base.Strings;
import com.mongodb.MongoCredential;

/**
 * The saved settings of a connection: name, server, authentication and colours.
 */
public class ConnectionInfo {

	/**
	 * How a connection authenticates.
	 */
	public enum AuthenticationMode {
		NONE("None"),
		SCRAM_SHA_1("SCRAM-SHA-1 (user name and password)"),
		SCRAM_SHA_256("SCRAM-SHA-256 (user name and password)"),
		KERBEROS("Kerberos (GSSAPI)"),
		LDAP("LDAP (PLAIN)");

		private final String label;

		AuthenticationMode(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * The colours chosen for a connection and for its databases, collections and indexes.
	 */
	public static class ColorStore {

		private final Map<String, RGB> colors = new LinkedHashMap<>();
		/** Told of every change, e.g. to save the connection settings. */
		Runnable onChange;

		/** The colour of a connection for which none was chosen. */
		private static final RGB DEFAULT_CONNECTION_COLOR = new RGB(255, 255, 255);

		/**
		 * The colour of the item at path (database, collection, index name), null if none was
		 * chosen; or of the connection itself for an empty path, white if none was chosen.
		 */
		public Color getColor(String... path) {
			RGB rgb = colors.get(key(path));
			if (rgb == null && path.length == 0)
				rgb = DEFAULT_CONNECTION_COLOR;
			return rgb == null ? null : new Color(rgb);
		}

		/**
		 * Sets the colour of the item at path, or of the connection itself for an empty path;
		 * null takes the colour away.
		 */
		public void setColor(Color color, String... path) {
			if (color == null)
				colors.remove(key(path));
			else
				colors.put(key(path), color.getRGB());
			if (onChange != null)
				onChange.run();
		}

		private static String key(String... path) {
			return String.join("\u0000", path);
		}

		List<Document> toBson() {
			List<Document> list = new ArrayList<>();
			colors.forEach((key, rgb) -> list.add(new Document("path", key)
					.append("rgb", List.of(rgb.red, rgb.green, rgb.blue))));
			return list;
		}

		void fromBson(List<Document> list) {
			colors.clear();
			for (Document entry : list) {
				List<Integer> rgb = entry.getList("rgb", Integer.class);
				colors.put(entry.getString("path"), new RGB(rgb.get(0), rgb.get(1), rgb.get(2)));
			}
		}
	}

	public static final int DEFAULT_PORT = 27017;

	protected String name;
	private UUID id;
	private String host = "localhost";
	private int port = DEFAULT_PORT;
	private AuthenticationMode authenticationMode = AuthenticationMode.NONE;
	private String userName = "";
	private String password = "";
	private String authDatabase = "admin";
	private final ColorStore colorStore = new ColorStore();

	/**
	 * New settings for localhost on the default port, without authentication.
	 */
	public ConnectionInfo() {
		id = UUID.randomUUID();
		name = "New Connection";
	}

	/**
	 * A copy of source, e.g. to connect to a single member of its replica set. The copy has an
	 * id of its own.
	 */
	public ConnectionInfo(ConnectionInfo source) {
		id = UUID.randomUUID();
		name = source.name;
		host = source.host;
		port = source.port;
		authenticationMode = source.authenticationMode;
		userName = source.userName;
		password = source.password;
		authDatabase = source.authDatabase;
		colorStore.colors.putAll(source.colorStore.colors);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The connection's name, as tab titles show it. */
	@Override
	public String toString() {
		return name;
	}

	public UUID getId() {
		return id;
	}

	public ColorStore getColorStore() {
		return colorStore;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public AuthenticationMode getAuthenticationMode() {
		return authenticationMode;
	}

	public void setAuthenticationMode(AuthenticationMode authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = Strings.nullToEmpty(userName);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = Strings.nullToEmpty(password);
	}

	/**
	 * The database the user is defined in.
	 */
	public String getAuthDatabase() {
		return authDatabase;
	}

	public void setAuthDatabase(String authDatabase) {
		this.authDatabase = Strings.nullToEmpty(authDatabase);
	}

	/**
	 * A short description for labels, e.g. the name and host.
	 */
	public String toShortString() {
		return name + " (" + host + ":" + port + ")";
	}

	/**
	 * All settings as text for the log, without passwords.
	 */
	public String toDumpString() {
		return "name=" + name + ", id=" + id + ", host=" + host + ", port=" + port + ", authentication="
				+ authenticationMode + (authenticationMode == AuthenticationMode.NONE ? ""
						: ", user=" + userName + ", authDatabase=" + authDatabase);
	}

	/**
	 * The credential for the authentication mode, or null for none.
	 */
	MongoCredential createCredential() {
		switch (authenticationMode) {
		case SCRAM_SHA_1:
			return MongoCredential.createScramSha1Credential(userName, authDatabase, password.toCharArray());
		case SCRAM_SHA_256:
			return MongoCredential.createScramSha256Credential(userName, authDatabase, password.toCharArray());
		case KERBEROS:
			return MongoCredential.createGSSAPICredential(userName);
		case LDAP:
			return MongoCredential.createPlainCredential(userName, "$external", password.toCharArray());
		default:
			return null;
		}
	}

	Document toBson() {
		return new Document("id", id.toString())
				.append("name", name)
				.append("host", host)
				.append("port", port)
				.append("authenticationMode", authenticationMode.name())
				.append("userName", userName)
				.append("password", password)
				.append("authDatabase", authDatabase)
				.append("colors", colorStore.toBson());
	}

	static ConnectionInfo fromBson(Document doc) {
		ConnectionInfo info = new ConnectionInfo();
		info.id = UUID.fromString(doc.getString("id"));
		info.name = doc.getString("name");
		info.host = doc.getString("host");
		info.port = doc.getInteger("port", DEFAULT_PORT);
		info.authenticationMode = AuthenticationMode.valueOf(doc.getString("authenticationMode"));
		info.setUserName(doc.getString("userName"));
		info.setPassword(doc.getString("password"));
		info.setAuthDatabase(doc.getString("authDatabase"));
		if (doc.containsKey("colors"))
			info.colorStore.fromBson(doc.getList("colors", Document.class));
		return info;
	}
}
