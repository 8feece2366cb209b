package t3.utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.swt.SwtUtils;

/**
 * A control that tells its surroundings when it (or one of its parts) gets the focus.
 */
public interface HandlesFocus {

    Composite getParent();

    /**
     * Makes the tab showing this control the selected tab of its tab folder, which also makes
     * that folder the active one of a split view.
     */
    default void notifyFocusGained() {
        if (this instanceof Control && !((Control) this).isDisposed()) {
            SwtUtils.switchToTabOfControl((Control) this);
        }
    }
}
