package t3.utils.gui;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A menu item that shows its accelerator after its text. The accelerator can also be shown
 * without being bound, for keys that a widget handles itself.
 */
public class AccMenuItem extends MenuItem {

    private static final String BLANK_IMAGE = "/t3/utils/blank-16x16.png";

    private String label = "";
    private int shownAccelerator;

    public AccMenuItem(Menu parent, int style) {
        super(parent, style);
    }

    @Override
    protected void checkSubclass() {
        // Subclassing MenuItem is intended here.
    }

    @Override
    public void setText(String text) {
        label = text == null ? "" : text;
        updateText();
    }

    @Override
    public void setAccelerator(int accelerator) {
        setAccelerator(accelerator, true);
    }

    /**
     * Shows the accelerator after the text. If bind is false the key is only shown and the item
     * does not react to it. An accelerator of 0 removes both.
     */
    public void setAccelerator(int accelerator, boolean bind) {
        shownAccelerator = accelerator;
        super.setAccelerator(bind ? accelerator : 0);
        updateText();
    }

    /**
     * Gives the item a blank 16x16 image, so its text lines up with items that have icons.
     */
    public void setImageBlank() {
        setImage(ImageSource.getImage(BLANK_IMAGE));
    }

    private void updateText() {
        if (shownAccelerator == 0) {
            super.setText(label);
        } else {
            super.setText(label + '\t' + LegacyActionTools.convertAccelerator(shownAccelerator));
        }
    }
}
