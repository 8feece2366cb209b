package t3.utils;

import java.util.Collection;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * Index definitions.
 */
public class Index {

    /**
     * The definition of one index: the key document with the indexed fields, and the options
     * document (name, unique, sparse, text and geo options ...). The other accessors read and
     * write these two documents.
     */
    public static class IndexInfo {

        /**
         * The languages of text indexes: the language code, then the name shown to the user.
         */
        @SuppressWarnings("unchecked")
        public static final Pair<String, String>[] TEXT_LANGUAGES = new Pair[] {
                new Pair<>("none", "None"),
                new Pair<>("da", "Danish"),
                new Pair<>("nl", "Dutch"),
                new Pair<>("en", "English"),
                new Pair<>("fi", "Finnish"),
                new Pair<>("fr", "French"),
                new Pair<>("de", "German"),
                new Pair<>("hu", "Hungarian"),
                new Pair<>("it", "Italian"),
                new Pair<>("nb", "Norwegian"),
                new Pair<>("pt", "Portuguese"),
                new Pair<>("ro", "Romanian"),
                new Pair<>("ru", "Russian"),
                new Pair<>("es", "Spanish"),
                new Pair<>("sv", "Swedish"),
                new Pair<>("tr", "Turkish")
        };

        private Document docFields;
        private Document docOptions;

        /**
         * The key document, for example { "name": 1, "date": -1 }.
         */
        public Document getDocFields() {
            return docFields;
        }

        public void setDocFields(Document docFields) {
            this.docFields = docFields;
        }

        /**
         * The options document, for example { "name": "name_1", "unique": true }.
         */
        public Document getDocOptions() {
            return docOptions;
        }

        public void setDocOptions(Document docOptions) {
            this.docOptions = docOptions;
        }

        public Object getName() {
            throw new UnsupportedOperationException("gap");
        }

        public void setName(String name) {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * The indexed fields in key order; each value is the index type (1, -1, "text", "2d" ...).
         */
        public List<Field> getIndexFields() {
            throw new UnsupportedOperationException("gap");
        }

        public boolean hasIndexField(String fieldName) {
            throw new UnsupportedOperationException("gap");
        }

        public void addIndexField(String fieldName, String indexType) {
            throw new UnsupportedOperationException("gap");
        }

        public void removeFieldInfo(Field field) {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * Moves the field one place up or down; direction is SWT.UP or SWT.DOWN.
         */
        public void moveIndexField(Field field, int direction) {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * Moves the field at index next to target, below or above it.
         */
        public void shuffleIndexField(Field target, int index, boolean below) {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * The text index weights, one field per weighted field name.
         */
        public Collection<Field> getWeights() {
            throw new UnsupportedOperationException("gap");
        }

        public boolean hasWeightField(String fieldName) {
            throw new UnsupportedOperationException("gap");
        }

        public void addWeight(String fieldName) {
            throw new UnsupportedOperationException("gap");
        }

        public void removeWeight(String fieldName) {
            throw new UnsupportedOperationException("gap");
        }

        public void removeWeight(Field weight) {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * Moves the weight one place up or down; direction is SWT.UP or SWT.DOWN.
         */
        public void moveWeightField(Field weight, int direction) {
            throw new UnsupportedOperationException("gap");
        }

        public Object getUnique() {
            throw new UnsupportedOperationException("gap");
        }

        public void setUnique(boolean unique) {
            throw new UnsupportedOperationException("gap");
        }

        public Object getSparse() {
            throw new UnsupportedOperationException("gap");
        }

        public void setSparse(boolean sparse) {
            throw new UnsupportedOperationException("gap");
        }

        public Object getDropDuplicates() {
            throw new UnsupportedOperationException("gap");
        }

        public void setDropDuplicates(boolean dropDuplicates) {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * Seconds after which documents expire, or null.
         */
        public Object getTTL() {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * null removes the option.
         */
        public void setTTL(Integer seconds) {
            throw new UnsupportedOperationException("gap");
        }

        public Object getBuildInBackground() {
            throw new UnsupportedOperationException("gap");
        }

        public void setBuildInBackground(boolean background) {
            throw new UnsupportedOperationException("gap");
        }

        public Object getDefaultLanguage() {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * null removes the option.
         */
        public void setDefaultLanguage(String language) {
            throw new UnsupportedOperationException("gap");
        }

        public Object getLanguageOverride() {
            throw new UnsupportedOperationException("gap");
        }

        public void setLanguageOverride(String fieldName) {
            throw new UnsupportedOperationException("gap");
        }

        public Object getTextIndexVersion() {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * null removes the option.
         */
        public void setTextIndexVersion(Object version) {
            throw new UnsupportedOperationException("gap");
        }

        public Object get2dMin() {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * A number, or the raw text when it is none; null removes the option.
         */
        public void set2dMin(Object min) {
            throw new UnsupportedOperationException("gap");
        }

        public Object get2dMax() {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * A number, or the raw text when it is none; null removes the option.
         */
        public void set2dMax(Object max) {
            throw new UnsupportedOperationException("gap");
        }

        public Object get2dBits() {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * A number, or the raw text when it is none; null removes the option.
         */
        public void set2dBits(Object bits) {
            throw new UnsupportedOperationException("gap");
        }

        public Object get2dsphereIndexVersion() {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * null removes the option.
         */
        public void set2dsphereIndexVersion(Object version) {
            throw new UnsupportedOperationException("gap");
        }

        public Object getBucketSize() {
            throw new UnsupportedOperationException("gap");
        }

        /**
         * A number, or the raw text when it is none; null removes the option.
         */
        public void setBucketSize(Object bucketSize) {
            throw new UnsupportedOperationException("gap");
        }
    }
}
