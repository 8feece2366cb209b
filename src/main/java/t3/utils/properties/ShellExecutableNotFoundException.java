package t3.utils.properties;

/**
 * Thrown when the mongo shell executable the settings point at cannot be found.
 */
public class ShellExecutableNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShellExecutableNotFoundException(String message) {
        super(message);
    }
}
