/*
 * Builds the form for choosing two collections to compare and starts the comparison. The layout is
 * a status line, then a Source row and a Target row, each made of a caption and connection,
 * database and collection combos, then a Compare button. The connection choices are the connection
 * the tab was opened with, if any, followed by every saved ConnectionInfo. Choosing a saved info
 * opens it through the connection manager and caches it in opened, and all cached connections are
 * closed when the tab is disposed. Compare turns both rows into a one-pair ComparisonSet and hands
 * it to the controller.
 */
package t3.datacomp.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.ComparisonConfigData.CollectionConfig;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabItem;

/**
 * The tab where the user sets up and starts a comparison of collections. Each side is a
 * collection of the connection the tab was opened for or of a saved connection; a saved
 * connection is opened when first chosen and closed with this tab.
 */
public class ComparisonTab extends Composite {

    private final CompareSyncController controller;
    /** The connections to choose from: open Connections and saved ConnectionInfos. */
    private final List<Object> choices = new ArrayList<>();
    /**
     * Connections this tab opened itself, one per saved info, so choosing the same info again, or
     * on the other side, reuses one connection; only these are closed on dispose.
     */
    private final Map<ConnectionInfo, Connection> opened = new HashMap<>();
    private final Side source;
    private final Side target;
    private final Label status;

    public ComparisonTab(DTabFolder tabFolder, DTabItem tabItem, Connection connection, String database, String collection,
            CompareSyncController controller) {
        super(tabFolder, SWT.NONE);
        this.controller = controller;
        if (connection != null) {
            choices.add(connection);
        }
        // Saved infos follow the passed connection, so index 0 is that connection whenever one was
        // given.
        choices.addAll(controller.getConnectionManager().getConnectionInfos());
        // Four columns hold a caption and a side's three combos in one row; the status label spans
        // all four.
        setLayout(new GridLayout(4, false));
        status = new Label(this, SWT.WRAP);
        status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1));
        source = new Side("Source:", database, collection);
        // The target starts on the same database but with no collection, so the user has to name
        // one before Compare gets past its check.
        target = new Side("Target:", database, null);
        Button compare = new Button(this, SWT.PUSH);
        compare.setText("Compare");
        compare.addListener(SWT.Selection, e -> compare());
        // A connection passed to the constructor is never in opened, so it is not closed here.
        addDisposeListener(e -> opened.values().forEach(controller.getConnectionManager()::closeConnection));
    }

    private void compare() {
        CollectionConfig from = source.config();
        CollectionConfig to = target.config();
        // config() is null while a side has no connection, database or collection, so Compare only
        // reports in the status line and creates nothing.
        if (from == null || to == null) {
            status.setText("Choose a source and a target collection.");
            return;
        }
        status.setText("");
        // The title joins each side's shown connection text with database.collection and an arrow,
        // for example "A: shop.orders → B: shop.orders" when both sides show connections named A
        // and B.
        String fullName = source.connections.getText() + ": " + from.getDatabaseName() + "." + from.getCollectionName() + " \u2192 "
                + target.connections.getText() + ": " + to.getDatabaseName() + "." + to.getCollectionName();
        // List.of makes an unmodifiable set holding this single pair; each side's current
        // connection object goes along with it.
        controller.createResultsTabs(new ComparisonSet(List.of(new ComparisonConfigData(from, to)), fullName,
                source.connection, target.connection));
    }

    /**
     * Runs on the UI thread with a busy cursor. On failure the error is logged and shown in the
     * status line, and null is returned. That leaves the side without a connection, so config()
     * stays null. computeIfAbsent records nothing when the opening throws, so choosing the same
     * info again tries again. The one-element array lets the lambda pass its result out.
     */
    private Connection open(ConnectionInfo info) {
        Connection[] connection = new Connection[1];
        BusyIndicator.showWhile(getDisplay(), () -> {
            try {
                connection[0] = opened.computeIfAbsent(info, i -> controller.getConnectionManager().openConnection(i, null));
            } catch (RuntimeException e) {
                Logger.warn(e, "Could not connect to {}", info.getName());
                status.setText("Could not connect to " + info.getName() + ": " + e.getMessage());
            }
        });
        return connection[0];
    }

    /** The connection, database and collection chosen for one side of the comparison. */
    private class Side {

        /**
         * Field initialisers create these three combos in the tab's grid before the constructor
         * body runs, in this order.
         */
        final Combo connections = new Combo(ComparisonTab.this, SWT.READ_ONLY);
        final Combo databases = new Combo(ComparisonTab.this, SWT.DROP_DOWN);
        final Combo collections = new Combo(ComparisonTab.this, SWT.DROP_DOWN);
        Connection connection;

        Side(String label, String database, String collection) {
            Label title = new Label(ComparisonTab.this, SWT.NONE);
            title.setText(label);
            // The combos already exist by the time the caption is made, so it is moved in front of
            // them to lead the row.
            title.moveAbove(connections);
            for (Combo combo : new Combo[] { connections, databases, collections }) {
                combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            }
            for (Object choice : choices) {
                connections.add(choice instanceof Connection ? ((Connection) choice).getShortString() : ((ConnectionInfo) choice).getName());
            }
            connections.addListener(SWT.Selection, e -> chooseConnection());
            databases.addListener(SWT.Selection, e -> chooseDatabase());
            // With at least one choice, the first connection is selected and opened at once, and
            // the given database and collection are set as typed text; both combos are editable,
            // so names missing from their lists are kept.
            if (!choices.isEmpty()) {
                connections.select(0);
                chooseConnection();
                databases.setText(database == null ? "" : database);
                chooseDatabase();
                collections.setText(collection == null ? "" : collection);
            }
        }

        void chooseConnection() {
            // The read-only combo's items were added in the order of choices, so its selection
            // index maps straight to the choice.
            Object choice = choices.get(connections.getSelectionIndex());
            connection = choice instanceof Connection ? (Connection) choice : open((ConnectionInfo) choice);
            databases.setItems(connection == null ? new String[0] : connection.getDatabaseNames().toArray(new String[0]));
            // Combo.removeAll also clears the text, so a collection typed for the previous
            // connection does not carry over.
            collections.removeAll();
        }

        void chooseDatabase() {
            // Without a connection or with empty database text, the collection list is left as it
            // was.
            if (connection != null && !databases.getText().isEmpty()) {
                collections.setItems(connection.getCollectionNames(databases.getText(), false).toArray(new String[0]));
            }
        }

        /** The collection chosen, or null while none is. */
        CollectionConfig config() {
            String database = databases.getText().trim();
            String collection = collections.getText().trim();
            // Trimmed names are used, so names of only blanks count as not chosen.
            return connection == null || database.isEmpty() || collection.isEmpty() ? null : new CollectionConfig(database, collection);
        }
    }
}
