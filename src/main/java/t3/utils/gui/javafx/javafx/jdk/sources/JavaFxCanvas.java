package t3.utils.gui.javafx.javafx.jdk.sources;

import java.lang.reflect.Field;
import java.nio.IntBuffer;

import javafx.application.Platform;
import javafx.scene.Scene;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.pmw.tinylog.Logger;

import com.sun.javafx.cursor.CursorFrame;
import com.sun.javafx.embed.AbstractEvents;
import com.sun.javafx.embed.EmbeddedSceneInterface;
import com.sun.javafx.embed.EmbeddedStageInterface;
import com.sun.javafx.embed.HostInterface;
import com.sun.javafx.stage.EmbeddedWindow;

/**
 * An SWT control showing a JavaFX scene.
 * <p>
 * JavaFX runs in its embedded mode: the first control starts the JavaFX toolkit on the SWT thread,
 * which from then on is also the JavaFX application thread, and JavaFX's GTK event handler passes
 * every event that is not for a JavaFX window on to SWT's. The scene lives in an embedded window
 * that renders off screen; each frame JavaFX renders is painted on this control, and the control's
 * size, place, focus and mouse events are passed to the scene. Keys, cursor shapes, drag and drop and
 * focus traversal are not passed either way: the charts shown here need none of them.
 */
public class JavaFxCanvas extends Composite {

    private static boolean toolkitStarted;

    /** Kept for the renderer's thread, which may call after the control is disposed. */
    private final Display swtDisplay;
    private EmbeddedWindow window;
    private EmbeddedStageInterface stagePeer;
    private EmbeddedSceneInterface scenePeer;
    private Image frame;
    private Point location = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

