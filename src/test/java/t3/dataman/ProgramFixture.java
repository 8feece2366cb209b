package t3.dataman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import t3.dataman.gui.AppWindow;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.ConnectionInfo;
import t3.utils.properties.AppProperties;

/**
 * Test helper: the program's window as Main creates it, the stand-in server on a free port, and ways to
 * drive menus and dialogs the way a user would. All calls run on the one UI thread of the test JVM.
 */
public final class ProgramFixture {

    private static Display display;
    /** The one shell action waiting for its shell; a new window drops one left over by a failed test. */
    private static Runnable pendingShellAction;

    private ProgramFixture() {
    }

    public static Display display() {
        if (display == null || display.isDisposed()) {
            display = new Display();
        }
        return display;
    }

    /** Creates and opens the main window as Main does, without the connect dialog at start. */
    public static AppWindow openWindow() {
        pendingShellAction = null;
        AppProperties.INSTANCE.setShowConnectionManagerOnStartup(false);
        AppWindow window = Main.createWindow(display());
        window.open();
        spin(100);
        return window;
    }

    /** Connects the window to the stand-in server at the port, through the program's controller, and waits for the tree. */
    public static void connect(AppWindow window, int port) {
        ConnectionInfo info = new ConnectionInfo();
        info.setName("stand-in");
        info.setHost("127.0.0.1");
        info.setPort(port);
        window.controller.connectTo(info);
        runUntil(() -> window.getOpenConnectionsTree().getConnTree().getItemCount() > 0, 10000);
    }

    /** The collection of the database under the window's first connection, once the expanded database has read it. */
    public static CollectionNode collectionNode(AppWindow window, String database, String name) {
        DatabaseNode db = ((ConnectionNode) window.getOpenConnectionsTree().getConnTree().getItem(0).getData())
                .getDatabase(database);
        window.getOpenConnectionsTree().getConnTreeViewer().expandToLevel(db, 1);
        runUntil(() -> db.getCollections().stream().anyMatch(c -> c.getName().equals(name)), 5000);
        return db.getCollections().stream().filter(c -> c.getName().equals(name)).findFirst().get();
    }

    /** Selects the node in the window's connection tree as a click would. */
    public static void selectNode(AppWindow window, Object node) {
        window.getOpenConnectionsTree().getConnTreeViewer().setSelection(new StructuredSelection(node), true);
        select(window.getOpenConnectionsTree().getConnTree());
    }

    /** Shows the control's popup menu as a right-click would and clicks its item with the label. */
    public static void selectPopupItem(Control control, String text) {
        Menu menu = control.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        select(Arrays.stream(menu.getItems()).filter(i -> label(i).equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no popup item " + text)));
    }

    /** Presses and releases the middle button on the tab's header, as a user does to close it. */
    public static void middleClick(CTabItem item) {
        Rectangle bounds = item.getBounds();
        Control folder = item.getParent();
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event event = new Event();
            event.button = 2;
            event.x = bounds.x + bounds.width / 2;
            event.y = bounds.y + bounds.height / 2;
            folder.notifyListeners(type, event);
        }
    }

    /** Runs the event loop for the given time. */
    public static void spin(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display().readAndDispatch()) {
                sleepBriefly();
            }
        }
    }

    /** Runs the event loop until the condition holds; fails after the timeout. */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            if (!display().readAndDispatch()) {
                sleepBriefly();
            }
        }
    }

    private static void sleepBriefly() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The menu item reached through the menu bar by its texts, e.g. ("Help", "About"); accelerators are ignored. */
    public static MenuItem menuItem(Shell shell, String... path) {
        Menu menu = shell.getMenuBar();
        MenuItem item = null;
        for (String text : path) {
            if (menu == null) {
                throw new AssertionError("no menu at " + text + " of " + Arrays.toString(path));
            }
            notify(menu, SWT.Show);
            item = Arrays.stream(menu.getItems())
                    .filter(i -> label(i).equals(text))
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("no menu item " + text + " of " + Arrays.toString(path)));
            menu = item.getMenu();
        }
        return item;
    }

    /** A menu item's text without its mnemonic and accelerator. */
    public static String label(MenuItem item) {
        String text = item.getText();
        int tab = text.indexOf('\t');
        return (tab >= 0 ? text.substring(0, tab) : text).replace("&", "");
    }

    /** Selects a widget as a click would. */
    public static void select(Widget widget) {
        notify(widget, SWT.Selection);
    }

    private static void notify(Widget widget, int type) {
        Event event = new Event();
        event.widget = widget;
        widget.notifyListeners(type, event);
    }

    /**
     * Arranges for the action to run on the next shell that opens after this call, e.g. a modal dialog that the
     * next click opens (the click blocks until that dialog closes).
     */
    public static void whenShellOpens(Consumer<Shell> action) {
        Display d = display();
        List<Shell> before = Arrays.asList(d.getShells());
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            if (pendingShellAction != poll[0]) {
                return;
            }
            for (Shell s : d.getShells()) {
                if (!before.contains(s) && !s.isDisposed() && s.isVisible()) {
                    pendingShellAction = null;
                    action.accept(s);
                    return;
                }
            }
            d.timerExec(20, poll[0]);
        };
        pendingShellAction = poll[0];
        d.timerExec(20, poll[0]);
    }

    /** The first control of the given type and, where a text is given, with that text, below the parent. */
    public static <T extends Control> T find(Control parent, Class<T> type, String text) {
        if (type.isInstance(parent) && (text == null || text.equals(textOf(parent)))) {
            return type.cast(parent);
        }
        if (parent instanceof org.eclipse.swt.widgets.Composite) {
            for (Control child : ((org.eclipse.swt.widgets.Composite) parent).getChildren()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every control of the given type below the parent, the parent included. */
    public static <T extends Control> List<T> findAll(Control parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(parent)) {
            found.add(type.cast(parent));
        }
        if (parent instanceof org.eclipse.swt.widgets.Composite) {
            for (Control child : ((org.eclipse.swt.widgets.Composite) parent).getChildren()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }

    /** The texts of every label below the parent. */
    public static List<String> labelTexts(Control parent) {
        List<String> texts = new ArrayList<>();
        for (org.eclipse.swt.widgets.Label label : findAll(parent, org.eclipse.swt.widgets.Label.class)) {
            texts.add(label.getText());
        }
        return texts;
    }

    private static String textOf(Control control) {
        try {
            Object text = control.getClass().getMethod("getText").invoke(control);
            return text == null ? null : text.toString().replace("&", "");
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
