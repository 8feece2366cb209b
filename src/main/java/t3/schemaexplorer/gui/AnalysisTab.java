package t3.schemaexplorer.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.Connected;
import t3.utils.connman.Connection;
import t3.utils.swt.DTabFolder.DTabFolder;
import t3.utils.swt.DTabFolder.DTabItem;

/**
 * The tab that runs a schema analysis of one collection and shows its result. It stays open when
 * its connection closes and is told so through connectionClosed().
 */
public class AnalysisTab extends Composite implements Connected {

    private Connection connection;
    private String database;
    private DTabItem tabItem;

    public AnalysisTab(DTabFolder tabFolder, AnalysisController controller, Connection connection, String database, String collName) {
        super(tabFolder, SWT.NONE);
        throw new UnsupportedOperationException("gap");
    }

    public void setTabItem(DTabItem tabItem) {
        this.tabItem = tabItem;
    }

    /**
     * Called when the tab's connection has closed; the tab stays open.
     */
    public void connectionClosed() {
        throw new UnsupportedOperationException("gap");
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
