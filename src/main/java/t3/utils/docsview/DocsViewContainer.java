package t3.utils.docsview;

import java.time.Duration;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

import t3.utils.QueryResult;
import t3.utils.export.ExportSource;

/**
 * A control that shows documents in a DocsView, with its tree, table and JSON views, and the
 * toolbar, popup menu and export around it.
 */
public abstract class DocsViewContainer extends Composite {

    /** The views a DocsView can show. */
    public enum Views {
        TREE, TABLE, JSON
    }

    /** The row of the toolbar that holds the view options. */
    protected Composite toolbarRow;

    /** Whether the documents can be exported from this container. */
    protected boolean activateExport;
    /** Text that names the exported documents. */
    protected String exportText;
    /** The control that gets the focus back when this container gives it up. */
    protected Control resetFocusControl;

    public DocsViewContainer(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * @return the text on the clipboard, or null if it holds none
     */
    public static String getClipboardText(Display display) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Switches to the tree view.
     *
     * @return true if the view was switched
     */
    public boolean activateTreeView() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Switches to the table view.
     *
     * @return true if the view was switched
     */
    public boolean activateTableView() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Switches to the JSON view.
     *
     * @return true if the view was switched
     */
    public boolean activateJsonView() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isTreeViewActive() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isTableViewActive() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isJsonViewActive() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Called when the container or one of its views gets the focus.
     */
    protected void gotOverallFocus() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Fills the popup menu of the views.
     *
     * @param menu the menu
     * @param states which items are enabled
     */
    protected void fillPopupMenu(Menu menu, DocsView.MenuItemStates states) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates the view options in the toolbar row.
     */
    protected void createViewOptions() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Shows the documents of a query result.
     *
     * @param result the result
     * @param displayDocsCount true to show the number of documents
     */
    public void showResult(QueryResult result, boolean displayDocsCount) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Shows how long the query that produced the documents took.
     */
    public void setQueryDuration(Duration duration) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Starts the export of the documents.
     *
     * @return true if an export was started
     */
    public boolean exportDocuments() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Called when an export of these documents starts.
     *
     * @param exportSource which documents are exported
     */
    protected void onExportStarted(ExportSource exportSource) {
        throw new UnsupportedOperationException("gap");
    }

    public void setActivateExport(boolean activateExport) {
        this.activateExport = activateExport;
    }

    public void setExportText(String exportText) {
        this.exportText = exportText;
    }

    public void setResetFocusControl(Control resetFocusControl) {
        this.resetFocusControl = resetFocusControl;
    }
}
