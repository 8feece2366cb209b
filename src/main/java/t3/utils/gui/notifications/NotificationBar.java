package t3.utils.gui.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A bar across the top of a window (in a grid layout) that shows a message and a button to close
 * it. It takes no room while no message is shown.
 */
public class NotificationBar extends Composite {

    private final Label message;
    private final GridData gridData;

    public NotificationBar(Composite parent, int style) {
        super(parent, style);
        Display display = parent.getDisplay();
        setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 8;
        layout.marginHeight = 4;
        setLayout(layout);

        message = new Label(this, SWT.WRAP);
        message.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        message.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button close = new Button(this, SWT.PUSH | SWT.FLAT);
        close.setText("Close");
        close.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        close.addListener(SWT.Selection, e -> setShown(false));

        gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        setLayoutData(gridData);
        setShown(false);
    }

    /**
     * Shows the message in the bar until the user closes it.
     */
    public void showMessage(String text) {
        message.setText(text == null ? "" : text);
        setShown(true);
    }

    private void setShown(boolean shown) {
        gridData.exclude = !shown;
        setVisible(shown);
        getParent().layout(true, true);
    }
}
