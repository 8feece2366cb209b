package t3.utils.swt;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.OperatingSystem;

/**
 * SWT helpers: resolution scaling, tab folder helpers, small standard widgets, dialogs and
 * remembered window geometry.
 */
public class SwtUtils {

    /** Logical units are pixels at this resolution. */
    private static final float BASE_DPI = 96f;
    private static final int TOOLTIP_LINE_LENGTH = 80;
    private static final String PREF_DONT_ASK = "dont_ask.";

    private static volatile float scale = -1f;
    private static Image informationImage;

    // ---------------------------------------------------------------- scaling

    /**
     * Factor from logical units (pixels at 96 DPI) to the units SWT expects. SWT already scales
     * by the monitor's zoom, so only the part of the resolution it does not cover is applied, and
     * never less than 1.
     */
    private static float scale() {
        float s = scale;
        if (s > 0) {
            return s;
        }
        Display display = Display.getCurrent();
        if (display == null) {
            // Off the UI thread before the first UI-thread call: no scaling is known yet.
            return 1f;
        }
        Point dpi = display.getDPI();
        Monitor monitor = display.getPrimaryMonitor();
        float zoom = monitor != null && monitor.getZoom() > 0 ? monitor.getZoom() / 100f : 1f;
        s = Math.max(1f, (dpi.x / BASE_DPI) / zoom);
        scale = s;
        return s;
    }

    public static int logical2PhysicalX(int logical) {
        return Math.round(logical * scale());
    }

    public static int logical2PhysicalY(int logical) {
        return Math.round(logical * scale());
    }

    public static int physical2LogicalX(int physical) {
        return Math.round(physical / scale());
    }

    public static int physical2LogicalY(int physical) {
        return Math.round(physical / scale());
    }

    // ---------------------------------------------------------------- widgets

    public static boolean isNullOrDisposed(Widget widget) {
        return widget == null || widget.isDisposed();
    }

    /**
     * Enables or disables a tool item; a missing or disposed item is skipped.
     */
    public static void enable(ToolItem item, boolean enabled) {
        if (!isNullOrDisposed(item)) {
            item.setEnabled(enabled);
        }
    }

    /**
     * The selected tab of a tab folder, or null.
     */
    public static TabItem getSelectedTabItem(TabFolder tabFolder) {
        TabItem[] selection = tabFolder.getSelection();
        return selection.length == 0 ? null : selection[0];
    }

