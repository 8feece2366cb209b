package t3.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.Field;

/**
 * Shows the elements of an array held in memory.
 */
public class StaticArrayView extends DocsViewContainer implements IExportable {

    /**
     * @param valueConverter converts the array's values for display
     */
    public StaticArrayView(Composite parent, CollectionViewerApp app, Views defaultView,
            DBValueConverter valueConverter) {
        super(parent, SWT.NONE);
        throw new UnsupportedOperationException("gap");
    }

    public void showArray(Field arrayField) {
        throw new UnsupportedOperationException("gap");
    }
}
