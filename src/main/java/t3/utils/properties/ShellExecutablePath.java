package t3.utils.properties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.common.base.Strings;

import t3.utils.OperatingSystem;
import t3.utils.PathScanner;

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
        AppProperties props = AppProperties.INSTANCE;
        String path;
        switch (props.getShellExecutablePathSource()) {
        case BUNDLED:
            path = bundledShell().toString();
            break;
        case ON_PATH:
            path = PathScanner.findShell();
            if (path == null) {
                throw new ShellExecutableNotFoundException("No 'mongosh' executable was found on the PATH.");
            }
            break;
        default:
            path = Strings.nullToEmpty(props.getMegaShellExecutablePath()).trim();
            if (path.isEmpty()) {
                throw new ShellExecutableNotFoundException("No shell executable is set.");
            }
        }
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file) || !Files.isExecutable(file)) {
            throw new ShellExecutableNotFoundException("The shell executable '" + path + "' cannot be found.");
        }
        return path;
    }

    /**
     * The shell installed beside the program: mongosh/node_modules/.bin/mongosh in the folder
     * that holds the program's classes folder or jar (npm install --prefix that/mongosh).
     */
    private static Path bundledShell() throws ShellExecutableNotFoundException {
        Path programLocation;
        try {
            programLocation = Paths.get(ShellExecutablePath.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new ShellExecutableNotFoundException("The program's folder cannot be found: " + e.getMessage());
        }
        return programLocation.toAbsolutePath().getParent().resolve("mongosh").resolve("node_modules").resolve(".bin")
                .resolve(OperatingSystem.isWindows() ? "mongosh.cmd" : "mongosh");
    }
}
