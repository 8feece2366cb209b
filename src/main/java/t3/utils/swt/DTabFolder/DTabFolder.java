/*
 * A CTabFolder that belongs to one DTabFolderComposite and presents its tabs as DTabItems. Lookups
 * of the tab at a point, of all tabs and of the selected tab pass on only DTabItem instances,
 * giving null or skipping any other item. Selecting a tab here also reports this folder to its
 * owner as the selected folder.
 */
package t3.utils.swt.DTabFolder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * One tab folder of a {@link DTabFolderComposite}. Its items are {@link DTabItem}s.
 */
public class DTabFolder extends CTabFolder {

    private final DTabFolderComposite owner;

    /**
     * Package-private, so only code of this package creates folders; the owner stays fixed for the
     * folder's whole life.
     */
    DTabFolder(DTabFolderComposite owner, Composite parent, int style) {
        super(parent, style);
        this.owner = owner;
    }

    DTabFolderComposite getOwner() {
        return owner;
    }

    @Override
    public DTabItem getItem(Point pt) {
        CTabItem item = super.getItem(pt);
        return item instanceof DTabItem ? (DTabItem) item : null;
    }

    @Override
    public DTabItem[] getItems() {
        List<DTabItem> items = new ArrayList<>();
        for (CTabItem item : super.getItems()) {
            if (item instanceof DTabItem) {
                items.add((DTabItem) item);
            }
        }
        return items.toArray(new DTabItem[0]);
    }

    @Override
    public DTabItem getSelection() {
        CTabItem item = super.getSelection();
        return item instanceof DTabItem ? (DTabItem) item : null;
    }

    /**
     * Selects the item and makes this the selected folder of its composite.
     */
    @Override
    public void setSelection(CTabItem item) {
        super.setSelection(item);
        // No Selection event is sent here; DTabFolderComposite.setSelection adds that notification
        // itself.
        owner.folderSelected(this);
    }
}
