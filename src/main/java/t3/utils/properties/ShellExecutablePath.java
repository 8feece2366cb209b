package t3.utils.properties;

/**
 * The path of the mongo shell executable IntelliShell runs, as the settings choose it.
 */
public class ShellExecutablePath {

    /** Where the shell executable is taken from. */
    public enum Source {
        /** The shell shipped with the program. */
        BUNDLED,
        /** The first shell found on the PATH. */
        ON_PATH,
        /** The file the user chose in the preferences. */
        SPECIFIED_PATH
    }

    /**
     * The path of the shell executable to run.
     *
     * @throws ShellExecutableNotFoundException if the chosen source gives no executable
     */
    public static String get() throws ShellExecutableNotFoundException {
        throw new UnsupportedOperationException("gap");
    }
}
