package t3.utils.swt.DTabFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.pmw.tinylog.Logger;

import t3.utils.swt.DpiSashForm;

/**
 * Holds one or more {@link DTabFolder}s. A folder can be split vertically or horizontally: a tab
 * moves into a new folder beside or below it, both in a sash form. A folder left without tabs
 * goes away again, as long as another one remains.
 * <p>
 * Listeners are given as factories, applied to every folder (or item) there is and will be. One
 * folder is the selected one: the one last selected, clicked or holding the focus. New tabs go
 * there, and {@link #getSelection()} is its selected tab.
 */
public class DTabFolderComposite extends Composite {

    private static final int FOLDER_STYLE = SWT.BORDER;

    private DTabFolder selectedFolder;

    private final List<Function<DTabFolder, SelectionListener>> selectionListenerFactories = new ArrayList<>();
    private final List<Function<DTabFolder, FocusListener>> focusListenerFactories = new ArrayList<>();
    private final List<Function<DTabFolder, MouseListener>> mouseListenerFactories = new ArrayList<>();
    private final List<Function<DTabFolder, PaintListener>> paintListenerFactories = new ArrayList<>();
    private final List<Integer> listenerFactoryEventTypes = new ArrayList<>();
    private final List<Function<DTabFolder, Listener>> listenerFactories = new ArrayList<>();
    private final List<Function<DTabItem, DisposeListener>> itemDisposeListenerFactories = new ArrayList<>();

    public DTabFolderComposite(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        selectedFolder = createFolder(this);

        // The folder holding the focused control becomes the selected folder.
        Listener focusFilter = e -> {
            if (e.widget instanceof Control) {
                DTabFolder folder = folderOf((Control) e.widget);
                if (folder != null) {
                    selectedFolder = folder;
                }
            }
        };
        getDisplay().addFilter(SWT.FocusIn, focusFilter);
        addListener(SWT.Dispose, e -> getDisplay().removeFilter(SWT.FocusIn, focusFilter));
    }

    // ---------------------------------------------------------------- listener factories

    public void addFolderSelectionListenerFactory(Function<DTabFolder, SelectionListener> factory) {
        selectionListenerFactories.add(factory);
        getFolders().forEach(folder -> folder.addSelectionListener(factory.apply(folder)));
    }

    public void addFolderFocusListenerFactory(Function<DTabFolder, FocusListener> factory) {
        focusListenerFactories.add(factory);
        getFolders().forEach(folder -> folder.addFocusListener(factory.apply(folder)));
    }

    public void addFolderMouseListenerFactory(Function<DTabFolder, MouseListener> factory) {
        mouseListenerFactories.add(factory);
        getFolders().forEach(folder -> folder.addMouseListener(factory.apply(folder)));
    }

    public void addFolderPaintListenerFactory(Function<DTabFolder, PaintListener> factory) {
        paintListenerFactories.add(factory);
        getFolders().forEach(folder -> folder.addPaintListener(factory.apply(folder)));
    }

    public void addFolderListenerFactory(int eventType, Function<DTabFolder, Listener> factory) {
        listenerFactoryEventTypes.add(eventType);
        listenerFactories.add(factory);
        getFolders().forEach(folder -> folder.addListener(eventType, factory.apply(folder)));
    }

    public void addItemDisposeListenerFactory(Function<DTabItem, DisposeListener> factory) {
        itemDisposeListenerFactories.add(factory);
        getItemList().forEach(item -> item.addDisposeListener(factory.apply(item)));
    }

    // ---------------------------------------------------------------- folders and items

    /**
     * The selected folder; there always is one.
     */
    public DTabFolder getSelectedFolder() {
        if (selectedFolder == null || selectedFolder.isDisposed()) {
            selectedFolder = getFolders().get(0);
        }
        return selectedFolder;
    }

    /**
     * The selected tab of the selected folder, or null.
     */
    public DTabItem getSelection() {
        return getSelectedFolder().getSelection();
    }

    /**
     * Selects the tab, which makes its folder the selected one. The folder's selection listeners
     * learn of it as of a tab the user selects.
     */
    public void setSelection(DTabItem item) {
        if (item == null || item.isDisposed()) {
            return;
        }
        item.getParent().setSelection(item);
        notifySelection(item.getParent(), item);
    }

