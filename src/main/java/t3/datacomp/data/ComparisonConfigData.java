package t3.datacomp.data;

/**
 * The settings of one comparison: the source side and the target side.
 */
public class ComparisonConfigData {

    private final CollectionConfig sourceConfig;
    private final CollectionConfig targetConfig;

    public ComparisonConfigData(CollectionConfig sourceConfig, CollectionConfig targetConfig) {
        this.sourceConfig = sourceConfig;
        this.targetConfig = targetConfig;
    }

    public CollectionConfig getSourceConfig() {
        return sourceConfig;
    }

    public CollectionConfig getTargetConfig() {
        return targetConfig;
    }

    /**
     * One side of a comparison: a collection of a database.
     */
    public static class CollectionConfig {

        private final String databaseName;
        private final String collectionName;

        public CollectionConfig(String databaseName, String collectionName) {
            this.databaseName = databaseName;
            this.collectionName = collectionName;
        }

        public String getDatabaseName() {
            return databaseName;
        }

        public String getCollectionName() {
            return collectionName;
        }
    }
}
