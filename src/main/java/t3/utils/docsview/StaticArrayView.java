/*
 * Shows an array field held in memory. showArray puts each element into a container as a top-level
 * item, shows it and writes the element count into the count label. The constructor builds the
 * base layout with the caller's value converter and without a toolbar.
 */
package t3.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.document.DocsContainer;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;

/**
 * Shows the elements of an array held in memory, each as a top-level item.
 */
public class StaticArrayView extends DocsViewContainer implements IExportable {

    /**
     * @param valueConverter converts the array's values for display
     */
    public StaticArrayView(Composite parent, CollectionViewerApp app, Views defaultView,
            DBValueConverter valueConverter) {
        super(parent, SWT.NONE);
        exportApp = app;
        createResultLayout(valueConverter, app.createColComparator(), defaultView, null);
    }

    public void showArray(Field arrayField) {
        DocsContainer container = new DocsContainer(arrayField.getName());
        // An ObjectField contributes each of its member fields as an item. Any other field is
        // shown as one item, giving a count of 1.
        if (arrayField instanceof ObjectField) {
            for (Field element : ((ObjectField) arrayField).getFields()) {
                container.addItem(element);
            }
        } else {
            container.addItem(arrayField);
        }
        docsView.showDocuments(container);
        int n = container.getItems().size();
        if (lblDocsCount != null) {
            // E.g. "1 element", "3 elements", "0 elements". The label's parent is laid out again
            // because the text width changes.
            lblDocsCount.setText(n + (n == 1 ? " element" : " elements"));
            lblDocsCount.getParent().layout(true, true);
        }
    }
}
