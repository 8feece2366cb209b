package t3.utils.docsview.mongodb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.mongodb.Cursor;

import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.IExportable;

/**
 * Shows the documents of a server cursor, fetched page by page as the user moves on.
 */
public class LiveCursorView extends DocsViewContainer implements IExportable {

    public LiveCursorView(Composite parent, Cursor cursor, CollectionViewerApp app, Views defaultView) {
        super(parent, SWT.NONE);
        throw new UnsupportedOperationException("gap");
    }
}
