/*
 * Builds a cascading "Color" submenu with ten push items, one per palette entry, each showing a
 * filled square tile. A separator follows, then a custom item that opens a ColorDialog and a "No
 * Color" item. Every choice ends in onColorPicked, with a new Color built from the RGB, or null
 * for no colour. The tile images are kept in a list and disposed together when the cascade item is
 * disposed.
 */
package t3.utils.swt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A "Color" submenu to pick a colour from a palette or a colour dialog, or to clear it.
 */
public class ColorPickerUtils {

    /**
     * NAMES and PALETTE are parallel: entry i of each labels and colours the same item, so both
     * arrays need the same length.
     */
    private static final String[] NAMES = {"Red", "Orange", "Yellow", "Green", "Teal", "Blue", "Purple", "Pink",
            "Brown", "Gray"};
    private static final RGB[] PALETTE = {new RGB(229, 57, 53), new RGB(251, 140, 0), new RGB(253, 216, 53),
            new RGB(67, 160, 71), new RGB(0, 137, 123), new RGB(30, 136, 229), new RGB(142, 36, 170),
            new RGB(236, 64, 122), new RGB(121, 85, 72), new RGB(117, 117, 117)};

    /**
     * Adds a cascade item "Color" to the menu. Picking a colour hands it to onColorPicked; "No
     * Color" hands it null. current supplies the colour the custom colour dialog starts with; it
     * may be null.
     */
    public static void addColorPickerSubmenu(Menu menu, Consumer<Color> onColorPicked, Colored current) {
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText("Colo&r");
        Menu submenu = new Menu(cascade);
        cascade.setMenu(submenu);

        Display display = menu.getDisplay();
        List<Image> images = new ArrayList<>();
        // Tiles are 16 logical units square, converted to physical pixels by
        // SwtUtils.logical2PhysicalX.
        int size = SwtUtils.logical2PhysicalX(16);

        for (int i = 0; i < PALETTE.length; i++) {
            final RGB rgb = PALETTE[i];
            MenuItem item = new MenuItem(submenu, SWT.PUSH);
            item.setText(NAMES[i]);
            Image image = createTile(display, rgb, size);
            images.add(image);
            item.setImage(image);
            // Each selection builds a fresh Color from the captured RGB, so the consumer never
            // receives a shared instance.
            item.addListener(SWT.Selection, e -> onColorPicked.accept(new Color(rgb)));
        }

        new MenuItem(submenu, SWT.SEPARATOR);

        MenuItem custom = new MenuItem(submenu, SWT.PUSH);
        custom.setText("&Custom Color...");
        custom.addListener(SWT.Selection, e -> {
            ColorDialog dialog = new ColorDialog(menu.getShell());
            dialog.setText("Choose Color");
            // A null current, a null colour or a disposed colour all leave the dialog at its own
            // default starting colour.
            Color preset = current != null ? current.getColor() : null;
            if (preset != null && !preset.isDisposed()) {
                dialog.setRGB(preset.getRGB());
            }
            // open blocks until the dialog closes and yields null on cancel, in which case the
            // callback is not called at all.
            RGB rgb = dialog.open();
            if (rgb != null) {
                onColorPicked.accept(new Color(rgb));
            }
        });

        MenuItem none = new MenuItem(submenu, SWT.PUSH);
        none.setText("&No Color");
        none.addListener(SWT.Selection, e -> onColorPicked.accept(null));

        // The images must outlive the menu items that show them, so they are freed only when the
        // cascade item itself goes.
        cascade.addListener(SWT.Dispose, e -> images.forEach(Image::dispose));
    }

    private static Image createTile(Display display, RGB rgb, int size) {
        Image image = new Image(display, size, size);
        GC gc = new GC(image);
        Color fill = new Color(rgb);
        gc.setBackground(fill);
        gc.fillRectangle(0, 0, size, size);
        gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
        // The outline uses size - 1 so it stays inside the image: a 16-pixel tile gets its border
        // on pixels 0 through 15.
        gc.drawRectangle(0, 0, size - 1, size - 1);
        gc.dispose();
        return image;
    }
}
