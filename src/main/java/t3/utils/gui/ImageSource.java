package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Images loaded from the classpath and plain colour tiles. Each image is made once per path (or
 * colour and size) and kept until the display is disposed, so callers must not dispose them.
 */
public final class ImageSource {

    private static final Map<String, Image> images = new HashMap<>();
    private static final Map<List<Object>, Image> colorTiles = new HashMap<>();
    private static Display cacheDisplay;

    private ImageSource() {
    }

    /**
     * The image at the given classpath path, e.g. "/t3/utils/fc/16x16/copy.png". A path that
     * cannot be read gives null (and a logged warning), which SWT widgets take as "no image".
     */
    public static Image getImage(String path) {
        Display display = display();
        if (images.containsKey(path)) {
            return images.get(path);
        }
        Image image = null;
        try (InputStream in = ImageSource.class.getResourceAsStream(path)) {
            if (in == null) {
                Logger.warn("Image resource not found: {}", path);
            } else {
                image = new Image(display, in);
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "Failed to load image resource {}", path);
        }
        images.put(path, image);
        return image;
    }

    /**
     * A width x height image filled with the given colour.
     */
    public static Image getColorTile(Color color, int width, int height) {
        Display display = display();
        RGB rgb = color.getRGB();
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        List<Object> key = List.of(rgb, w, h);
        Image tile = colorTiles.get(key);
        if (tile == null) {
            tile = new Image(display, w, h);
            GC gc = new GC(tile);
            try {
                Color fill = new Color(display, rgb);
                gc.setBackground(fill);
                gc.fillRectangle(0, 0, w, h);
                fill.dispose();
            } finally {
                gc.dispose();
            }
            colorTiles.put(key, tile);
        }
        return tile;
    }

    /** The display the cached images belong to; the caches are emptied when it is disposed. */
    private static Display display() {
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        if (display != cacheDisplay) {
            cacheDisplay = display;
            images.clear();
            colorTiles.clear();
            final Display owner = display;
            display.disposeExec(() -> {
                images.values().stream().filter(i -> i != null && !i.isDisposed()).forEach(Image::dispose);
                colorTiles.values().stream().filter(i -> !i.isDisposed()).forEach(Image::dispose);
                images.clear();
                colorTiles.clear();
                if (cacheDisplay == owner) {
                    cacheDisplay = null;
                }
            });
        }
        return display;
    }
}
