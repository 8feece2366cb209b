package t3.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

/**
 * Text helpers used across the program.
 */
public class StringHelpers {

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final String[] NUMBER_UNITS = {"", "K", "M", "G", "T", "P", "E"};

    public static String nullToEmpty(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String nullOrToString(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Shortens text longer than maxLength by replacing its middle with "...", so that start and
     * end stay readable. "connection-to-server" with 11 gives "conn...rver". Null gives "".
     */
    public static String redactMiddle(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        final String dots = "...";
        if (text.length() <= maxLength || maxLength <= dots.length()) {
            return text;
        }
        int keep = maxLength - dots.length();
        int head = (keep + 1) / 2;
        int tail = keep - head;
        return text.substring(0, head) + dots + text.substring(text.length() - tail);
    }

    /**
     * "word" for a count of 1 (or -1), otherwise "words".
     */
    public static String pluralise(String word, int count) {
        return Math.abs(count) == 1 ? word : word + "s";
    }

    /**
     * Number of lines: 0 for null or empty text, else one more than the number of line feeds.
     */
    public static int countLines(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * The first maxLines lines of text. When lines were cut and addEllipsis is set, a line "..."
     * is added.
     */
    public static String limitToNLines(int maxLines, boolean addEllipsis, String text) {
        if (text == null) {
            return "";
        }
        int pos = -1;
        for (int line = 0; line < maxLines; line++) {
            pos = text.indexOf('\n', pos + 1);
            if (pos < 0) {
                return text;
            }
        }
        if (pos < 0 || pos == text.length() - 1) {
            // maxLines <= 0 cuts everything; a final line feed alone cuts nothing
            if (maxLines > 0) {
                return text;
            }
            return addEllipsis ? "..." : "";
        }
        String result = text.substring(0, pos);
        return addEllipsis ? result + "\n..." : result;
    }

    public static boolean endsWithNewLine(String text) {
        return text != null && text.endsWith("\n");
    }

    /**
     * Removes one line break ("\n" or "\r\n") from the end of text, if there is one.
     */
    public static String trimNewLineAtEnd(String text) {
        if (text == null) {
            return null;
        }
        if (text.endsWith("\r\n")) {
            return text.substring(0, text.length() - 2);
        }
        if (text.endsWith("\n")) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    public static String convertAllCarridgeReturnLineFeedsToLineFeeds(String text) {
        return text == null ? null : text.replace("\r\n", "\n");
    }

    /**
     * Joins at most max items with the separator.
     */
    public static String joinMax(String separator, List<String> items, int max) {
        return String.join(separator, items.subList(0, Math.min(Math.max(max, 0), items.size())));
    }

    /**
     * Null-safe, case-insensitive order; nulls come first, and texts equal but for case are
     * ordered case-sensitively.
     */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int res = String.CASE_INSENSITIVE_ORDER.compare(a, b);
        return res != 0 ? res : a.compareTo(b);
    }

    /**
     * Parses a whole number as a Long and anything else as a Double.
     *
     * @throws NumberFormatException if the text is no number
     */
    public static Number parseNumber(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        String t = text.trim();
        try {
            return Long.valueOf(t);
        } catch (NumberFormatException e) {
            return Double.valueOf(t);
        }
    }

    /**
     * A text resource read as UTF-8, looked up relative to the class (an absolute path starts
     * with "/").
     */
    public static String readTextFileFromResources(Class<?> cls, String path) {
        try (InputStream in = cls.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Resource not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read resource " + path, e);
        }
    }

    /**
     * Writes text as UTF-8 to the file on a daemon thread, then calls onSuccess or, if the write
     * failed, onError. Both run on that thread.
     */
    public static void asyncWriteToFile(String path, String text, Runnable onSuccess, Consumer<Throwable> onError,
            String purpose) {
        new Daemon3TThread(() -> {
            try {
                Files.write(Paths.get(path), nullToEmpty(text).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                Logger.debug(t, "{0}: could not write {1}", purpose, path);
                if (onError != null) {
                    onError.accept(t);
                }
                return;
            }
            if (onSuccess != null) {
                onSuccess.run();
            }
        }, "WriteToFile-" + purpose).start();
    }

    /**
     * E.g. "250 ms", "12.5 s", "3 min 4 s", "2 h 3 min 4 s".
     */
    public static String durationToString(Duration duration) {
        long millis = duration.toMillis();
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60_000) {
            return formatDecimal(millis / 1000.0, 3) + " s";
        }
        long seconds = duration.getSeconds();
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return (h > 0 ? h + " h " : "") + m + " min " + s + " s";
    }

    /**
     * A short, rounded form of a number for axis labels: 950, 1.5K, 12M, 0.25.
     */
    public static String doubleToLossyHumanReadable(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        double abs = Math.abs(value);
        int unit = 0;
        while (abs >= 1000 && unit < NUMBER_UNITS.length - 1) {
            abs /= 1000;
            unit++;
        }
        String sign = value < 0 ? "-" : "";
        return sign + formatDecimal(abs, abs < 10 ? 2 : (abs < 100 ? 1 : 0)) + NUMBER_UNITS[unit];
    }

    /**
     * A whole number with thousands separators: 1234567 gives "1,234,567".
     */
    public static String toHumanReadableLong(Number value) {
        if (value == null) {
            return "";
        }
        long l = (value instanceof Double || value instanceof Float) ? Math.round(value.doubleValue()) : value.longValue();
        return String.format(Locale.ENGLISH, "%,d", l);
    }

    /**
     * A byte count with its unit to two decimals: 1536 gives "1.50 KB", 300 gives "300 B".
     */
    public static String toHumanReadableByteCount(Number bytes) {
        return byteCount(bytes, false);
    }

    /**
     * A rounded byte count for axis labels: 1536 gives "1.5 KB", 123456789 gives "118 MB".
     */
    public static String toHumanReadableApproximateByteCount(Number bytes) {
        return byteCount(bytes, true);
    }

    private static String byteCount(Number bytes, boolean approximate) {
        if (bytes == null) {
            return "";
        }
        double value = bytes.doubleValue();
        double abs = Math.abs(value);
        int unit = 0;
        while (abs >= 1024 && unit < BYTE_UNITS.length - 1) {
            abs /= 1024;
            unit++;
        }
        String sign = value < 0 ? "-" : "";
        if (unit == 0) {
            return sign + formatDecimal(abs, approximate ? 0 : 2) + " " + BYTE_UNITS[0];
        }
        String number = approximate
                ? formatDecimal(abs, abs < 10 ? 1 : 0)
                : String.format(Locale.ENGLISH, "%.2f", abs);
        return sign + number + " " + BYTE_UNITS[unit];
    }

    private static String formatDecimal(double value, int maxFractionDigits) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }
}
