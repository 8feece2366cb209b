package t3.datacomp.ui;

import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionPool;

/**
 * What a Compare/Sync tab needs from the main window.
 */
public interface CompareSyncController {

    ConnectionManager getConnectionManager();

    ConnectionPool getConnectionPool();

    /**
     * Opens one results tab per comparison of the set.
     */
    void createResultsTabs(ComparisonSet comparisonSet);

    void enableToolbarItems();
}
