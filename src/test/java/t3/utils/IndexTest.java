/*
 * Exercises IndexInfo, the index definition behind the index tab. Index fields become the key
 * document, text weights go under a weights option, and other settings go into an options
 * document. Each assertion reads these documents through the text helper, which flattens an
 * ObjectField to its name=value pairs in order.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

import t3.utils.Index.IndexInfo;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * The rules of an index definition as the index tab edits it.
 */
class IndexTest {

    /**
     * Nested ObjectFields are written recursively inside braces, so one string shows both order
     * and nesting, e.g. weights={body=1, title=10}.
     */
    private static String text(ObjectField object) {
        return object.getFields().stream()
                .map(f -> f.getName() + "=" + (f instanceof ObjectField ? "{" + text((ObjectField) f) + "}" : f.getValue()))
                .collect(Collectors.joining(", "));
    }

    private static Field field(IndexInfo info, int i) {
        return info.getIndexFields().get(i);
    }

    @Test
    void fieldsKeepTheTabsTypesAndOrder() {
        IndexInfo info = new IndexInfo();
        List<Field> fields = info.getIndexFields();
        info.addIndexField("a", "ascending");
        info.addIndexField("b", "descending");
        info.addIndexField("c", "2dsphere");
        // ascending and descending become the numbers 1 and -1, typed NUMBER_INT, while 2dsphere
        // stays as its string.
        assertEquals("a=1, b=-1, c=2dsphere", text(info.getDocFields()));
        assertEquals(FieldType.NUMBER_INT, field(info, 1).getType());
        assertTrue(info.hasIndexField("c"));

        // Moving the first field up or the last field down leaves the order as it was.
        info.moveIndexField(field(info, 0), SWT.UP);
        info.moveIndexField(field(info, 2), SWT.DOWN);
        assertEquals("a=1, b=-1, c=2dsphere", text(info.getDocFields()));
        info.moveIndexField(field(info, 0), SWT.DOWN);
        assertEquals("b=-1, a=1, c=2dsphere", text(info.getDocFields()));
        info.shuffleIndexField(field(info, 0), 2, false);
        assertEquals("c=2dsphere, b=-1, a=1", text(info.getDocFields()));
        info.shuffleIndexField(field(info, 2), 0, true);
        assertEquals("b=-1, a=1, c=2dsphere", text(info.getDocFields()));
        // a already sits at index 1, so shuffling it there changes nothing.
        info.shuffleIndexField(field(info, 1), 1, true);
        assertEquals("b=-1, a=1, c=2dsphere", text(info.getDocFields()));

        // The change also shows in the list fetched before any field was added, so getIndexFields
        // gives the live list.
        info.removeFieldInfo(field(info, 1));
        assertEquals("b=-1, c=2dsphere", fields.stream().map(f -> f.getName() + "=" + f.getValue()).collect(Collectors.joining(", ")));
    }

    @Test
    void weightsLiveInTheWeightsOptionWhileThereAreAny() {
        IndexInfo info = new IndexInfo();
        assertTrue(info.getWeights().isEmpty());
        info.addWeight("title");
        info.addWeight("body");
        Collection<Field> weights = info.getWeights();
        // The first weight is title, set to 10 before it moves down, so the value travels with the
        // field.
        weights.iterator().next().setValue(10);
        info.moveWeightField(info.getWeights().iterator().next(), SWT.DOWN);
        // addWeight starts each weight at 1.
        assertEquals("weights={body=1, title=10}", text(info.getDocOptions()));
        assertTrue(info.hasWeightField("body"));

        info.removeWeight("body");
        // weights was fetched earlier and now holds one entry, so getWeights gives a live view.
        assertEquals(1, weights.size());
        info.removeWeight(weights.iterator().next());
        // Removing the last weight drops the weights option itself.
        assertEquals("", text(info.getDocOptions()));
        assertFalse(info.hasWeightField("title"));
    }

    @Test
    void optionsAreSetInPlaceAndEmptyOrFalseOrNullRemovesThem() {
        IndexInfo info = new IndexInfo();
        info.setName("byDate");
        info.setUnique(true);
        info.setTTL(60);
        info.set2dMin(-90);
        // Setting name again keeps its first place in the options and only replaces the value.
        info.setName("byDay");
        info.set2dMin("-90.5");
        assertEquals("name=byDay, unique=true, expireAfterSeconds=60, min=-90.5", text(info.getDocOptions()));
        assertEquals(FieldType.STRING, info.getDocOptions().getField("min").getType());

        info.setName("");
        info.setUnique(false);
        info.setTTL(null);
        info.set2dMin(null);
        info.setLanguageOverride("");
        info.setSparse(true);
        // An empty name, false unique, and null TTL and min each remove their option, and an empty
        // language override adds none.
        assertEquals("sparse=true", text(info.getDocOptions()));
        assertEquals(null, info.getName());
    }
}
