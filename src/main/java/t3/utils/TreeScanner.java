package t3.utils;

import java.util.Objects;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Searches SWT trees.
 */
public class TreeScanner {

    /**
     * The item among the items and their descendants whose data is the object, or null.
     */
    public static TreeItem find(TreeItem[] items, Object data) {
        for (TreeItem item : items) {
            if (Objects.equals(item.getData(), data)) {
                return item;
            }
            TreeItem found = find(item.getItems(), data);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
