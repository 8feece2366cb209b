package t3.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.mongodb.MongoConverter;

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

        private static final String WEIGHTS = "weights";

        private Document docFields = new Document();
        private Document docOptions = new Document();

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

        private Object option(String name) {
            Field field = docOptions.getField(name);
            return field == null ? null : field.getValue();
        }

        /**
         * Sets the option in place, adds it at the end, or removes it when value is null.
         */
        private void setOption(String name, Object value) {
            Field field = docOptions.getField(name);
            if (value == null) {
                docOptions.removeField(name);
            } else if (field != null && !(field instanceof ObjectField)) {
                field.setValue(value);
                field.setType(MongoConverter.typeOf(value));
            } else {
                docOptions.removeField(name);
                docOptions.addField(new Field(name, MongoConverter.typeOf(value), value));
            }
        }

        /** A flag is stored only when set. */
        private void setFlag(String name, boolean value) {
            setOption(name, value ? Boolean.TRUE : null);
        }

        public Object getName() {
            return option("name");
        }

        /**
         * An empty name removes the option, so the server's default name is used.
         */
        public void setName(String name) {
            setOption("name", name == null || name.isEmpty() ? null : name);
        }

        /**
         * The indexed fields in key order; each value is the index type (1, -1, "text", "2d" ...).
         * The list follows later changes.
         */
        public List<Field> getIndexFields() {
            return docFields.getFields();
        }

        public boolean hasIndexField(String fieldName) {
            return docFields.getField(fieldName) != null;
        }

        /**
         * indexType is a type as the tab names it: "ascending" and "descending" are stored as 1 and
         * -1, other types as they are.
         */
        public void addIndexField(String fieldName, String indexType) {
            Object value = "ascending".equals(indexType) ? (Object) 1 : "descending".equals(indexType) ? (Object) (-1) : indexType;
            docFields.addField(new Field(fieldName, MongoConverter.typeOf(value), value));
        }

        public void removeFieldInfo(Field field) {
            docFields.removeField(field.getName());
        }

        /**
         * Moves the field one place up or down; direction is SWT.UP or SWT.DOWN.
         */
        public void moveIndexField(Field field, int direction) {
            move(docFields, field, direction);
        }

        /**
         * Moves the field at index next to target, below or above it.
         */
        public void shuffleIndexField(Field target, int index, boolean below) {
            List<Field> order = new ArrayList<>(docFields.getFields());
            Field moved = order.remove(index);
            if (moved == target) {
                return;
            }
            order.add(order.indexOf(target) + (below ? 1 : 0), moved);
            reorder(docFields, order);
        }

        private static void move(ObjectField parent, Field field, int direction) {
            List<Field> order = new ArrayList<>(parent.getFields());
            int from = order.indexOf(field);
            int to = from + (direction == SWT.UP ? -1 : 1);
            if (from < 0 || to < 0 || to >= order.size()) {
                return;
            }
            Collections.swap(order, from, to);
            reorder(parent, order);
        }

        /** Puts the same field objects back in the given order. */
        private static void reorder(ObjectField parent, List<Field> order) {
            order.forEach(field -> parent.removeField(field.getName()));
            order.forEach(parent::addField);
        }

        private ObjectField weights() {
            Field weights = docOptions.getField(WEIGHTS);
            return weights instanceof ObjectField ? (ObjectField) weights : null;
        }

        /**
         * The text index weights, one field per weighted field name. The collection follows later
         * changes until the first weight is added or the last removed.
         */
        public Collection<Field> getWeights() {
            ObjectField weights = weights();
            return weights == null ? Collections.emptyList() : weights.getFields();
        }

        public boolean hasWeightField(String fieldName) {
            return weights() != null && weights().getField(fieldName) != null;
        }

        /**
         * Adds the field with the default weight 1.
         */
        public void addWeight(String fieldName) {
            if (weights() == null) {
                docOptions.removeField(WEIGHTS);
                docOptions.addField(new ObjectField(WEIGHTS, FieldType.OBJECT));
            }
            weights().addField(new Field(fieldName, FieldType.NUMBER_INT, 1));
        }

        /**
         * Removing the last weight removes the option.
         */
        public void removeWeight(String fieldName) {
            ObjectField weights = weights();
            if (weights != null) {
                weights.removeField(fieldName);
                if (weights.getFields().isEmpty()) {
                    docOptions.removeField(WEIGHTS);
                }
            }
        }

        public void removeWeight(Field weight) {
            removeWeight(weight.getName());
        }

        /**
         * Moves the weight one place up or down; direction is SWT.UP or SWT.DOWN.
         */
        public void moveWeightField(Field weight, int direction) {
            if (weights() != null) {
                move(weights(), weight, direction);
            }
        }

        public Object getUnique() {
            return option("unique");
        }

        public void setUnique(boolean unique) {
            setFlag("unique", unique);
        }

        public Object getSparse() {
            return option("sparse");
        }

        public void setSparse(boolean sparse) {
            setFlag("sparse", sparse);
        }

        public Object getDropDuplicates() {
            return option("dropDups");
        }

        public void setDropDuplicates(boolean dropDuplicates) {
            setFlag("dropDups", dropDuplicates);
        }

        /**
         * Seconds after which documents expire, or null.
         */
        public Object getTTL() {
            return option("expireAfterSeconds");
        }

        /**
         * null removes the option.
         */
        public void setTTL(Integer seconds) {
            setOption("expireAfterSeconds", seconds);
        }

        public Object getBuildInBackground() {
            return option("background");
        }

        public void setBuildInBackground(boolean background) {
            setFlag("background", background);
        }

        public Object getDefaultLanguage() {
            return option("default_language");
        }

        /**
         * null removes the option.
         */
        public void setDefaultLanguage(String language) {
            setOption("default_language", language);
        }

        public Object getLanguageOverride() {
            return option("language_override");
        }

        /**
         * An empty name removes the option.
         */
        public void setLanguageOverride(String fieldName) {
            setOption("language_override", fieldName == null || fieldName.isEmpty() ? null : fieldName);
        }

        public Object getTextIndexVersion() {
            return option("textIndexVersion");
        }

        /**
         * null removes the option.
         */
        public void setTextIndexVersion(Object version) {
            setOption("textIndexVersion", version);
        }

        public Object get2dMin() {
            return option("min");
        }

        /**
         * A number, or the raw text when it is none; null removes the option.
         */
        public void set2dMin(Object min) {
            setOption("min", min);
        }

        public Object get2dMax() {
            return option("max");
        }

        /**
         * A number, or the raw text when it is none; null removes the option.
         */
        public void set2dMax(Object max) {
            setOption("max", max);
        }

        public Object get2dBits() {
            return option("bits");
        }

        /**
         * A number, or the raw text when it is none; null removes the option.
         */
        public void set2dBits(Object bits) {
            setOption("bits", bits);
        }

        public Object get2dsphereIndexVersion() {
            return option("2dsphereIndexVersion");
        }

        /**
         * null removes the option.
         */
        public void set2dsphereIndexVersion(Object version) {
            setOption("2dsphereIndexVersion", version);
        }

        public Object getBucketSize() {
            return option("bucketSize");
        }

        /**
         * A number, or the raw text when it is none; null removes the option.
         */
        public void setBucketSize(Object bucketSize) {
            setOption("bucketSize", bucketSize);
        }
    }
}
