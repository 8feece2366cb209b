package t3.utils.connman;

import java.util.UUID;

import org.eclipse.swt.graphics.Color;

/**
 * The saved settings of a connection: name, servers, authentication and colours.
 */
public class ConnectionInfo {

	/**
	 * How a connection authenticates.
	 */
	public enum AuthenticationMode {
		KERBEROS,
		LDAP
	}

	/**
	 * The colours chosen for a connection and for its databases, collections and indexes.
	 */
	public static class ColorStore {

		/**
		 * The colour of the item at path (database, collection, index name), or of the connection
		 * itself for an empty path; null if none was chosen.
		 */
		public Color getColor(String... path) {
			throw new UnsupportedOperationException("gap");
		}

		/**
		 * Sets the colour of the connection itself.
		 */
		public void setColor(Color color) {
			throw new UnsupportedOperationException("gap");
		}
	}

	protected String name;

	/**
	 * A copy of source, e.g. to connect to a single member of its replica set.
	 */
	public ConnectionInfo(ConnectionInfo source) {
		throw new UnsupportedOperationException("gap");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UUID getId() {
		throw new UnsupportedOperationException("gap");
	}

	public ColorStore getColorStore() {
		throw new UnsupportedOperationException("gap");
	}

	public AuthenticationMode getAuthenticationMode() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * A short description for labels, e.g. the name and host.
	 */
	public String toShortString() {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * All settings as text for the log, without passwords.
	 */
	public String toDumpString() {
		throw new UnsupportedOperationException("gap");
	}
}
