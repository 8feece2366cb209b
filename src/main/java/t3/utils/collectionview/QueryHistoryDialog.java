/*
 * Shows the given query history in a single-selection table, newest first, narrowed as the user
 * types into a search field, and keeps the chosen query for reading after the dialog closes. Every
 * change to the search text rebuilds the table through fill, which keeps the shown list parallel
 * to the table rows so a selected row index maps straight to a query. The OK button is enabled
 * only while a row is selected, and pressing it, or double-clicking a row, stores that query
 * before the dialog closes.
 */
package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Lists the queries run on a collection, the latest first, filtered by the text typed; OK (or a
 * double-click) chooses one.
 */
class QueryHistoryDialog extends SmartSizeDialogBase {

    private final List<PreviousQuery> history;
    /**
     * Row i of the table displays shown.get(i); fill rebuilds both together so okPressed can look
     * up the selection by index.
     */
    private final List<PreviousQuery> shown = new ArrayList<>();
    private Text txtFilter;
    private Table table;
    private PreviousQuery selectedQuery;

    /**
     * @param history the queries, the latest last
     */
    QueryHistoryDialog(Shell parentShell, List<PreviousQuery> history) {
        super(parentShell);
        this.history = history;
        setShellText("Search Query History");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        new Label(area, SWT.NONE).setText("Search:");
        txtFilter = new Text(area, SWT.BORDER | SWT.SEARCH);
        txtFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Modify fires on every keystroke, so the list is filtered again as the user types.
        txtFilter.addListener(SWT.Modify, e -> fill());
        table = new Table(area, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        data.widthHint = 600;
        data.heightHint = 300;
        table.setLayoutData(data);
        table.addListener(SWT.Selection, e -> updateOk());
        // DefaultSelection comes from a double-click or Enter on a row; routing it through
        // okPressed applies the same selection check and storage as the button.
        table.addListener(SWT.DefaultSelection, e -> okPressed());
        // The OK button does not exist yet at this point, so the updateOk call inside fill skips
        // it and createButtonsForButtonBar sets its state later.
        fill();
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setText("Run Query");
        // The button bar is built after the dialog area, so this is the first call that can see
        // the OK button.
        updateOk();
    }

    private void fill() {
        // Trimmed and lowercased with the root locale so matching ignores case; for example "
        // Find " matches a description containing "FIND".
        String filter = txtFilter.getText().trim().toLowerCase(Locale.ROOT);
        table.removeAll();
        shown.clear();
        // Walks the history from the end because the latest query is last there, putting it in the
        // top row.
        for (int i = history.size() - 1; i >= 0; i--) {
            PreviousQuery query = history.get(i);
            String text = query.describe();
            if (filter.isEmpty() || text.toLowerCase(Locale.ROOT).contains(filter)) {
                new TableItem(table, SWT.NONE).setText(text);
                shown.add(query);
            }
        }
        if (!shown.isEmpty()) {
            // Preselects the latest matching query so OK can run it at once; with no match nothing
            // is selected and OK stays disabled.
            table.select(0);
        }
        updateOk();
    }

    private void updateOk() {
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(table.getSelectionIndex() >= 0);
        }
    }

    @Override
    protected void okPressed() {
        int index = table.getSelectionIndex();
        // With no row selected the dialog stays open and selectedQuery keeps its value.
        if (index < 0) {
            return;
        }
        selectedQuery = shown.get(index);
        super.okPressed();
    }

    /**
     * The query chosen, null if the dialog was cancelled.
     */
    PreviousQuery getSelectedQuery() {
        return selectedQuery;
    }
}
