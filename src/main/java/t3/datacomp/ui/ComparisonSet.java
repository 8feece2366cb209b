/*
 * Carries one Compare/Sync request to CompareSyncController.createResultsTabs: the collection
 * pairs to compare, a display name for the whole set, and the source and target connections that
 * every pair is read through. The list and the connections are kept exactly as the caller passed
 * them.
 */
package t3.datacomp.ui;

import java.util.List;

import t3.datacomp.data.ComparisonConfigData;
import t3.utils.connman.Connection;

/**
 * The comparisons run together between one source and one target connection.
 */
public class ComparisonSet {

    private final List<ComparisonConfigData> comparisons;
    private final String fullName;
    private final Connection sourceConnection;
    private final Connection targetConnection;

    public ComparisonSet(List<ComparisonConfigData> comparisons, String fullName, Connection sourceConnection,
            Connection targetConnection) {
        this.comparisons = comparisons;
        this.fullName = fullName;
        this.sourceConnection = sourceConnection;
        this.targetConnection = targetConnection;
    }

    public List<ComparisonConfigData> getComparisons() {
        return comparisons;
    }

    public String getFullName() {
        return fullName;
    }

    public Connection getSourceConnection() {
        return sourceConnection;
    }

    public Connection getTargetConnection() {
        return targetConnection;
    }
}
