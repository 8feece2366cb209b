/*
 * Keeps the program's settings in one string-keyed Properties map, read once from a file under the
 * user's home folder when INSTANCE is created and written back in full by save(). Typed getters
 * parse the stored text through getBoolean, getInt and getEnum and fall back to a default when a
 * key is absent or cannot be parsed. Setters only change the map; the two inner classes share that
 * map and call save() after each change, while the outer setters leave writing to the caller. Task
 * monitor options and "do not ask again" answers build their keys by appending a name to a fixed
 * prefix.
 */
package t3.utils.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.SerializationOption;
import t3.utils.docsview.DocsViewContainer.Views;
import t3.utils.properties.ShellExecutablePath.Source;

/**
 * The program's settings. They are read from a properties file in the user's home folder
 * ({@code ~/.dataman/settings.properties}) when first used and written back by {@link #save()}.
 * Settings that are changed outside the Preferences dialog (the "do not ask again" answers and
 * the IntelliShell toggles) are saved at once.
 */
public final class AppProperties {

    /**
     * The one shared instance. It is created when the class is initialized, so the settings file
     * is read then, and only once.
     */
    public static final AppProperties INSTANCE = new AppProperties();

    /** The task monitor's filter options that are remembered between runs. */
    public enum TaskMonitorOption {
        /**
         * Each constant's name() becomes part of a key under PREFIX_TASK_MONITOR_OPTION, so
         * renaming a constant loses its saved state.
         */
        OP_SLOW,
        OP_ALL,
        OP_NONE,
        OP_UPDATE,
        OP_INSERT,
        OP_QUERY,
        OP_GETMORE,
        OP_REMOVE,
        OP_KILLCURSORS
    }

    /**
     * These are the keys as written in the file. After a key is changed, values saved under the
     * old key are no longer read and the getter returns its default.
     */
    private static final String KEY_SHOW_CONNECTION_MANAGER = "general.showConnectionManagerOnStartup";
    private static final String KEY_ALLOW_MULTIPLE_COLLECTION_TABS = "general.allowMultipleCollectionTabs";
    private static final String KEY_SHOW_DB_IN_COLLECTION_TABS = "general.showDbInCollectionTabs";
    private static final String KEY_INIT_NUM_DOCS = "collectionView.initNumDocs";
    private static final String KEY_DEFAULT_COLLECTION_VIEW = "collectionView.defaultView";
    private static final String KEY_SHOW_PROJECTION_SORT = "collectionView.showProjectionSort";
    private static final String KEY_KEYS_SORT_ORDER_ALPHA = "collectionView.keysSortOrderAlpha";
    private static final String KEY_JSON_VIEW_FORMAT = "collectionView.jsonViewFormat";
    private static final String KEY_DATES_LOCAL_TIMEZONE = "dates.localTimezone";
    private static final String KEY_RICH_CONTENT_WELCOME_PAGE = "online.richContentWelcomePage";
    private static final String KEY_SHELL_SOURCE = "shell.source";
    private static final String KEY_SHELL_PATH = "shell.path";
    private static final String KEY_INTELLISHELL_RETAIN_TABS = "intellishell.retainPreviousResultTabs";
    private static final String KEY_INTELLISHELL_RAW_OUTPUT = "intellishell.showRawShellOutput";
    private static final String PREFIX_TASK_MONITOR_OPTION = "taskMonitor.option.";
    private static final String KEY_TASK_MONITOR_SLOW = "taskMonitor.slowSeconds";
    private static final String KEY_TASK_MONITOR_REFRESH = "taskMonitor.autoRefreshMillis";
    private static final String KEY_SERVER_STATUS_PERIOD = "serverStatus.periodMillis";
    private static final String KEY_SERVER_STATUS_CHARTS = "serverStatus.selectedCharts";
    private static final String PREFIX_DONT_ASK_AGAIN = "dontAskAgain.";