    /** Tells the folder's selection listeners that the item is now its selected one. */
    static void notifySelection(DTabFolder folder, DTabItem item) {
        Event event = new Event();
        event.item = item;
        folder.notifyListeners(SWT.Selection, event);
    }

    /**
     * All tabs of all folders, folder by folder in screen order.
     */
    public DTabItem[] getItems() {
        return getItemList().toArray(new DTabItem[0]);
    }

    /**
     * A new tab at the end of the folder.
     */
    public DTabItem createTabItem(DTabFolder folder, int style) {
        return new DTabItem(folder, style, folder.getItemCount());
    }

    /**
     * The tab showing the control (or one of its ancestors), or null.
     */
    public DTabItem getTabItem(Control control) {
        for (Control c = control; c != null && !c.isDisposed(); c = c.getParent()) {
            Composite parent = c.getParent();
            if (parent instanceof DTabFolder && ((DTabFolder) parent).getOwner() == this) {
                for (DTabItem item : ((DTabFolder) parent).getItems()) {
                    if (item.getControl() == c) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves the tab into a new folder next to its own: with SWT.HORIZONTAL the two folders stand
     * side by side, with SWT.VERTICAL one above the other. The tab's folder has to keep at least
     * one tab, so nothing happens when it has fewer than two.
     */
    public void split(DTabItem item, int orientation) {
        if (item == null || item.isDisposed()) {
            return;
        }
        DTabFolder folder = item.getParent();
        if (folder.getOwner() != this || folder.getItemCount() < 2) {
            return;
        }
        setRedraw(false);
        try {
            Composite parent = folder.getParent();
            int[] parentWeights = parent instanceof SashForm ? ((SashForm) parent).getWeights() : null;

            SashForm sashForm = new DpiSashForm(parent, (orientation == SWT.VERTICAL ? SWT.VERTICAL : SWT.HORIZONTAL) | SWT.SMOOTH);
            sashForm.moveAbove(folder);
            folder.setParent(sashForm);
            DTabFolder newFolder = createFolder(sashForm);
            sashForm.setWeights(new int[] {1, 1});
            if (parentWeights != null) {
                ((SashForm) parent).setWeights(parentWeights);
            }

            DTabItem moved = item.moveTo(newFolder, 0);
            if (moved == item) {
                removeFolderIfEmpty(newFolder);
            } else {
                setSelection(moved);
            }
            layout(true, true);
        } finally {
            setRedraw(true);
        }
    }

    /**
     * Redraws the composite and all its folders.
     */
    @Override
    public void redraw() {
        super.redraw();
        for (DTabFolder folder : getFolders()) {
            folder.redraw();
        }
    }

    /**
     * Logs the folder structure and its tabs at debug level.
     */
    public void printDebugReport() {
        StringBuilder report = new StringBuilder("Tab folders:");
        describe(this, 1, report);
        Logger.debug(report.toString());
    }

    private void describe(Composite composite, int depth, StringBuilder report) {
        for (Control child : composite.getChildren()) {
            String indent = "\n" + "  ".repeat(depth);
            if (child instanceof DTabFolder) {
                DTabFolder folder = (DTabFolder) child;
                report.append(indent).append("folder").append(folder == selectedFolder ? " (selected)" : "")
                        .append(", ").append(folder.getItemCount()).append(" tab(s)");
                for (DTabItem item : folder.getItems()) {
                    report.append(indent).append("  - ").append(item.getText())
                            .append(item == folder.getSelection() ? " (selected)" : "");
                }
            } else if (child instanceof SashForm) {
                report.append(indent).append((child.getStyle() & SWT.VERTICAL) != 0 ? "split (one above the other)"
                        : "split (side by side)");
                describe((Composite) child, depth + 1, report);
            }
        }
    }

    // ---------------------------------------------------------------- called by folders and items

    void folderSelected(DTabFolder folder) {
        selectedFolder = folder;
    }

    void itemCreated(DTabItem item) {
        itemDisposeListenerFactories.forEach(factory -> item.addDisposeListener(factory.apply(item)));
    }

    /**
     * A folder left empty is removed later, once the closing of its last tab is over.
     */
    void itemDisposed(DTabFolder folder) {
        if (folder.isDisposed() || folder.getItemCount() > 0 || isDisposed()) {
            return;
        }
        getDisplay().asyncExec(() -> {
            if (!isDisposed()) {
                removeFolderIfEmpty(folder);
            }
        });
    }

    // ---------------------------------------------------------------- internals

    private DTabFolder createFolder(Composite parent) {
        DTabFolder folder = new DTabFolder(this, parent, FOLDER_STYLE);
        // Registered before the factories' listeners, so those see this folder as selected.
        folder.addListener(SWT.Selection, e -> selectedFolder = folder);
        folder.addListener(SWT.MouseDown, e -> selectedFolder = folder);

        selectionListenerFactories.forEach(factory -> folder.addSelectionListener(factory.apply(folder)));
        focusListenerFactories.forEach(factory -> folder.addFocusListener(factory.apply(folder)));
        mouseListenerFactories.forEach(factory -> folder.addMouseListener(factory.apply(folder)));
        paintListenerFactories.forEach(factory -> folder.addPaintListener(factory.apply(folder)));
        for (int i = 0; i < listenerFactories.size(); i++) {
            folder.addListener(listenerFactoryEventTypes.get(i), listenerFactories.get(i).apply(folder));
        }
        return folder;
    }

    /**
     * Removes an empty folder unless it is the last one: the other side of its sash form takes
     * the sash form's place.
     */
    private void removeFolderIfEmpty(DTabFolder folder) {
        if (folder.isDisposed() || folder.getItemCount() > 0 || getFolders().size() < 2
                || !(folder.getParent() instanceof SashForm)) {
            return;
        }
        boolean selectionMoves = selectedFolder == folder || selectedFolder == null || selectedFolder.isDisposed();
        Control sibling = null;
        setRedraw(false);
        try {
            Composite sashForm = folder.getParent();
            Composite grandParent = sashForm.getParent();
            int[] grandParentWeights = grandParent instanceof SashForm ? ((SashForm) grandParent).getWeights() : null;

            for (Control child : sashForm.getChildren()) {
                if (child != folder && !(child instanceof Sash)) {
                    sibling = child;
                }
            }
            if (sibling != null) {
                sibling.setParent(grandParent);
                sibling.moveAbove(sashForm);
            }
            sashForm.dispose();
            if (grandParentWeights != null) {
                ((SashForm) grandParent).setWeights(grandParentWeights);
            }
            layout(true, true);
        } finally {
            setRedraw(true);
        }

        if (selectionMoves) {
            // The selection goes to the side that took the removed folder's place.
            List<DTabFolder> candidates = new ArrayList<>();
            if (sibling instanceof DTabFolder) {
                candidates.add((DTabFolder) sibling);
            } else if (sibling instanceof SashForm) {
                collectFolders((SashForm) sibling, candidates);
            }
            selectedFolder = candidates.isEmpty() ? getFolders().get(0) : candidates.get(0);
            DTabItem selection = selectedFolder.getSelection();
            if (selection != null) {
                // Listeners learn that another tab is now the selected one.
                notifySelection(selectedFolder, selection);
            }
        }
    }

    private DTabFolder folderOf(Control control) {
        for (Control c = control; c != null; c = c.getParent()) {
            if (c instanceof DTabFolder && ((DTabFolder) c).getOwner() == this) {
                return (DTabFolder) c;
            }
            if (c == this) {
                return null;
            }
        }
        return null;
    }

    private List<DTabFolder> getFolders() {
        List<DTabFolder> folders = new ArrayList<>();
        collectFolders(this, folders);
        return folders;
    }

    private static void collectFolders(Composite composite, List<DTabFolder> folders) {
        for (Control child : composite.getChildren()) {
            if (child instanceof DTabFolder) {
                folders.add((DTabFolder) child);
            } else if (child instanceof SashForm) {
                collectFolders((SashForm) child, folders);
            }
        }
    }

    private List<DTabItem> getItemList() {
        List<DTabItem> items = new ArrayList<>();
        for (DTabFolder folder : getFolders()) {
            for (DTabItem item : folder.getItems()) {
                items.add(item);
            }
        }
        return items;
    }
}
