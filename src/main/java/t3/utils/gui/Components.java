/*
 * Builds small SWT pieces: a grid layout without margins, and a flat tool bar holding one
 * information button whose text appears in a JFace tooltip. The button takes its icon from a
 * shared 16x16 copy of the system information icon, kept in a static field and made again when it
 * is missing, disposed or belongs to another display. Each copy is disposed together with the
 * display it was made on. When the display offers no system icon, the button shows a question mark
 * instead.
 */
package t3.utils.gui;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Small helpers for building SWT widgets.
 */
public final class Components {

    private static final int INFO_ICON_SIZE = 16;

    /**
     * Shared by every info button; the display it was made on disposes it, so it must not be
     * disposed elsewhere.
     */
    private static Image infoIcon;

    private Components() {
    }

    /**
     * A grid layout with the given number of columns and no margins; spacing stays at SWT's
     * default.
     */
    public static GridLayout zeroMarginGridLayout(int numColumns) {
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        return layout;
    }

    /**
     * A small tool bar with an information button whose text appears, wrapped at the given width
     * in pixels, when the mouse rests on it or it is clicked.
     */
    public static ToolBar createInfoButton(Composite parent, final String text, final int width) {
        final ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        Image image = getInfoIcon(parent.getDisplay());
        if (image != null) {
            item.setImage(image);
        } else {
            item.setText("?");
        }

        // The false argument leaves activation to JFace, so the tip opens by itself when the mouse
        // rests on the tool bar; NO_RECREATE keeps one tip shell while the mouse stays over it.
        final ToolTip toolTip = new ToolTip(toolBar, ToolTip.NO_RECREATE, false) {
            @Override
            protected Composite createToolTipContentArea(Event event, Composite tipParent) {
                Display display = tipParent.getDisplay();
                Composite area = new Composite(tipParent, SWT.NONE);
                GridLayout layout = new GridLayout(1, false);
                layout.marginWidth = 6;
                layout.marginHeight = 6;
                area.setLayout(layout);
                area.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

                Label label = new Label(area, SWT.WRAP);
                label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
                label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
                label.setText(text);
                GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
                // Caps the label at the given width. Short text keeps its natural one-line width:
                // text 150 px wide with a width of 300 gives 150. Text 800 px wide is held to 300
                // and wraps because of SWT.WRAP.
                data.widthHint = Math.min(width, label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
                label.setLayoutData(data);
                return area;
            }
        };
        // The tip opens after a 200 ms rest; a hide delay of 0 turns off the timed hide, so it
        // stays up until the mouse leaves.
        toolTip.setPopupDelay(200);
        toolTip.setHideDelay(0);
        // A click shows the tip at once, at the tool bar's height as y (the location is relative
        // to the tool bar), so it opens just below the button.
        item.addListener(SWT.Selection, e -> toolTip.show(new Point(0, toolBar.getSize().y)));
        return toolBar;
    }

    /** The system information icon scaled to 16x16, made once per display. */
    private static Image getInfoIcon(Display display) {
        // An image can only be drawn on its own device, so a new copy is made when none exists
        // yet, when it was disposed, or when it was made for another display.
        if (infoIcon == null || infoIcon.isDisposed() || infoIcon.getDevice() != display) {
            Image system = display.getSystemImage(SWT.ICON_INFORMATION);
            if (system == null) {
                // Nothing is cached here, so the next call tries again; the caller then falls back
                // to the "?" text.
                return null;
            }
            infoIcon = new Image(display, system.getImageData().scaledTo(INFO_ICON_SIZE, INFO_ICON_SIZE));
            // The local holds on to this exact image, so the dispose task still frees it after the
            // field is replaced by a copy for another display.
            final Image created = infoIcon;
            display.disposeExec(created::dispose);
        }
        return infoIcon;
    }
}
