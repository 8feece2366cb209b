package t3.utils.swt.DTabFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

/**
 * A tab of a {@link DTabFolder}. Closing the tab disposes its control.
 * <p>
 * SWT cannot move a tab, so moving one (to another index or, when the view is split, to another
 * folder) replaces it by a new item that takes over its text, control, colour, hooks and
 * callbacks; the item-moved callbacks are told the old and the new item.
 */
public class DTabItem extends CTabItem {

    private Color tabColor;
    private final List<Consumer<CTabItem>> predisposeHooks = new ArrayList<>();
    private final List<BiConsumer<DTabItem, DTabItem>> itemMovedCallbacks = new ArrayList<>();
    /** Set while this item is disposed because it moved: no hooks run and the control lives on. */
    private boolean moving;

    public DTabItem(DTabFolder parent, int style, int index) {
        super(parent, style, index);
        parent.getOwner().itemCreated(this);
    }

    @Override
    protected void checkSubclass() {
        // subclassing CTabItem is intended here
    }

    @Override
    public DTabFolder getParent() {
        return (DTabFolder) super.getParent();
    }

    /**
     * The colour of the stripe drawn on the tab, or null.
     */
    public Color getTabColor() {
        checkWidget();
        return tabColor;
    }

    public void setTabColor(Color tabColor) {
        checkWidget();
        this.tabColor = tabColor;
        getParent().redraw();
    }

    /**
     * Adds a hook run with the item just before the tab is closed (not when it only moves). The
     * hook stays with the tab when it moves.
     */
    public void addPredisposeHookFactory(Consumer<CTabItem> hook) {
        checkWidget();
        predisposeHooks.add(hook);
    }

    /**
     * Adds a callback told the old and the new item when the tab moves.
     */
    public void addItemMovedCallback(BiConsumer<DTabItem, DTabItem> callback) {
        checkWidget();
        itemMovedCallbacks.add(callback);
    }

    /**
     * Moves the tab to the index within its folder.
     */
    public void moveToIndex(int index) {
        checkWidget();
        DTabFolder folder = getParent();
        int current = folder.indexOf(this);
        int target = Math.max(0, Math.min(index, folder.getItemCount() - 1));
        if (target == current) {
            return;
        }
        // The new item is inserted before the old one is removed.
        DTabItem moved = moveTo(folder, target > current ? target + 1 : target);
        if (folder.getSelection() == moved) {
            DTabFolderComposite.notifySelection(folder, moved);
        }
    }

    /**
     * Replaces this item by a new one at the index of the target folder. Returns the new item, or
     * this item if its control cannot be moved to the target folder.
     */
    DTabItem moveTo(DTabFolder target, int index) {
        DTabFolder source = getParent();
        boolean wasSelected = source.getSelection() == this;
        Control control = getControl();
        if (control != null && !control.isDisposed() && control.getParent() != target && !control.setParent(target)) {
            Logger.warn("The content of tab ''{0}'' cannot be moved to another folder", getText());
            return this;
        }

        DTabItem moved = new DTabItem(target, getStyle(), Math.max(0, Math.min(index, target.getItemCount())));
        moved.setText(getText());
        moved.setToolTipText(getToolTipText());
        moved.setImage(getImage());
        moved.setShowClose(getShowClose());
        moved.setData(getData());
        moved.tabColor = tabColor;
        moved.predisposeHooks.addAll(predisposeHooks);
        moved.itemMovedCallbacks.addAll(itemMovedCallbacks);

        setControl(null);
        if (control != null && !control.isDisposed()) {
            moved.setControl(control);
        }

        moving = true;
        dispose();

        if (wasSelected || source != target) {
            target.setSelection(moved);
        }
        for (BiConsumer<DTabItem, DTabItem> callback : new ArrayList<>(moved.itemMovedCallbacks)) {
            callback.accept(this, moved);
        }
        return moved;
    }

    /**
     * Runs the pre-dispose hooks, closes the tab and disposes its control.
     */
    @Override
    public void dispose() {
        if (isDisposed()) {
            return;
        }
        if (!moving) {
            for (Consumer<CTabItem> hook : new ArrayList<>(predisposeHooks)) {
                try {
                    hook.accept(this);
                } catch (RuntimeException e) {
                    Logger.error(e, "Error before closing tab ''{0}''", getText());
                }
                if (isDisposed()) {
                    return;
                }
            }
        }
        DTabFolder folder = getParent();
        Control control = moving ? null : getControl();
        super.dispose();
        if (control != null && !control.isDisposed()) {
            control.dispose();
        }
        folder.getOwner().itemDisposed(folder);
    }
}
