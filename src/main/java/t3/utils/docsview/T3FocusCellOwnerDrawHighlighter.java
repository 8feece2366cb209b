package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Highlights the focused cell of a table; the cell stays marked, in the colour of an inactive
 * selection, while the table does not have the focus, so it is clear which cell a menu command
 * acts on.
 */
public class T3FocusCellOwnerDrawHighlighter extends FocusCellOwnerDrawHighlighter {

    public T3FocusCellOwnerDrawHighlighter(ColumnViewer viewer) {
        super(viewer);
    }

    @Override
    protected Color getSelectedCellBackgroundColorNoFocus(ViewerCell cell) {
        return cell.getControl().getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND);
    }

    @Override
    protected Color getSelectedCellForegroundColorNoFocus(ViewerCell cell) {
        return cell.getControl().getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
    }
}
