/*
 * Builds the tab's widgets, then runs the analysis on a daemon thread and posts the result back to
 * the UI thread. There it fills a three-column tree with one item per field node, nested as in the
 * result. Each item carries its AnalysisResult as data. Double-clicking an item or pressing the
 * button passes that result to the controller to show its documents, but only while the button is
 * enabled, which connectionClosed turns off.
 */
package t3.schemaexplorer.gui;

import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.Connected;
import t3.utils.connman.Connection;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabItem;

/**
 * The tab that runs a schema analysis of one collection and shows its result: each field with
 * its types and how often it occurs. It stays open when its connection closes and is told so
 * through connectionClosed().
 */
public class AnalysisTab extends Composite implements Connected {

    private final AnalysisController controller;
    private final Connection connection;
    private final String database;
    private DTabItem tabItem;
    private final Label status;
    private final Tree tree;
    private final Button showDocs;

    public AnalysisTab(DTabFolder tabFolder, AnalysisController controller, Connection connection, String database, String collName) {
        super(tabFolder, SWT.NONE);
        this.controller = controller;
        this.connection = connection;
        this.database = database;
        setLayout(new GridLayout());
        status = new Label(this, SWT.NONE);
        status.setText("Analysing " + database + "." + collName + "...");
        status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        tree = new Tree(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        tree.setHeaderVisible(true);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (String text : new String[] { "Field", "Types", "Occurs in" }) {
            TreeColumn column = new TreeColumn(tree, SWT.NONE);
            column.setText(text);
            column.setWidth(250);
        }
        // DefaultSelection is a double-click or Enter on an item; it goes through the same checks
        // as the button.
        tree.addListener(SWT.DefaultSelection, e -> showDocs());
        showDocs = new Button(this, SWT.PUSH);
        showDocs.setText("Show Documents");
        showDocs.addListener(SWT.Selection, e -> showDocs());

        // getDisplay is a widget call and so must run on the UI thread; the worker only uses this
        // saved Display to post back.
        Display display = getDisplay();
        Thread thread = new Thread(() -> {
            AnalysisResult result = null;
            String error = null;
            try {
                result = controller.analyse(connection, database, collName);
            } catch (RuntimeException e) {
                Logger.error(e, "Schema analysis failed");
                error = e.getMessage();
            }
            // Copies into effectively final locals, since the lambda below cannot capture result
            // and error, which are reassigned.
            AnalysisResult shown = result;
            String message = "Schema analysis failed: " + error;
            display.asyncExec(() -> {
                // The tab may have been closed while the analysis ran, and touching its disposed
                // widgets would throw.
                if (isDisposed()) {
                    return;
                }
                if (shown == null) {
                    status.setText(message);
                    return;
                }
                status.setText(database + "." + collName + ": " + shown.getCount() + " documents");
                // The collection node's count is the denominator of every percentage, e.g. a field
                // in 30 of 120 documents shows "30 of 120 (25 %)". An empty collection has no
                // field nodes, so a zero total is never divided.
                addFields(tree, shown, shown.getCount());
                layout(true, true);
            });
        }, "schema-analysis");
        thread.setDaemon(true);
        thread.start();
    }

    private static void addFields(Widget parent, AnalysisResult node, int total) {
        for (AnalysisResult field : node.getChildren()) {
            TreeItem item = parent instanceof Tree ? new TreeItem((Tree) parent, SWT.NONE) : new TreeItem((TreeItem) parent, SWT.NONE);
            item.setData(field);
            // The first column shows only the last path segment, e.g. "sku" for "items.sku", since
            // the nesting shows the rest; types appear sorted by name, each with its document
            // count.
            item.setText(new String[] { field.getField().substring(field.getField().lastIndexOf('.') + 1),
                    field.getTypes().entrySet().stream().map(t -> t.getKey() + " (" + t.getValue() + ")").collect(Collectors.joining(", ")),
                    String.format("%d of %d (%.0f %%)", field.getCount(), total, 100.0 * field.getCount() / total) });
            addFields(item, field, total);
        }
    }

    private void showDocs() {
        TreeItem[] selection = tree.getSelection();
        // Nothing happens without exactly one selected item or after the connection has closed.
        if (showDocs.isEnabled() && selection.length == 1) {
            controller.showDocs((AnalysisResult) selection[0].getData(), connection);
        }
    }

    public void setTabItem(DTabItem tabItem) {
        this.tabItem = tabItem;
    }

    /**
     * Called when the tab's connection has closed; the tab stays open, its documents can no
     * longer be shown.
     */
    public void connectionClosed() {
        showDocs.setEnabled(false);
        // Appends to whatever the status shows, whether the analysis is still running, finished or
        // failed.
        status.setText(status.getText() + " (connection closed)");
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public boolean closeOnConnectionClose() {
        // The analysis result stays readable after its connection has closed.
        return false;
    }
}
