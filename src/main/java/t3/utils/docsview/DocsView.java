package t3.utils.docsview;

import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.SerializationOption;
import t3.utils.docsview.DocsViewContainer.Views;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.DocsContainer;
import t3.utils.document.Field;
import t3.utils.editors.json.JsonEditor;

/**
 * Shows documents in a tree, a table or as JSON text, one view at a time.
 */
public class DocsView extends Composite {

    /** Which items of the document menus are enabled. */
    public static class MenuItemStates {
        public boolean mnAddDocument;
        public boolean mnCollapse;
        public boolean mnCollectionAddColumn;
        public boolean mnCollectionAddElement;
        public boolean mnCollectionAddKey;
        public boolean mnCollectionAddNewValue;
        public boolean mnCollectionCopyMultiple;
        public boolean mnCollectionCopyValue;
        public boolean mnCollectionDeleteDoc;
        public boolean mnCollectionEditJSON;
        public boolean mnCollectionEditValue;
        public boolean mnCollectionExportDocs;
        public boolean mnCollectionFind;
        public boolean mnCollectionRefresh;
        public boolean mnCollectionRefreshDoc;
        public boolean mnCollectionRemoveElement;
        public boolean mnCollectionRemoveField;
        public boolean mnCollectionRemoveMultiple;
        public boolean mnCollectionRenameKey;
        public boolean mnCollectionStepInto;
        public boolean mnCollectionStepIntoIndividually;
        public boolean mnCollectionStepOut;
        public boolean mnExpand;
        public boolean mnExpandRecursive;
        public boolean mnPasteDocument;
        public boolean mnUpdateRemoveDialog;
    }

    /** The tree view. */
    public static class DocsTreeView {
        public TreeViewer getTreeViewer() {
            throw new UnsupportedOperationException("gap");
        }
    }

    /** The table view: one row a document, one column a top-level field. */
    public static class DocsTableView {
        /** Whether the columns are ordered by name. */
        protected boolean colsAlphabeticallyOrdered;
        /** The field that identifies a row's document. */
        protected String idFieldName;
        /** Whether the column of the id field is left out. */
        protected boolean suppressIdCol;
        /** Whether the path of the shown level is shown above the table. */
        protected boolean showBreadCrumbs = true;
        /** Whether the cells show an icon of their value's type. */
        protected boolean showTypeIcons = true;

        public void setColsAlphabeticallyOrdered(boolean colsAlphabeticallyOrdered) {
            this.colsAlphabeticallyOrdered = colsAlphabeticallyOrdered;
        }

        public void setIdFieldName(String idFieldName) {
            this.idFieldName = idFieldName;
        }

        public void setSuppressIdCol(boolean suppressIdCol) {
            this.suppressIdCol = suppressIdCol;
        }

        public void setShowBreadCrumbs(boolean showBreadCrumbs) {
            this.showBreadCrumbs = showBreadCrumbs;
        }

        public void setShowTypeIcons(boolean showTypeIcons) {
            this.showTypeIcons = showTypeIcons;
        }
    }

    /** The JSON view. */
    public static class DocsJsonView {
        public JsonEditor getJsonEditor() {
            throw new UnsupportedOperationException("gap");
        }
    }

    /**
     * @param parent the parent
     * @param container the container that owns this view and handles its menus and edits
     * @param valueConverter converts values for display and editing
     * @param cellEditorProvider creates the editors of values, or null if the view is read-only
     * @param colComparator orders the columns of the table view
     */
    public DocsView(Composite parent, DocsViewContainer container, DBValueConverter valueConverter,
            CellEditorProvider cellEditorProvider, Comparator<String> colComparator) {
        super(parent, SWT.NONE);
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates the views.
     */
    public void init(boolean treeViewFirst) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates the views.
     *
     * @param defaultView the view shown first
     * @param keysSortOrderAlpha true to order the keys by name
     * @param jsonViewFormat how the JSON view writes the documents
     */
    public void init(boolean treeViewFirst, Views defaultView, boolean keysSortOrderAlpha,
            SerializationOption jsonViewFormat) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Adds the listener to each of the views.
     */
    public void registerFocusListener(FocusListener listener) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Shows the documents of the container.
     */
    public void showDocuments(DocsContainer container) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @return the documents shown, or null if none are
     */
    public DocsContainer getDocsContainer() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Points the views at a renamed collection.
     */
    public void resetCollection(String collection) {
        throw new UnsupportedOperationException("gap");
    }

    public DocsTreeView getDocsTreeView() {
        throw new UnsupportedOperationException("gap");
    }

    public DocsTableView getDocsTableView() {
        throw new UnsupportedOperationException("gap");
    }

    public DocsJsonView getDocsJsonView() {
        throw new UnsupportedOperationException("gap");
    }

    public void activateTreeView() {
        throw new UnsupportedOperationException("gap");
    }

    public void activateTableView() {
        throw new UnsupportedOperationException("gap");
    }

    public void activateJsonView() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @return the selected field, or null if none is
     */
    public Field getSelectedField() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @return the selected object, or null if none is
     */
    public Field getSelectedObject() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Selects the field at the path below the document.
     *
     * @param document the document
     * @param fieldPath the path of the field in the document
     */
    public void setSelection(Field document, List<Field> fieldPath) {
        throw new UnsupportedOperationException("gap");
    }
}
