/*
 * Puts a JavaFxCanvas alone in an SWT shell and checks it by reading screen pixels back and by
 * catching JavaFX mouse events. open waits until the canvas is laid out wider than 200 pixels, so
 * pixel reads and sizes refer to a real area. pixel copies the whole canvas into an SWT image and
 * looks up the colour at one point. waitForPixel retries it until the colour matches or five
 * seconds pass.
 */
package t3.utils.gui.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import t3.dataman.ProgramFixture;
import t3.utils.gui.javafx.javafx.jdk.sources.JavaFxCanvas;

/**
 * The SWT control that shows a JavaFX scene: it draws the scene, follows its own size and passes the
 * mouse on.
 */
class JavaFxCanvasTest {

    private Shell shell;
    private JavaFxCanvas canvas;

    @BeforeEach
    void open() {
        shell = new Shell(ProgramFixture.display());
        shell.setLayout(new FillLayout());
        canvas = new JavaFxCanvas(shell, SWT.NONE);
        shell.setSize(300, 200);
        shell.open();
        ProgramFixture.runUntil(() -> canvas.getSize().x > 200, 5000);
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    /** A scene of a red 100 by 100 square on the background; the scene follows the control's size. */
    private static Scene squareScene(Color background) {
        Pane pane = new Pane(new Rectangle(0, 0, 100, 100));
        ((Rectangle) pane.getChildren().get(0)).setFill(Color.RED);
        // With null radii and insets the fill covers the whole pane, so the background colour
        // shows everywhere outside the square.
        pane.setBackground(new Background(new BackgroundFill(background, null, null)));
        return new Scene(pane);
    }

    private RGB pixel(int x, int y) {
        // The image has the canvas's size; GC and Image hold native resources, so each is disposed
        // as soon as it is no longer needed.
        Image image = new Image(canvas.getDisplay(), canvas.getSize().x, canvas.getSize().y);
        GC gc = new GC(canvas);
        gc.copyArea(image, 0, 0);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        // getPixel gives a raw pixel value, which the palette turns into RGB for the image's
        // depth.
        return data.palette.getRGB(data.getPixel(x, y));
    }

    private void waitForPixel(int x, int y, RGB expected) {
        try {
            ProgramFixture.runUntil(() -> pixel(x, y).equals(expected), 5000);
        } catch (AssertionError e) {
            assertEquals(expected, pixel(x, y));
        }
    }

    @Test
    void drawsTheSceneAndTheSceneThatReplacesIt() {
        canvas.setScene(squareScene(Color.LIME));
        waitForPixel(50, 50, new RGB(255, 0, 0));
        // (200, 150) lies outside the 100 by 100 square, so it shows the background.
        waitForPixel(200, 150, new RGB(0, 255, 0));

        canvas.setScene(squareScene(Color.BLUE));
        // Only the background differs between the two scenes, so this point shows whether the new
        // scene was drawn.
        waitForPixel(200, 150, new RGB(0, 0, 255));
    }

    @Test
    void theSceneFollowsTheControlsSize() {
        Scene scene = squareScene(Color.LIME);
        canvas.setScene(scene);
        shell.setSize(400, 250);
        // Waits until the new shell size has reached the canvas and the scene's width; the height
        // must match as well.
        ProgramFixture.runUntil(() -> canvas.getSize().x > 300 && scene.getWidth() == canvas.getSize().x, 5000);
        assertEquals(canvas.getSize().y, scene.getHeight());
        // (350, 200) is inside the canvas only after it has grown, so green there means the scene
        // was drawn at the new size.
        waitForPixel(350, 200, new RGB(0, 255, 0));
    }

    @Test
    void mouseEventsReachTheSceneWithTheirButtonsAndPlace() {
        Scene scene = squareScene(Color.LIME);
        canvas.setScene(scene);
        // Gives the scene time to show before any event is sent.
        ProgramFixture.spin(200);
        List<String> seen = new ArrayList<>();
        ((Pane) scene.getRoot()).getChildren().get(0).addEventHandler(MouseEvent.ANY, e -> seen.add(e.getEventType() + " "
                + e.getButton() + " " + (int) e.getX() + "," + (int) e.getY() + (e.isPrimaryButtonDown() ? " down" : "")));

        // SWT buttons 1 and 3 and the BUTTON1 state mask during the move must arrive as PRIMARY,
        // SECONDARY and a drag with the primary button down.
        send(SWT.MouseDown, 1, 0, 10, 20);
        send(SWT.MouseMove, 0, SWT.BUTTON1, 12, 22);
        send(SWT.MouseUp, 1, SWT.BUTTON1, 12, 22);
        send(SWT.MouseDown, 3, 0, 30, 40);
        // Four SWT events give five JavaFX events, as the release after the press adds
        // MOUSE_CLICKED.
        ProgramFixture.runUntil(() -> seen.size() >= 5, 5000);

        assertEquals(List.of("MOUSE_PRESSED PRIMARY 10,20 down", "MOUSE_DRAGGED NONE 12,22 down",
                "MOUSE_RELEASED PRIMARY 12,22", "MOUSE_CLICKED PRIMARY 12,22", "MOUSE_PRESSED SECONDARY 30,40"),
                seen.subList(Math.max(0, seen.indexOf("MOUSE_PRESSED PRIMARY 10,20 down")), seen.size()));
    }

    /**
     * Sends an SWT event straight to the canvas's listeners, with no real mouse involved.
     */
    private void send(int type, int button, int stateMask, int x, int y) {
        Event event = new Event();
        event.button = button;
        event.stateMask = stateMask;
        event.x = x;
        event.y = y;
        canvas.notifyListeners(type, event);
    }
}