    public JavaFxCanvas(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        swtDisplay = getDisplay();
        startToolkit(swtDisplay);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

        addPaintListener(e -> {
            Image image = renderFrame();
            if (image != null)
                e.gc.drawImage(image, 0, 0);
        });
        addListener(SWT.Resize, e -> sendSize());
        addListener(SWT.FocusIn, e -> {
            if (stagePeer != null)
                stagePeer.setFocused(true, AbstractEvents.FOCUSEVENT_ACTIVATED);
        });
        addListener(SWT.FocusOut, e -> {
            if (stagePeer != null)
                stagePeer.setFocused(false, AbstractEvents.FOCUSEVENT_DEACTIVATED);
        });
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseEnter, SWT.MouseExit })
            addListener(type, this::sendMouseEvent);
        addDisposeListener(e -> {
            if (window != null)
                window.hide();
            if (frame != null)
                frame.dispose();
        });
    }

    /**
     * Starts JavaFX on the SWT thread, once for the program.
     */
    private static void startToolkit(Display display) {
        if (toolkitStarted)
            return;
        toolkitStarted = true;
        System.setProperty("javafx.embed.isEventThread", "true");
        System.setProperty("javafx.embed.eventProc", String.valueOf(swtEventProc(display)));
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        // In embedded mode startup runs on, and returns to, the calling thread.
        Platform.startup(() -> Logger.debug("JavaFX started on the SWT thread"));
        thread.setName(name);
        // Hiding the last embedded window must not end JavaFX: it can't be started again.
        Platform.setImplicitExit(false);
    }

    /**
     * SWT's GTK event handler, which JavaFX's handler calls for the events of SWT's windows; 0 if
     * this SWT has none.
     */
    private static long swtEventProc(Display display) {
        try {
            Field field = Display.class.getDeclaredField("eventProc");
            field.setAccessible(true);
            return ((Number) field.get(display)).longValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.warn(e, "SWT's event handler not found");
            return 0;
        }
    }

    /**
     * Shows the scene in the control, replacing the one shown before.
     */
    public void setScene(Scene scene) {
        checkWidget();
        if (window == null) {
            window = new EmbeddedWindow(new Host());
            window.setScene(scene);
            window.show();
        } else {
            window.setScene(scene);
        }
        sendSize();
    }

    private void sendSize() {
        Point size = getSize();
        if (stagePeer != null) {
            stagePeer.setSize(size.x, size.y);
            sendLocation();
        }
        if (scenePeer != null)
            scenePeer.setSize(size.x, size.y);
    }

    /**
     * Tells the window where it is on the screen, for the popups (tooltips) the scene opens.
     */
    private void sendLocation() {
        Point now = toDisplay(0, 0);
        if (stagePeer != null && !now.equals(location)) {
            location = now;
            stagePeer.setLocation(now.x, now.y);
        }
    }

    /**
     * The latest frame JavaFX has rendered, or the one before if there is no new one of this size.
     */
    private Image renderFrame() {
        Point size = getSize();
        if (scenePeer == null || size.x <= 0 || size.y <= 0)
            return frame;
        IntBuffer pixels = IntBuffer.allocate(size.x * size.y);
        if (!scenePeer.getPixels(pixels, size.x, size.y))
            return frame;
        // The pixels are ARGB (premultiplied); the scene is opaque, so alpha is left out.
        ImageData data = new ImageData(size.x, size.y, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        data.setPixels(0, 0, size.x * size.y, pixels.array(), 0);
        if (frame != null)
            frame.dispose();
        frame = new Image(getDisplay(), data);
        return frame;
    }

    private void sendMouseEvent(Event e) {
        if (scenePeer == null)
            return;
        sendLocation();
        int buttons = e.stateMask & SWT.BUTTON_MASK;
        // stateMask holds the buttons down before the event.
        if (e.type == SWT.MouseDown)
            buttons |= buttonMask(e.button);
        else if (e.type == SWT.MouseUp)
            buttons &= ~buttonMask(e.button);
        int type;
        switch (e.type) {
        case SWT.MouseDown:
            type = AbstractEvents.MOUSEEVENT_PRESSED;
            break;
        case SWT.MouseUp:
            type = AbstractEvents.MOUSEEVENT_RELEASED;
            break;
        case SWT.MouseEnter:
            type = AbstractEvents.MOUSEEVENT_ENTERED;
            break;
        case SWT.MouseExit:
            type = AbstractEvents.MOUSEEVENT_EXITED;
            break;
        default:
            type = buttons != 0 ? AbstractEvents.MOUSEEVENT_DRAGGED : AbstractEvents.MOUSEEVENT_MOVED;
        }
        int button = e.type == SWT.MouseDown || e.type == SWT.MouseUp ? fxButton(e.button)
                : AbstractEvents.MOUSEEVENT_NONE_BUTTON;
        Point screen = toDisplay(e.x, e.y);
        scenePeer.mouseEvent(type, button, (buttons & SWT.BUTTON1) != 0, (buttons & SWT.BUTTON2) != 0,
                (buttons & SWT.BUTTON3) != 0, false, false, e.x, e.y, screen.x, screen.y,
                (e.stateMask & SWT.SHIFT) != 0, (e.stateMask & SWT.CTRL) != 0, (e.stateMask & SWT.ALT) != 0,
                (e.stateMask & SWT.COMMAND) != 0, e.type == SWT.MouseDown && e.button == 3);
    }

    private static int buttonMask(int button) {
        switch (button) {
        case 1:
            return SWT.BUTTON1;
        case 2:
            return SWT.BUTTON2;
        case 3:
            return SWT.BUTTON3;
        default:
            return 0;
        }
    }

    private static int fxButton(int button) {
        switch (button) {
        case 1:
            return AbstractEvents.MOUSEEVENT_PRIMARY_BUTTON;
        case 2:
            return AbstractEvents.MOUSEEVENT_MIDDLE_BUTTON;
        case 3:
            return AbstractEvents.MOUSEEVENT_SECONDARY_BUTTON;
        default:
            return AbstractEvents.MOUSEEVENT_NONE_BUTTON;
        }
    }

    /**
     * The embedded window's side of the control. JavaFX calls it on its thread (the SWT thread),
     * except repaint, which its renderer calls.
     */
    private class Host implements HostInterface {

        @Override
        public void setEmbeddedStage(EmbeddedStageInterface stage) {
            stagePeer = stage;
            location = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
            if (stage != null && !isDisposed())
                sendSize();
        }

        @Override
        public void setEmbeddedScene(EmbeddedSceneInterface scene) {
            scenePeer = scene;
            if (scene != null && !isDisposed()) {
                scene.setPixelScaleFactors(1, 1);
                sendSize();
            }
        }

        @Override
        public boolean requestFocus() {
            return !isDisposed() && setFocus();
        }

        @Override
        public boolean traverseFocusOut(boolean forward) {
            return false;
        }

        @Override
        public void repaint() {
            if (!swtDisplay.isDisposed())
                swtDisplay.asyncExec(() -> {
                    if (!isDisposed())
                        redraw();
                });
        }

        @Override
        public void setPreferredSize(int width, int height) {
            // The control's size is set by its parent's layout.
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The scene follows the control, not the other way round.
        }

        @Override
        public void setCursor(CursorFrame cursorFrame) {
            // The control keeps SWT's cursor.
        }

        @Override
        public boolean grabFocus() {
            return false;
        }

        @Override
        public void ungrabFocus() {
            // No grab is taken.
        }
    }
}
