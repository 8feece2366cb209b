package t3.utils;

import t3.utils.connman.Connection;

/**
 * A tab bound to a connection, and possibly to one database and collection of it.
 */
public interface Connected {

    Connection getConnection();

    String getDatabase();

    /**
     * Null when the tab is not bound to one collection.
     */
    default String getCollection() {
        return null;
    }

    /**
     * Whether the tab is closed when its connection closes.
     */
    default boolean closeOnConnectionClose() {
        return true;
    }
}
