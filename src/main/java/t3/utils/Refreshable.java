package t3.utils;

/**
 * A tab whose content can be reloaded from the server.
 */
public interface Refreshable {

    void refresh();
}
