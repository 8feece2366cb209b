package t3.datacomp.ui;

import java.util.List;

import t3.datacomp.data.ComparisonConfigData;
import t3.utils.connman.Connection;

/**
 * The comparisons run together between one source and one target connection.
 */
public class ComparisonSet {

    private List<ComparisonConfigData> comparisons;
    private String fullName;
    private Connection sourceConnection;
    private Connection targetConnection;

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
