package t3.utils;

/**
 * Finds programs on the system's search path.
 */
public class PathScanner {

    /**
     * The path of the mongo shell executable found on the search path, or null.
     */
    public static String findShell() {
        throw new UnsupportedOperationException("gap");
    }
}
