package t3.utils.gui.osx;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Stand-in for the macOS helper that hooks About, Preferences and Quit into the application
 * menu. It is constructed on macOS only and uses SWT's portable system menu; it has no
 * Cocoa-specific code.
 */
public class CocoaUIEnhancer {

    private final String appName;

    public CocoaUIEnhancer(String appName) {
        this.appName = appName;
    }

    /**
     * Runs the given actions from the application menu's About and Preferences items, and the
     * listener from its Quit item.
     */
    public void hookApplicationMenu(Display display, Listener quitListener, IAction aboutAction,
            IAction preferencesAction) {
        Menu systemMenu = display.getSystemMenu();
        if (systemMenu == null) {
            return;
        }
        for (MenuItem item : systemMenu.getItems()) {
            switch (item.getID()) {
            case SWT.ID_ABOUT:
                item.setText("About " + appName);
                item.addListener(SWT.Selection, e -> aboutAction.run());
                break;
            case SWT.ID_PREFERENCES:
                item.addListener(SWT.Selection, e -> preferencesAction.run());
                break;
            case SWT.ID_QUIT:
                item.addListener(SWT.Selection, quitListener);
                break;
            default:
                break;
            }
        }
    }
}
