/*
 * Shows a given list of documents as the top-level items of a container with an empty name, and
 * reports their count through the base class. If the view was built for one document and the list
 * holds exactly one, that document is opened one level so its fields show at once.
 */
package t3.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;

/**
 * Shows a list of documents held in memory.
 */
public class StaticDocumentsView extends DocsViewContainer implements IExportable {

    /**
     * Fixed at construction; it decides whether a lone document is expanded.
     */
    private final boolean multipleDocuments;

    /**
     * @param multipleDocuments true if more than one document is shown; a single document is
     *            shown expanded
     */
    public StaticDocumentsView(Composite parent, CollectionViewerApp app, Views defaultView,
            boolean multipleDocuments) {
        super(parent, SWT.NONE);
        exportApp = app;
        this.multipleDocuments = multipleDocuments;
        createResultLayout(app.createDBValueConverter(), app.createColComparator(), defaultView, null);
    }

    public void showDocuments(List<Document> documents) {
        DocsContainer container = new DocsContainer("");
        for (Document document : documents) {
            container.addItem(document);
        }
        docsView.showDocuments(container);
        // A list of one in a multi-document view stays collapsed, and an empty list skips
        // expansion.
        if (!multipleDocuments && documents.size() == 1) {
            docsView.getDocsTreeView().getTreeViewer().expandToLevel(documents.get(0), 1);
        }
        showDocsCount(documents.size());
    }
}
