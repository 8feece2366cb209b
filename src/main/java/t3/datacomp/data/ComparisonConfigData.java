package t3.datacomp.data;

/**
 * The settings of one comparison: the source side and the target side.
 */
public class ComparisonConfigData {

    private CollectionConfig sourceConfig;
    private CollectionConfig targetConfig;

    public CollectionConfig getSourceConfig() {
        return sourceConfig;
    }

    public CollectionConfig getTargetConfig() {
        return targetConfig;
    }

    /**
     * One side of a comparison.
     */
    public static class CollectionConfig {

        private String collectionName;

        public String getCollectionName() {
            return collectionName;
        }
    }
}
