package t3.utils;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the "os.name" system property.
 */
public class OperatingSystem {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac") || OS_NAME.startsWith("darwin");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }
}
