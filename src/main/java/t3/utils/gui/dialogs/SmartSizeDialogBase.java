package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for the program's dialogs. After the widgets are made, updateContents() fills them from
 * the dialog's data, and only then is the dialog sized, so it fits what it really shows. The
 * size is kept within the monitor the dialog opens on.
 */
public class SmartSizeDialogBase extends Dialog {

    /** Largest share of the monitor's client area a dialog takes at first. */
    private static final double MAX_SCREEN_SHARE = 0.9;
    private static final int MIN_WIDTH = 300;

    private String shellText;

    public SmartSizeDialogBase(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Sets the title of the dialog window. It may be called before the dialog is created.
     */
    public void setShellText(String text) {
        shellText = text;
        Shell shell = getShell();
        if (shell != null && !shell.isDisposed()) {
            shell.setText(text == null ? "" : text);
        }
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (shellText != null) {
            newShell.setText(shellText);
        }
    }

    @Override
    public void create() {
        super.create();
        updateContents();
        // Sized again now that the widgets hold their real content.
        initializeBounds();
    }

    /**
     * Fills the widgets from the dialog's data. Called once after the widgets are made and before
     * the dialog is sized. Subclasses fill their widgets here; this base lays the contents out
     * again so that changed texts get their room.
     */
    protected void updateContents() {
        Shell shell = getShell();
        if (shell != null && !shell.isDisposed()) {
            shell.layout(true, true);
        }
    }

    /**
     * Adds a gap that takes the free width of the button bar, so the buttons made before it sit
     * on the left and those made after it on the right. Call it from
     * createButtonsForButtonBar; the button bar must fill the dialog's width for the gap to grow.
     */
    protected void addButtonBarPadding(Composite parent) {
        Label padding = new Label(parent, SWT.NONE);
        padding.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout layout = (GridLayout) parent.getLayout();
        layout.numColumns++;
        layout.makeColumnsEqualWidth = false;
    }

    /**
     * Enables or disables a composite and every control inside it.
     */
    protected static void setEnabledRecursive(Composite composite, boolean enabled) {
        for (Control child : composite.getChildren()) {
            if (child instanceof Composite) {
                setEnabledRecursive((Composite) child, enabled);
            }
            child.setEnabled(enabled);
        }
        composite.setEnabled(enabled);
    }

    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        Rectangle area = getMonitorArea();
        int maxWidth = (int) (area.width * MAX_SCREEN_SHARE);
        int maxHeight = (int) (area.height * MAX_SCREEN_SHARE);
        int width = Math.min(Math.max(size.x, Math.min(MIN_WIDTH, maxWidth)), maxWidth);
        int height = Math.min(size.y, maxHeight);
        return new Point(width, height);
    }

    /** The client area of the monitor the parent shell is on, or else the primary monitor. */
    private Rectangle getMonitorArea() {
        Shell parent = getParentShell();
        Monitor monitor = null;
        if (parent != null && !parent.isDisposed()) {
            monitor = parent.getMonitor();
        } else if (getShell() != null && !getShell().isDisposed()) {
            monitor = getShell().getDisplay().getPrimaryMonitor();
        }
        if (monitor == null) {
            return getShell().getDisplay().getClientArea();
        }
        return monitor.getClientArea();
    }
}
