package t3.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.Document;

/**
 * Shows a list of documents held in memory.
 */
public class StaticDocumentsView extends DocsViewContainer implements IExportable {

    /**
     * @param multipleDocuments true if more than one document is shown
     */
    public StaticDocumentsView(Composite parent, CollectionViewerApp app, Views defaultView,
            boolean multipleDocuments) {
        super(parent, SWT.NONE);
        throw new UnsupportedOperationException("gap");
    }

    public void showDocuments(List<Document> documents) {
        throw new UnsupportedOperationException("gap");
    }
}
