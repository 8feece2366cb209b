package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;

public class T3FocusCellOwnerDrawHighlighter extends FocusCellOwnerDrawHighlighter {

    public T3FocusCellOwnerDrawHighlighter(ColumnViewer viewer) {
        super(viewer);
        throw new UnsupportedOperationException("gap");
    }
}
