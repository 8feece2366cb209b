package t3.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Table;

/**
 * A TableViewer that knows the manager of its focus cell.
 */
public class T3TableViewer extends TableViewer {

    /** Tracks the focused cell of the table. */
    protected TableViewerFocusCellManager focusCellManager;

    public T3TableViewer(Table table) {
        super(table);
    }

    public void setFocusCellManager(TableViewerFocusCellManager focusCellManager) {
        this.focusCellManager = focusCellManager;
    }

    /**
     * The cell that has the keyboard focus, or null.
     */
    public ViewerCell getFocusCell() {
        return focusCellManager == null ? null : focusCellManager.getFocusCell();
    }
}