    /**
     * The int getters that use these defaults also use them in place of stored values that are
     * zero or negative.
     */
    private static final int DEFAULT_INIT_NUM_DOCS = 50;
    private static final int DEFAULT_TASK_MONITOR_SLOW_SECONDS = 5;
    private static final int DEFAULT_TASK_MONITOR_REFRESH_MILLIS = 5000;

    private final Path file;
    /**
     * Holds every setting, including those of the inner classes; only save() takes the instance
     * lock.
     */
    private final Properties props = new Properties();
    private final IntelliShellProperties intelliShellProperties = new IntelliShellProperties();
    private final DontAskAgainSettings dontAskAgainSettings = new DontAskAgainSettings();

    private AppProperties() {
        file = Paths.get(System.getProperty("user.home"), ".dataman", "settings.properties");
        // With no file, props stays empty and every getter returns its default.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException | IllegalArgumentException e) {
                Logger.error(e, "Failed to read the settings from {}; using the defaults", file);
                props.clear();
            }
        }
    }

    /**
     * Writes the settings to the properties file.
     */
    public synchronized void save() {
        try {
            // Creates ~/.dataman first, so the first save works before that folder exists.
            Files.createDirectories(file.getParent());
            // The settings are stored to a sibling temp file in the same folder and then moved
            // over the target, so a failure during store leaves the old file whole rather than
            // truncated.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "Settings");
            }
            try {
                // With ATOMIC_MOVE the file is swapped in one rename; on file systems that refuse
                // it, the catch falls back to a plain replacing move.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Failures are only logged: the caller gets no exception, and the changed settings
            // stay in memory.
            Logger.error(e, "Failed to save the settings to {}", file);
        }
    }

    // --- General

    public boolean isShowConnectionManagerOnStartup() {
        return getBoolean(KEY_SHOW_CONNECTION_MANAGER, true);
    }

    /**
     * Like the other outer setters, this only updates the map; nothing reaches the file until
     * save() is called.
     */
    public void setShowConnectionManagerOnStartup(boolean show) {
        setValue(KEY_SHOW_CONNECTION_MANAGER, show);
    }

    public boolean isAllowMultipleCollectionTabs() {
        return getBoolean(KEY_ALLOW_MULTIPLE_COLLECTION_TABS, false);
    }

    public void setAllowMultipleCollectionTabs(boolean allow) {
        setValue(KEY_ALLOW_MULTIPLE_COLLECTION_TABS, allow);
    }

    public boolean isShowDbInCollectionTabs() {
        return getBoolean(KEY_SHOW_DB_IN_COLLECTION_TABS, false);
    }

    public void setShowDbInCollectionTabs(boolean show) {
        setValue(KEY_SHOW_DB_IN_COLLECTION_TABS, show);
    }

    // --- Collection view

    /** The number of documents a collection tab shows per page at first. */
    public int getInitNumDocsInDocsView() {
        int value = getInt(KEY_INIT_NUM_DOCS, DEFAULT_INIT_NUM_DOCS);
        // For example, a stored "0" or "-5" gives 50, and "abc" is logged by getInt and also gives
        // 50.
        return value > 0 ? value : DEFAULT_INIT_NUM_DOCS;
    }

    public void setInitNumDocsInDocsView(int numDocs) {
        setValue(KEY_INIT_NUM_DOCS, numDocs);
    }

    public Views getDefaultCollectionView() {
        // The view is stored by its enum name; a name with no matching constant gives TREE.
        return getEnum(KEY_DEFAULT_COLLECTION_VIEW, Views.class, Views.TREE);
    }

    public void setDefaultCollectionView(Views view) {
        setValue(KEY_DEFAULT_COLLECTION_VIEW, view.name());
    }

    public boolean isShowProjectionSort() {
        return getBoolean(KEY_SHOW_PROJECTION_SORT, false);
    }

    public void setShowProjectionSort(boolean show) {
        setValue(KEY_SHOW_PROJECTION_SORT, show);
    }

    public boolean isKeysSortOrderAlpha() {
        return getBoolean(KEY_KEYS_SORT_ORDER_ALPHA, false);
    }

    public void setKeysSortOrderAlpha(boolean alpha) {
        setValue(KEY_KEYS_SORT_ORDER_ALPHA, alpha);
    }

    public SerializationOption getJsonViewFormat() {
        return getEnum(KEY_JSON_VIEW_FORMAT, SerializationOption.class, SerializationOption.NONE);
    }

    // --- Dates

    /** True to show dates in the local time zone, false to show them in UTC. */
    public boolean isDisplayDatesInLocalTimezone() {
        return getBoolean(KEY_DATES_LOCAL_TIMEZONE, false);
    }

    public void setDisplayDatesInLocalTimezone(boolean local) {
        setValue(KEY_DATES_LOCAL_TIMEZONE, local);
    }

    // --- Online

    public boolean isUseRichContentWelcomePage() {
        return getBoolean(KEY_RICH_CONTENT_WELCOME_PAGE, true);
    }

    public void setUseRichContentWelcomePage(boolean use) {
        setValue(KEY_RICH_CONTENT_WELCOME_PAGE, use);
    }

    // --- Shell

    public Source getShellExecutablePathSource() {
        return getEnum(KEY_SHELL_SOURCE, Source.class, Source.BUNDLED);
    }

    public void setShellExecutablePathSource(Source source) {
        setValue(KEY_SHELL_SOURCE, source.name());
    }

    /** The shell executable chosen by the user, used when the source is SPECIFIED_PATH. */
    public String getMegaShellExecutablePath() {
        // Returns "" when unset, and the setter maps null to "", so this getter does not return
        // null.
        return props.getProperty(KEY_SHELL_PATH, "");
    }

    public void setMegaShellExecutablePath(String path) {
        setValue(KEY_SHELL_PATH, path == null ? "" : path);
    }

    public IntelliShellProperties getIntelliShellProperties() {
        return intelliShellProperties;
    }

    // --- Task monitor

    /** Turns the option on if it is off and off if it is on. */
    public void taskMonitorToggleOption(TaskMonitorOption option) {
        // Reads the current value, false when absent, and stores its negation: an absent OP_SLOW
        // becomes "true". The file is not saved here.
        setValue(PREFIX_TASK_MONITOR_OPTION + option.name(), !taskMonitorOptionIsSet(option));
    }

    public boolean taskMonitorOptionIsSet(TaskMonitorOption option) {
        return getBoolean(PREFIX_TASK_MONITOR_OPTION + option.name(), false);
    }

    /** Operations running longer than this many seconds count as slow. */
    public int getTaskMonitorSlowDefinition() {
        int value = getInt(KEY_TASK_MONITOR_SLOW, DEFAULT_TASK_MONITOR_SLOW_SECONDS);
        return value > 0 ? value : DEFAULT_TASK_MONITOR_SLOW_SECONDS;
    }

    /** The task monitor's auto refresh period in milliseconds. */
    public int getTaskMonitorAutoRefreshPeriod() {
        int value = getInt(KEY_TASK_MONITOR_REFRESH, DEFAULT_TASK_MONITOR_REFRESH_MILLIS);
        return value > 0 ? value : DEFAULT_TASK_MONITOR_REFRESH_MILLIS;
    }

    // --- Server status charts

    /** The ids of the charts last chosen; empty if none were saved. */
    public List<Integer> getServerStatusSelectedCharts() {
        List<Integer> charts = new ArrayList<>();
        // Splitting "" yields one empty part, which the isEmpty check skips, so an unset key gives
        // an empty list. For example, "1, 3,x" gives [1, 3] and a warning for x.
        for (String part : props.getProperty(KEY_SERVER_STATUS_CHARTS, "").split(",")) {
            try {
                if (!part.trim().isEmpty()) {
                    charts.add(Integer.valueOf(part.trim()));
                }
            } catch (NumberFormatException e) {
                Logger.warn("Ignoring chart id {} in the settings", part);
            }
        }
        return charts;
    }

    /** The refresh period of the charts in milliseconds; 0 if none was saved. */
    public int getServerStatusPeriodMillis() {
        // Unlike the other int getters, this returns a stored zero or negative value unchanged; 0
        // comes back only when the key is absent or not a number.
        return getInt(KEY_SERVER_STATUS_PERIOD, 0);
    }

    public void setServerStatusProperties(int periodMillis, Collection<Integer> selectedCharts) {
        setValue(KEY_SERVER_STATUS_PERIOD, periodMillis);
        // Ids are joined with bare commas, and the reader trims each part. An empty collection
        // stores "", which reads back as an empty list.
        setValue(KEY_SERVER_STATUS_CHARTS,
                selectedCharts.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }

    public DontAskAgainSettings getDontAskAgainSettings() {
        return dontAskAgainSettings;
    }

    // --- Nested settings

    /** IntelliShell's toolbar toggles; each change is saved at once. */
    public final class IntelliShellProperties {

        /**
         * Only the enclosing instance creates this, so it reads and writes the same props map.
         */
        private IntelliShellProperties() {
        }

        public boolean getRetainPreviousResultTabs() {
            return getBoolean(KEY_INTELLISHELL_RETAIN_TABS, false);
        }

        public void setRetainPreviousResultTabs(boolean retain) {
            setValue(KEY_INTELLISHELL_RETAIN_TABS, retain);
            // Saves after each toggle, so the choice survives even if save() is not called later.
            save();
        }

        public boolean getShowRawShellOutput() {
            return getBoolean(KEY_INTELLISHELL_RAW_OUTPUT, false);
        }

        public void setShowRawShellOutput(boolean show) {
            setValue(KEY_INTELLISHELL_RAW_OUTPUT, show);
            save();
        }
    }

    /**
     * The answers remembered by "do not ask again" dialogs: for each dialog key, the index of the
     * button chosen. Each change is saved at once.
     */
    public final class DontAskAgainSettings {

        private DontAskAgainSettings() {
        }

        /** The remembered button index, or -1 if none is remembered for the key. */
        public int get(String key) {
            // Gives -1 when the key is absent and also when its value is not a number.
            return getInt(PREFIX_DONT_ASK_AGAIN + key, -1);
        }

        public void set(String key, int buttonIndex) {
            setValue(PREFIX_DONT_ASK_AGAIN + key, buttonIndex);
            save();
        }

        public boolean contains(String key) {
            // True whenever the key exists, even if its value is not a number; in that case get
            // still returns -1.
            return props.containsKey(PREFIX_DONT_ASK_AGAIN + key);
        }

        public void remove(String key) {
            // Removing a key that is not there changes nothing in the map, yet the file is still
            // rewritten.
            props.remove(PREFIX_DONT_ASK_AGAIN + key);
            save();
        }
    }

    // --- Typed access to the properties

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = props.getProperty(key);
        // parseBoolean accepts "true" in any letter case; any other text, including a misspelling,
        // gives false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private int getInt(String key, int defaultValue) {
        String value = props.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Trimming accepts numbers with spaces around them, as in " 50 " from a hand-edited
            // file.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Logger.warn("Setting {} is not a number: {}", key, value);
            return defaultValue;
        }
    }

    private <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
        String value = props.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Enum.valueOf is case-sensitive, so "tree" is logged and gives the default rather
            // than TREE.
            return Enum.valueOf(type, value.trim());
        } catch (IllegalArgumentException e) {
            Logger.warn("Setting {} has an unknown value: {}", key, value);
            return defaultValue;
        }
    }

    private void setValue(String key, Object value) {
        // Numbers and booleans are stored as their decimal or "true"/"false" text, which is what
        // getInt and getBoolean parse back.
        props.setProperty(key, String.valueOf(value));
    }
}
