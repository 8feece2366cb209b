/*
 * Shows the controller's operations in a two-column SWT tree, kept in step by refresh, which the
 * controller calls on the UI thread after changes. Refresh walks the root operations recursively
 * through sync, which creates a tree item the first time it meets an operation and rewrites its
 * label and progress text on every pass. It then disposes the items of operations no longer
 * reachable from the roots. While a running operation has a known total, the EraseItem and
 * PaintItem listeners replace the progress text with a drawn bar.
 */
package t3.utils.backgroundoperationui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.swt.SwtUtils;

/**
 * Lists the background operations of a {@link BackgroundOperationController}, newest first:
 * each with its details and child operations below it, and its state or progress (with a bar
 * while the total is known) beside it. The context menu cancels a running operation or clears
 * the finished ones.
 */
public class BackgroundOperationTree extends Composite {

    /**
     * Column indices shared by setText calls and by the event.index checks in the paint listeners.
     */
    private static final int COLUMN_NAME = 0;
    private static final int COLUMN_PROGRESS = 1;

    private final BackgroundOperationController controller;
    private final Tree tree;
    private final TreeColumn nameColumn;
    private final TreeColumn progressColumn;
    /**
     * Keyed by identity; sync adds entries and refresh drops those whose operation is no longer
     * reachable from the roots.
     */
    private final Map<BackgroundOperation, TreeItem> items = new IdentityHashMap<>();

