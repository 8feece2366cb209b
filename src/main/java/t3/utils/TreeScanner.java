package t3.utils;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Searches SWT trees.
 */
public class TreeScanner {

    /**
     * The item among the items and their descendants whose data is the object, or null.
     */
    public static TreeItem find(TreeItem[] items, Object data) {
        throw new UnsupportedOperationException("gap");
    }
}