    /**
     * The first control of the type among root and its descendants, searched breadth first.
     */
    public static <T> T getFirstControlOfType(Control root, Class<T> type) {
        if (isNullOrDisposed(root)) {
            return null;
        }
        Deque<Control> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            Control control = queue.poll();
            if (type.isInstance(control)) {
                return type.cast(control);
            }
            if (control instanceof Composite) {
                for (Control child : ((Composite) control).getChildren()) {
                    queue.add(child);
                }
            }
        }
        return null;
    }

    /**
     * Puts the caret at a line (from 0) and column (from 0), both kept within the text, and
     * scrolls it into view.
     */
    public static void setCaretOffset(int row, int column, StyledText text) {
        int lineCount = text.getLineCount();
        int line = Math.max(0, Math.min(row, lineCount - 1));
        int lineOffset = text.getOffsetAtLine(line);
        int lineLength = text.getLine(line).length();
        int offset = lineOffset + Math.max(0, Math.min(column, lineLength));
        text.setSelection(offset);
        text.showSelection();
    }

    /**
     * GTK sometimes leaves a tab folder unpainted after its content changed; this lays it out and
     * paints it again. Does nothing on other systems.
     */
    public static void forceRepaintOnLinux(Control control) {
        if (!OperatingSystem.isLinux() || isNullOrDisposed(control)) {
            return;
        }
        if (control instanceof Composite) {
            ((Composite) control).layout(true, true);
        }
        control.redraw();
        control.update();
    }

    /**
     * Fills the rectangle spanned by two points in the GC's background colour. A side of length
     * 0 is drawn thickness wide, so two points on a line give a line.
     */
    public static void drawCustomRectangle(GC gc, Point from, Point to, int thickness) {
        int x = Math.min(from.x, to.x);
        int y = Math.min(from.y, to.y);
        int width = Math.max(Math.abs(to.x - from.x), thickness);
        int height = Math.max(Math.abs(to.y - from.y), thickness);
        gc.fillRectangle(x, y, width, height);
    }

    /**
     * Shows a pop-up menu and disposes it once it has closed and its selection has been handled.
     */
    public static void showPopupMenuAutoDispose(Menu menu) {
        menu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuHidden(MenuEvent e) {
                // The selection of an item arrives after the menu is hidden.
                menu.getDisplay().asyncExec(() -> {
                    if (!menu.isDisposed()) {
                        menu.dispose();
                    }
                });
            }
        });
        menu.setVisible(true);
    }

    /**
     * Breaks long lines of a tooltip at spaces so that no line is longer than 80 characters.
     * Existing line breaks are kept.
     */
    public static String formatToolTip(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            int lineLength = 0;
            String[] words = lines[i].split(" ", -1);
            for (int w = 0; w < words.length; w++) {
                String word = words[w];
                if (w > 0) {
                    if (lineLength > 0 && lineLength + 1 + word.length() > TOOLTIP_LINE_LENGTH) {
                        result.append('\n');
                        lineLength = 0;
                    } else {
                        result.append(' ');
                        lineLength++;
                    }
                }
                result.append(word);
                lineLength += word.length();
            }
        }
        return result.toString();
    }

    /**
     * A small information icon whose tooltip shows the text.
     */
    public static void createInformationIcon(Composite parent, String text) {
        Label icon = new Label(parent, SWT.NONE);
        icon.setImage(getInformationImage(parent.getDisplay()));
        icon.setToolTipText(formatToolTip(text));
    }

    private static synchronized Image getInformationImage(Display display) {
        if (informationImage == null || informationImage.isDisposed()) {
            int size = logical2PhysicalX(16);
            ImageData data = new ImageData(size, size, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
            byte[] alpha = new byte[size * size];
            double radius = size / 2.0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    double dx = x + 0.5 - radius;
                    double dy = y + 0.5 - radius;
                    double coverage = Math.max(0, Math.min(1, radius - Math.sqrt(dx * dx + dy * dy) + 0.5));
                    double fx = (x + 0.5) / size;
                    double fy = (y + 0.5) / size;
                    boolean stem = fx >= 0.42 && fx < 0.58 && fy >= 0.42 && fy < 0.80;
                    boolean dot = fx >= 0.42 && fx < 0.58 && fy >= 0.20 && fy < 0.33;
                    data.setPixel(x, y, stem || dot ? 0xFFFFFF : 0x1E88E5);
                    alpha[y * size + x] = (byte) Math.round(coverage * 255);
                }
            }
            data.alphaData = alpha;
            Image image = new Image(display, data);
            informationImage = image;
            display.disposeExec(image::dispose);
        }
        return informationImage;
    }

    /**
     * A bar at the bottom of a grid-layout parent, filling its width, with the given number of
     * columns for status widgets.
     */
    public static Composite createStatusBar(Composite parent, int numColumns) {
        Composite statusBar = new Composite(parent, SWT.NONE);
        statusBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        statusBar.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(numColumns).margins(4, 2).spacing(8, 0).create());
        return statusBar;
    }

    /**
     * A composite telling that an operation is running, with a running progress bar and, when
     * cancellable, a Cancel button that calls onCancel.
     */
    public static Composite createExecutingPlaceholder(Composite parent, boolean cancellable, Runnable onCancel) {
        Composite placeholder = new Composite(parent, SWT.NONE);
        placeholder.setLayout(DpiGridLayoutFactory.fillDefaults().create());

        Composite content = new Composite(placeholder, SWT.NONE);
        content.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, true).create());
        content.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(5, 10).create());

        Label label = new Label(content, SWT.NONE);
        label.setText("Executing...");
        label.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).create());

        ProgressBar progressBar = new ProgressBar(content, SWT.HORIZONTAL | SWT.INDETERMINATE);
        progressBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).hint(200, SWT.DEFAULT).create());

        if (cancellable) {
            Button cancel = new Button(content, SWT.PUSH);
            cancel.setText("Cancel");
            cancel.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).create());
            cancel.addListener(SWT.Selection, e -> {
                if (onCancel != null) {
                    onCancel.run();
                }
            });
        }
        return placeholder;
    }

    /**
     * A tab holding an executing placeholder. Cancelling calls onCancel and then, when
     * disposeOnCancel is set, closes the tab.
     */
    public static CTabItem createExecutingPlaceholderTab(CTabFolder tabFolder, boolean cancellable,
            boolean disposeOnCancel, Runnable onCancel) {
        CTabItem tabItem = createControlDisposingCTabItem(tabFolder, SWT.NONE);
        tabItem.setText("Executing...");
        tabItem.setControl(createExecutingPlaceholder(tabFolder, cancellable, () -> {
            if (onCancel != null) {
                onCancel.run();
            }
            if (disposeOnCancel && !tabItem.isDisposed()) {
                tabItem.dispose();
            }
        }));
        return tabItem;
    }

    // ---------------------------------------------------------------- tab folders

    /**
     * A tab folder whose tabs close with their close button or a middle click, after asking
     * controls that can be asked (see {@link CTabCloserInquirer}). A closed tab's control is
     * disposed when the tab was made by {@link #createControlDisposingCTabItem}.
     */
    public static CTabFolder createCTabFolderWithCloseTabSupport(Composite parent) {
        CTabFolder tabFolder = new CTabFolder(parent, SWT.BORDER);
        tabFolder.addCTabFolder2Listener(new CTabCloserInquirer());
        tabFolder.addListener(SWT.MouseUp, e -> {
            if (e.button != 2) {
                return;
            }
            CTabItem item = tabFolder.getItem(new Point(e.x, e.y));
            if (item != null && item.getShowClose() && CTabCloserInquirer.mayClose(item)) {
                item.dispose();
            }
        });
        return tabFolder;
    }

    /**
     * A tab that disposes its control when it is disposed.
     */
    public static CTabItem createControlDisposingCTabItem(CTabFolder tabFolder, int style) {
        return disposeControlWithItem(new CTabItem(tabFolder, style));
    }

    /**
     * A tab at the index that disposes its control when it is disposed.
     */
    public static CTabItem createControlDisposingCTabItem(CTabFolder tabFolder, int style, int index) {
        return disposeControlWithItem(new CTabItem(tabFolder, style, index));
    }

    private static CTabItem disposeControlWithItem(CTabItem tabItem) {
        tabItem.addListener(SWT.Dispose, e -> {
            Control control = tabItem.getControl();
            if (!isNullOrDisposed(control)) {
                control.dispose();
            }
        });
        return tabItem;
    }

    /**
     * Closes every tab of the folder and disposes their controls.
     */
    public static void closeAllTabs(CTabFolder tabFolder) {
        if (isNullOrDisposed(tabFolder)) {
            return;
        }
        for (CTabItem tabItem : tabFolder.getItems()) {
            Control control = tabItem.getControl();
            tabItem.dispose();
            if (!isNullOrDisposed(control)) {
                control.dispose();
            }
        }
    }

    /**
     * The tab of the nearest tab folder showing the control (or one of its ancestors), or null.
     */
    public static CTabItem getCTabItemOfControl(Control control) {
        for (Control c = control; !isNullOrDisposed(c); c = c.getParent()) {
            Composite parent = c.getParent();
            if (parent instanceof CTabFolder) {
                for (CTabItem tabItem : ((CTabFolder) parent).getItems()) {
                    if (tabItem.getControl() == c) {
                        return tabItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Selects the tab showing the control, if there is one.
     */
    public static void switchToTabOfControl(Control control) {
        CTabItem tabItem = getCTabItemOfControl(control);
        if (tabItem != null) {
            tabItem.getParent().setSelection(tabItem);
        }
    }

    // ---------------------------------------------------------------- keys

    /**
     * The accelerator as shown to the user, e.g. "Ctrl+R".
     */
    public static String getShortCutString(int accelerator) {
        return SWTKeySupport.convertAcceleratorToKeyStroke(accelerator).format();
    }

    /**
     * Whether the key event is the accelerator: the same modifiers and the same key, letters in
     * either case.
     */
    public static boolean isAccelerator(KeyEvent e, int accelerator) {
        int modifiers = e.stateMask & SWT.MODIFIER_MASK;
        int key = accelerator & SWT.KEY_MASK;
        return modifiers == (accelerator & SWT.MODIFIER_MASK) && lowerCase(e.keyCode) == lowerCase(key);
    }

    private static int lowerCase(int key) {
        return key >= 0 && key <= Character.MAX_VALUE ? Character.toLowerCase(key) : key;
    }

    // ---------------------------------------------------------------- files

    /**
     * Asks for a file to open, then reads it as UTF-8 on a daemon thread. onSuccess gets the
     * path and the text, onError a failure; both run on that thread. Nothing happens when the
     * user cancels.
     */
    public static void asyncOpenFile(Shell shell, String title, String[] filterExtensions, String[] filterNames,
            Consumer<Throwable> onError, BiConsumer<String, String> onSuccess) {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setText(title);
        dialog.setFilterExtensions(filterExtensions);
        dialog.setFilterNames(filterNames);
        String path = dialog.open();
        if (path == null) {
            return;
        }
        new Daemon3TThread(() -> {
            String text;
            try {
                text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)),
                        java.nio.charset.StandardCharsets.UTF_8);
            } catch (Throwable t) {
                Logger.debug(t, "Could not read {0}", path);
                onError.accept(t);
                return;
            }
            onSuccess.accept(path, text);
        }, "OpenFile").start();
    }

    // ---------------------------------------------------------------- dialogs

    /**
     * Asks whether to discard a running operation, with a "Do not ask again" option kept under
     * the key. True when the user discards it (or asked not to be asked again).
     */
    public static boolean showCancelWarning(Shell shell, String key) {
        Preferences prefs = preferences();
        if (prefs.getBoolean(PREF_DONT_ASK + key, false)) {
            return true;
        }
        MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(shell, "Discard Operation",
                "Discard the running operation?\n\n"
                        + "Its results will not be shown. Note that the operation may go on running on the server.",
                "Do not ask again", false, null, null);
        boolean discard = dialog.getReturnCode() == IDialogConstants.OK_ID;
        if (discard && dialog.getToggleState()) {
            prefs.putBoolean(PREF_DONT_ASK + key, true);
            flush(prefs);
        }
        return discard;
    }

    /**
     * Tells that a discarded operation may still run on the server, with a "Do not show again"
     * option.
     */
    public static void showCancelWarning(Shell shell) {
        final String key = "cancel_warning";
        Preferences prefs = preferences();
        if (prefs.getBoolean(PREF_DONT_ASK + key, false)) {
            return;
        }
        MessageDialogWithToggle dialog = MessageDialogWithToggle.open(MessageDialog.INFORMATION, shell,
                "Operation Discarded",
                "The operation has been discarded and its results will not be shown.\n\n"
                        + "Note that it may go on running on the server until it completes.",
                "Do not show again", false, null, null, SWT.NONE);
        if (dialog.getToggleState()) {
            prefs.putBoolean(PREF_DONT_ASK + key, true);
            flush(prefs);
        }
    }

    // ---------------------------------------------------------------- remembered geometry

    /**
     * Restores the shell's size, location and maximized state saved under the key prefix, and
     * saves them again when the shell is disposed. A saved location off every monitor is not
     * used.
     */
    public static void enableRememberSizeLocationMaximized(Shell shell, String prefix) {
        Preferences prefs = preferences();
        int width = prefs.getInt(prefix + "width", -1);
        int height = prefs.getInt(prefix + "height", -1);
        // A shell never sized is shown at 1x1 first, which zero-sizes its controls; trees created later draw no rows.
        shell.setSize(shell.getSize());
        if (width > 0 && height > 0) {
            Rectangle bounds = new Rectangle(prefs.getInt(prefix + "x", 0), prefs.getInt(prefix + "y", 0), width, height);
            boolean onScreen = false;
            for (Monitor monitor : shell.getDisplay().getMonitors()) {
                if (monitor.getClientArea().intersects(bounds)) {
                    onScreen = true;
                    break;
                }
            }
            if (onScreen) {
                shell.setBounds(bounds);
            } else {
                shell.setSize(width, height);
            }
        }
        if (prefs.getBoolean(prefix + "maximized", false)) {
            shell.setMaximized(true);
        }

        // The bounds to save are the last ones the shell had while neither maximized nor minimized.
        Rectangle[] normalBounds = {shell.getMaximized() ? null : shell.getBounds()};
        org.eclipse.swt.widgets.Listener track = e -> {
            if (!shell.getMaximized() && !shell.getMinimized()) {
                normalBounds[0] = shell.getBounds();
            }
        };
        shell.addListener(SWT.Resize, track);
        shell.addListener(SWT.Move, track);
        shell.addListener(SWT.Dispose, e -> {
            if (normalBounds[0] != null) {
                prefs.putInt(prefix + "x", normalBounds[0].x);
                prefs.putInt(prefix + "y", normalBounds[0].y);
                prefs.putInt(prefix + "width", normalBounds[0].width);
                prefs.putInt(prefix + "height", normalBounds[0].height);
            }
            prefs.putBoolean(prefix + "maximized", shell.getMaximized());
            flush(prefs);
        });
    }

    /**
     * Restores the sash form's weights saved under the key prefix, and saves them again when the
     * shell is disposed.
     */
    public static void enableRememberSashWeights(Shell shell, String prefix, SashForm sashForm) {
        Preferences prefs = preferences();
        String saved = prefs.get(prefix + "weights", null);
        if (saved != null) {
            String[] parts = saved.split(",");
            if (parts.length == sashForm.getWeights().length) {
                try {
                    int[] weights = new int[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        weights[i] = Math.max(1, Integer.parseInt(parts[i].trim()));
                    }
                    sashForm.setWeights(weights);
                } catch (NumberFormatException e) {
                    Logger.debug(e, "Ignoring saved sash weights {0}", saved);
                }
            }
        }
        shell.addListener(SWT.Dispose, e -> {
            if (sashForm.isDisposed()) {
                return;
            }
            StringBuilder weights = new StringBuilder();
            for (int weight : sashForm.getWeights()) {
                if (weights.length() > 0) {
                    weights.append(',');
                }
                weights.append(weight);
            }
            prefs.put(prefix + "weights", weights.toString());
            flush(prefs);
        });
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(SwtUtils.class);
    }

    private static void flush(Preferences prefs) {
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            Logger.warn(e, "Could not save user interface settings");
        }
    }

    // ---------------------------------------------------------------- nested types

    /**
     * Accepts names of JavaScript functions: a letter, "_" or "$" first, then letters, digits,
     * "_" or "$", and no reserved word.
     */
    public static class FunctionNameValidator implements IInputValidator {

        private static final Pattern IDENTIFIER = Pattern.compile("[\\p{L}_$][\\p{L}\\p{Nd}_$]*");
        private static final java.util.Set<String> RESERVED = new java.util.HashSet<>(java.util.Arrays.asList(
                "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
                "else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "implements",
                "import", "in", "instanceof", "interface", "let", "new", "null", "package", "private",
                "protected", "public", "return", "static", "super", "switch", "this", "throw", "true", "try",
                "typeof", "var", "void", "while", "with", "yield"));

        @Override
        public String isValid(String newText) {
            String name = newText == null ? "" : newText.trim();
            if (name.isEmpty()) {
                return "The function name must not be empty.";
            }
            if (!IDENTIFIER.matcher(name).matches()) {
                return "The function name must start with a letter, '_' or '$' and contain only letters, digits, '_' and '$'.";
            }
            if (RESERVED.contains(name)) {
                return "'" + name + "' is a reserved word in JavaScript.";
            }
            return null;
        }
    }

    /**
     * Before a tab closes, asks its control whether it may close, if the control can be asked.
     */
    public static class CTabCloserInquirer extends CTabFolder2Adapter {

        /**
         * A tab control that can refuse to be closed, e.g. to keep unsaved changes.
         */
        public interface CanBeAskedWhetherToClose {

            boolean shouldClose();
        }

        @Override
        public void close(CTabFolderEvent event) {
            if (event.item instanceof CTabItem && !mayClose((CTabItem) event.item)) {
                event.doit = false;
            }
        }

        private static boolean mayClose(CTabItem tabItem) {
            Control control = tabItem.getControl();
            return !(control instanceof CanBeAskedWhetherToClose) || ((CanBeAskedWhetherToClose) control).shouldClose();
        }
    }
}