    public BackgroundOperationTree(Composite parent, BackgroundOperationController controller) {
        super(parent, SWT.NONE);
        this.controller = controller;
        setLayout(new FillLayout());

        // Single selection, so getSelectedOperation only has to look at the first selected item.
        tree = new Tree(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        tree.setHeaderVisible(false);
        tree.setLinesVisible(false);
        nameColumn = new TreeColumn(tree, SWT.LEFT);
        progressColumn = new TreeColumn(tree, SWT.RIGHT);
        // Keeps the progress column at its fixed width and gives the name column the rest whenever
        // the tree is resized.
        tree.addListener(SWT.Resize, e -> layoutColumns());

        tree.addListener(SWT.EraseItem, this::eraseItem);
        tree.addListener(SWT.PaintItem, this::paintItem);

        Menu menu = new Menu(tree);
        MenuItem cancelItem = new MenuItem(menu, SWT.PUSH);
        cancelItem.setText("&Cancel Operation");
        cancelItem.addListener(SWT.Selection, e -> {
            BackgroundOperation operation = getSelectedOperation();
            if (operation != null) {
                controller.cancelBackgroundOperation(operation);
            }
        });
        MenuItem clearItem = new MenuItem(menu, SWT.PUSH);
        clearItem.setText("C&lear Finished Operations");
        clearItem.addListener(SWT.Selection, e -> clear());
        // Detail rows carry no data, so with one selected getSelectedOperation returns null and
        // cancel is disabled.
        menu.addListener(SWT.Show, e -> {
            BackgroundOperation operation = getSelectedOperation();
            cancelItem.setEnabled(operation != null && operation.isRunning());
        });
        tree.setMenu(menu);

        refresh();
    }

    /**
     * Removes the finished top-level operations.
     */
    public void clear() {
        // The controller only schedules its own update; refreshing here shows the removal at once.
        controller.removeFinishedOperations();
        refresh();
    }

    // ---------------------------------------------------------------- package internals

    /**
     * Brings the tree in line with the controller's operations.
     */
    void refresh() {
        if (tree.isDisposed()) {
            return;
        }
        // Every operation reached from the roots on this pass; anything in items but not here has
        // gone.
        Set<BackgroundOperation> alive = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (BackgroundOperation operation : controller.getRootOperations()) {
            sync(operation, null, alive);
        }
        // Keys are gathered and removed after the loop, because removing from items while
        // iterating its entry set would throw ConcurrentModificationException.
        List<BackgroundOperation> gone = new ArrayList<>();
        for (Map.Entry<BackgroundOperation, TreeItem> entry : items.entrySet()) {
            if (!alive.contains(entry.getKey())) {
                gone.add(entry.getKey());
                // A child operation's item is already disposed once its parent's item has been
                // disposed, hence the check.
                if (!entry.getValue().isDisposed()) {
                    entry.getValue().dispose();
                }
            }
        }
        gone.forEach(items::remove);
        layoutColumns();
        tree.redraw();
    }

    void select(BackgroundOperation operation) {
        TreeItem item = items.get(operation);
        if (item == null || item.isDisposed()) {
            return;
        }
        // Expanding shows the operation's details and children along with it.
        item.setExpanded(true);
        tree.setSelection(item);
        tree.showItem(item);
    }

    // ---------------------------------------------------------------- internals

    private void sync(BackgroundOperation operation, TreeItem parentItem, Set<BackgroundOperation> alive) {
        alive.add(operation);
        TreeItem item = items.get(operation);
        // A disposed item is treated as missing and built again.
        if (item == null || item.isDisposed()) {
            // Top-level operations are listed newest first.
            item = parentItem == null ? new TreeItem(tree, SWT.NONE, 0) : new TreeItem(parentItem, SWT.NONE);
            item.setData(operation);
            if (operation.getIcon() != null && !operation.getIcon().isDisposed()) {
                item.setImage(operation.getIcon());
            }
            Color detailColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
            // Detail rows are built once with no data and never updated, so later changes to
            // details would not show.
            for (String detail : operation.getDetails()) {
                TreeItem detailItem = new TreeItem(item, SWT.NONE);
                detailItem.setText(COLUMN_NAME, detail);
                detailItem.setForeground(detailColor);
            }
            items.put(operation, item);
        }
        // Rewritten on every pass because state and progress change while the item exists.
        item.setText(COLUMN_NAME, label(operation));
        item.setText(COLUMN_PROGRESS, progressText(operation));
        for (BackgroundOperation child : operation.getChildren()) {
            sync(child, item, alive);
        }
    }

    /**
     * The title without a trailing dash, which the progress column stands in for.
     */
    private static String label(BackgroundOperation operation) {
        // Trailing dashes and spaces are stripped repeatedly: "Export - " becomes "Export -", then
        // "Export"; a title of only dashes becomes "".
        String title = operation.getTitle().trim();
        while (title.endsWith("-")) {
            title = title.substring(0, title.length() - 1).trim();
        }
        return title;
    }

    /**
     * Running with 3 of 10 gives "3 / 10"; with a total of 0 and 5 done gives "5"; with nothing
     * done gives "Running...".
     */
    private static String progressText(BackgroundOperation operation) {
        switch (operation.getState()) {
            case DONE:
                return "Done";
            case FAILED:
                return operation.getMessage() == null ? "Failed" : operation.getMessage();
            case CANCELLED:
                return "Cancelled";
            default:
                int done = operation.getProgressDone();
                int total = operation.getProgressTotal();
                if (total > 0) {
                    return done + " / " + total;
                }
                return done > 0 ? Integer.toString(done) : "Running...";
        }
    }

    private BackgroundOperation getSelectedOperation() {
        TreeItem[] selection = tree.getSelection();
        if (selection.length == 0) {
            return null;
        }
        // Detail rows have no data, so selecting one yields null.
        Object data = selection[0].getData();
        return data instanceof BackgroundOperation ? (BackgroundOperation) data : null;
    }

    private void layoutColumns() {
        if (tree.isDisposed()) {
            return;
        }
        // At a scale where both calls return their argument, a client width of 400 gives 110 for
        // progress and 290 for the name; the name column never goes below the minimum, so a narrow
        // tree scrolls horizontally.
        int progressWidth = SwtUtils.logical2PhysicalX(110);
        int width = tree.getClientArea().width;
        progressColumn.setWidth(progressWidth);
        int nameWidth = Math.max(width - progressWidth, SwtUtils.logical2PhysicalX(100));
        nameColumn.setWidth(nameWidth);
    }

    /**
     * Running operations with a known total draw their own progress cell.
     */
    private void eraseItem(Event event) {
        if (event.index == COLUMN_PROGRESS && hasBar(event.item.getData())) {
            // Clearing FOREGROUND keeps SWT from drawing the cell text, which paintItem draws
            // itself over the bar.
            event.detail &= ~SWT.FOREGROUND;
        }
    }

    private void paintItem(Event event) {
        Object data = event.item.getData();
        if (event.index != COLUMN_PROGRESS || !hasBar(data)) {
            return;
        }
        BackgroundOperation operation = (BackgroundOperation) data;
        TreeItem item = (TreeItem) event.item;
        Rectangle cell = item.getBounds(COLUMN_PROGRESS);
        GC gc = event.gc;
        int margin = SwtUtils.logical2PhysicalX(2);
        Rectangle bar = new Rectangle(cell.x + margin, cell.y + margin, cell.width - 2 * margin, cell.height - 2 * margin);
        // hasBar ensures the total is above zero, so the division is safe; clamping keeps done
        // above total or below zero inside the bar, e.g. 3 of 10 on a 100-pixel bar fills 30
        // pixels.
        double fraction = Math.max(0, Math.min(1, operation.getProgressDone() / (double) operation.getProgressTotal()));

        Color oldBackground = gc.getBackground();
        Color oldForeground = gc.getForeground();
        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
        gc.fillRectangle(bar.x, bar.y, (int) Math.round(bar.width * fraction), bar.height);
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        // One pixel less on each side keeps the outline inside the bar's rectangle.
        gc.drawRectangle(bar.x, bar.y, bar.width - 1, bar.height - 1);

        String text = progressText(operation);
        Point extent = gc.textExtent(text);
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
        // Centred in the bar and drawn transparently, so the filled part stays visible behind the
        // text.
        gc.drawText(text, bar.x + (bar.width - extent.x) / 2, bar.y + (bar.height - extent.y) / 2, true);
        // The event's GC is used for the rest of the tree's painting, so its colours are put back.
        gc.setBackground(oldBackground);
        gc.setForeground(oldForeground);
    }

    private static boolean hasBar(Object data) {
        if (!(data instanceof BackgroundOperation)) {
            return false;
        }
        BackgroundOperation operation = (BackgroundOperation) data;
        // Used by both eraseItem and paintItem, so the cell's text is hidden exactly when the bar
        // is drawn.
        return operation.isRunning() && operation.getProgressTotal() > 0;
    }
}
