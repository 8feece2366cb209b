package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.properties.AppProperties;

/**
 * Message dialogs with buttons of the caller's choice. Each returns the index of the button
 * pressed, or -1 (SWT.DEFAULT) when the dialog was closed without one. The kind is one of
 * MessageDialog's kinds (ERROR, INFORMATION, QUESTION, WARNING, CONFIRM, ...).
 */
public final class MessageDialogs {

    private MessageDialogs() {
    }

    /**
     * A dialog with two buttons. If firstIsDefault is false the second button is the default.
     */
    public static int openDialog(Shell shell, String title, String message, int kind,
            String button1, String button2, boolean firstIsDefault) {
        MessageDialog dialog = new MessageDialog(shell, title, null, message, kind,
                firstIsDefault ? 0 : 1, button1, button2);
        return dialog.open();
    }

    /**
     * A one-button dialog with a "do not show again" box. Once the box was ticked, the dialog is
     * no longer shown and 0 is returned at once.
     */
    public static int openDontAskAgainDialog(Shell shell, String title, String message, int kind,
            String key, String button, boolean firstIsDefault) {
        return openRemembering(shell, title, message, kind, key, new String[] { button }, 0, -1);
    }

    /**
     * A two-button dialog with a "do not ask again" box. If the box is ticked, the button pressed
     * is remembered under the key and returned from then on without showing the dialog; pressing
     * the button at cancelIndex (or closing the dialog) is never remembered.
     */
    public static int openDontAskAgainDialog(Shell shell, String title, String message, int kind,
            String key, String button1, String button2, boolean firstIsDefault, int cancelIndex) {
        return openRemembering(shell, title, message, kind, key, new String[] { button1, button2 },
                firstIsDefault ? 0 : 1, cancelIndex);
    }

    /**
     * As the two-button form, with three buttons.
     */
    public static int openDontAskAgainDialog(Shell shell, String title, String message, int kind,
            String key, String button1, String button2, String button3, boolean firstIsDefault,
            int cancelIndex) {
        return openRemembering(shell, title, message, kind, key,
                new String[] { button1, button2, button3 }, firstIsDefault ? 0 : 1, cancelIndex);
    }

    private static int openRemembering(Shell shell, String title, String message, int kind,
            String key, String[] buttons, int defaultIndex, int cancelIndex) {
        AppProperties.DontAskAgainSettings settings = AppProperties.INSTANCE.getDontAskAgainSettings();
        if (settings.contains(key)) {
            return settings.get(key);
        }
        final String toggleText = buttons.length == 1
                ? "Do not show this message again"
                : "Do not ask again";
        final boolean[] toggled = { false };
        MessageDialog dialog = new MessageDialog(shell, title, null, message, kind, defaultIndex, buttons) {
            @Override
            protected Control createCustomArea(Composite parent) {
                Button toggle = new Button(parent, SWT.CHECK | SWT.LEFT);
                toggle.setText(toggleText);
                toggle.addListener(SWT.Selection, e -> toggled[0] = toggle.getSelection());
                return toggle;
            }
        };
        int result = dialog.open();
        if (toggled[0] && result >= 0 && result != cancelIndex) {
            settings.set(key, result);
        }
        return result;
    }
}
