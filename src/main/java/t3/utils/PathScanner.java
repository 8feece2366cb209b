package t3.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.common.base.Strings;

/**
 * Finds programs on the system's search path.
 */
public class PathScanner {

    /** The mongo shell IntelliShell drives. */
    private static final String SHELL_NAME = "mongosh";

    /**
     * The path of the mongo shell executable found on the search path, or null.
     */
    public static String findShell() {
        String[] names = OperatingSystem.isWindows()
                ? new String[] { SHELL_NAME + ".exe", SHELL_NAME + ".cmd" }
                : new String[] { SHELL_NAME };
        for (String dir : Strings.nullToEmpty(System.getenv("PATH")).split(File.pathSeparator)) {
            if (dir.trim().isEmpty()) {
                continue;
            }
            for (String name : names) {
                try {
                    Path candidate = Paths.get(dir.trim(), name);
                    if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                        return candidate.toAbsolutePath().toString();
                    }
                } catch (RuntimeException e) {
                    // an entry that is no valid path holds no shell
                }
            }
        }
        return null;
    }
}
