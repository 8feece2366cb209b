package t3.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Shows the documents of a find on a collection, fetched page by page from the server.
 */
public class LiveCollectionView extends DocsViewContainer implements IExportable {

    public LiveCollectionView(Composite parent, CollectionViewerApp app, Views defaultView) {
        super(parent, SWT.NONE);
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates the toolbar above the views.
     */
    protected void createToolBar() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Runs the find and shows its documents.
     *
     * @param connection the connection
     * @param database the database
     * @param collection the collection
     * @param callChain the find and the cursor methods that follow it
     */
    public void showQueryResult(Connection connection, String database, String collection,
            List<ShellMethodCall> callChain) {
        throw new UnsupportedOperationException("gap");
    }
}
