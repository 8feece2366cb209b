/*
 * Builds a find query from rows of widgets in three sections and writes the result as JSON text
 * into the owner's query, projection and sort boxes. Each Section keeps its rows as flat children
 * of one grid composite, a fixed number of widgets per row, and reads them back by that stride.
 * apply turns the condition rows into a document through buildQuery and parseValue, and the
 * projection and sort rows into documents by the index of their choice. Text dropped on a section
 * becomes a field path, and a condition row is prefilled with that field's value asked of the
 * owner. Run calls apply first and runs the owner's query only when apply succeeded.
 */
package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.dataman.gui.SearchPane;
import t3.utils.document.Field;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * The query builder: conditions, projection and sort built from rows of field, operator and value.
 * Fields are typed in or dragged from the documents view; Apply writes the query into the owner's
 * search box, Run also runs it.
 */
public class QueryBuilderPane extends SearchPane {

    /** The operators of a condition, as shown and as written. */
    static final String[][] OPERATORS = { { "equals", "" }, { "not equals", "$ne" }, { "greater than", "$gt" },
            { "greater than or equals", "$gte" }, { "less than", "$lt" }, { "less than or equals", "$lte" },
            { "in", "$in" }, { "not in", "$nin" }, { "exists", "$exists" }, { "matches regex", "$regex" } };

    private final Section querySection;
    private final Section projectionSection;
    private final Section sortSection;

    /** One part of the pane: a title, an Add button and rows. */
    private final class Section {
        /**
         * The row widgets in creation order: field text, choice combo, value text when withValue,
         * remove button; values relies on exactly this order and count.
         */
        final Composite rows;
        /**
         * values reports the index into this array, not the label, so the labels' order is what
         * apply and buildQuery depend on.
         */
        final String[] choices;
        final boolean withValue;

        Section(String title, String[] choices, boolean withValue) {
            this.choices = choices;
            this.withValue = withValue;
            Composite header = new Composite(QueryBuilderPane.this, SWT.NONE);
            header.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            header.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).create());
            Label label = new Label(header, SWT.NONE);
            label.setText(title);
            label.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
            Button add = new Button(header, SWT.PUSH);
            add.setText("Add");
            add.setToolTipText("Add a row to " + title.toLowerCase());
            add.addListener(SWT.Selection, e -> addRow("", ""));
            rows = new Composite(QueryBuilderPane.this, SWT.NONE);
            rows.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
            // One column per widget of a row, so each row fills exactly one grid line.
            rows.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(withValue ? 4 : 3).spacing(4, 2).create());
            // The header takes drops as well as the rows, so a field can also be dropped on the
            // title.
            addDropTarget(header);
            addDropTarget(rows);
        }

        private void addDropTarget(Composite target) {
            DropTarget dropTarget = new DropTarget(target, DND.DROP_COPY | DND.DROP_DEFAULT);
            dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
            dropTarget.addDropListener(new DropTargetAdapter() {
                @Override
                public void dragEnter(DropTargetEvent event) {
                    // isDragEnabled comes from SearchPane; with it off, DROP_NONE refuses the
                    // drop, and drop checks the flag again.
                    event.detail = isDragEnabled ? DND.DROP_COPY : DND.DROP_NONE;
                }

                @Override
                public void drop(DropTargetEvent event) {
                    // Only TextTransfer is registered, so the data is the dragged text, taken as a
                    // field path.
                    if (isDragEnabled && event.data instanceof String) {
                        dropField((String) event.data);
                    }
                }
            });
        }

        void dropField(String path) {
            String value = "";
            // Only condition rows have a value to prefill; projection and sort rows get the path
            // alone.
            if (withValue) {
                Field field = owner.getDragField(path);
                // An unknown path or an object field leaves the value empty; any other value is
                // serialized and collapsed to one line so it fits the one-line value box.
                if (field != null && !(field instanceof ObjectField)) {
                    value = oneLine(owner.getDBValueConverter().getJsonSerializer().serialize(field.getValue()).text);
                }
            }
            addRow(path, value);
        }

        /**
         * Creates the widgets in the order values expects; the combo starts at the first choice,
         * so a new row means equals, include or ascending.
         */
        void addRow(String fieldName, String value) {
            Text txtField = new Text(rows, SWT.BORDER);
            txtField.setText(fieldName);
            txtField.setMessage("field");
            txtField.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(80, SWT.DEFAULT).create());
            Combo combo = new Combo(rows, SWT.DROP_DOWN | SWT.READ_ONLY);
            combo.setItems(choices);
            combo.select(0);
            Text txtValue = null;
            if (withValue) {
                txtValue = new Text(rows, SWT.BORDER);
                txtValue.setText(value);
                txtValue.setMessage("value");
                txtValue.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(80, SWT.DEFAULT).create());
            }
            Button remove = new Button(rows, SWT.PUSH | SWT.FLAT);
            remove.setText("x");
            remove.setToolTipText("Remove this row");
            Text finalValue = txtValue;
            // Disposes every widget of this row, so the children left still line up in groups of
            // perRow for values.
            remove.addListener(SWT.Selection, e -> {
                txtField.dispose();
                combo.dispose();
                if (finalValue != null) {
                    finalValue.dispose();
                }
                remove.dispose();
                QueryBuilderPane.this.layout(true, true);
            });
            // Relays out so the new row gets space, then puts the cursor in its field box.
            QueryBuilderPane.this.layout(true, true);
            txtField.setFocus();
        }

        /** The rows as field, choice index and value text. */
        List<String[]> values() {
            List<String[]> values = new ArrayList<>();
            org.eclipse.swt.widgets.Control[] children = rows.getChildren();
            int perRow = withValue ? 4 : 3;
            // Steps one row at a time; a trailing group shorter than a row is not read. With 4
            // widgets per row and 8 children, i takes 0 and 4.
            for (int i = 0; i + perRow <= children.length; i += perRow) {
                String field = ((Text) children[i]).getText().trim();
                // Rows with a blank field are skipped, so an added but unfilled row adds nothing
                // to the query.
                if (!field.isEmpty()) {
                    // The choice index goes out as decimal text; apply compares it with "0" and
                    // buildQuery parses it back into an OPERATORS index.
                    values.add(new String[] { field, String.valueOf(((Combo) children[i + 1]).getSelectionIndex()),
                            withValue ? ((Text) children[i + 2]).getText().trim() : "" });
                }
            }
            return values;
        }

        /**
         * Disposes the rows only; the caller relays out the pane.
         */
        void clear() {
            for (org.eclipse.swt.widgets.Control child : rows.getChildren()) {
                child.dispose();
            }
        }
    }

    /**
     * The hint, the three sections, a filler and the buttons stack in one column in that order;
     * the filler takes the spare height, which keeps the buttons at the bottom.
     */
    public QueryBuilderPane(Composite parent, Owner owner) {
        super(parent, owner);
        setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 4).create());
        Label hint = new Label(this, SWT.WRAP);
        hint.setText("Drag fields here from the documents, or add rows and type their names.");
        hint.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).hint(150, SWT.DEFAULT).create());

        // The shown names from column 0 of OPERATORS; buildQuery maps the chosen index back to
        // column 1.
        String[] operators = new String[OPERATORS.length];
        for (int i = 0; i < OPERATORS.length; i++) {
            operators[i] = OPERATORS[i][0];
        }
        querySection = new Section("Query", operators, true);
        projectionSection = new Section("Projection", new String[] { "include", "exclude" }, false);
        sortSection = new Section("Sort", new String[] { "ascending", "descending" }, false);

        Label filler = new Label(this, SWT.NONE);
        filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).create());
        buttons.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(4).create());
        button(buttons, "Apply", "Write the query into the search box", this::apply);
        // The query runs only if apply returned true, so a value that fails to parse never reaches
        // the owner's query.
        button(buttons, "Run", "Write the query into the search box and run it", () -> {
            if (apply()) {
                owner.runQuery();
            }
        });
        button(buttons, "Clear", "Remove all rows and empty the search box", () -> clear(true));
        button(buttons, "Close", "Hide the query builder", owner::hideSearchPane);
    }

    private static void button(Composite parent, String text, String toolTip, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setToolTipText(toolTip);
        button.addListener(SWT.Selection, e -> action.run());
    }

    /**
     * Writes the query, projection and sort of the rows into the owner's search box.
     *
     * @return false if a value was not valid, after saying so
     */
    private boolean apply() {
        DBObject query;
        try {
            // Only the condition rows can fail; projection and sort rows always build.
            query = buildQuery(querySection.values());
        } catch (JsonParseException e) {
            org.eclipse.jface.dialogs.MessageDialog.openError(getShell(), "Query Builder", e.getMessage());
            return false;
        }
        BasicDBObject projection = new BasicDBObject();
        for (String[] row : projectionSection.values()) {
            // Choice 0 is include, giving 1, and exclude gives 0; a field listed twice keeps the
            // later row because put replaces the key.
            projection.put(row[0], row[1].equals("0") ? 1 : 0);
        }
        BasicDBObject sort = new BasicDBObject();
        for (String[] row : sortSection.values()) {
            // Choice 0 is ascending, giving 1, and descending gives -1; keys keep the order of the
            // rows, which sets the sort's priority.
            sort.put(row[0], row[1].equals("0") ? 1 : -1);
        }
        // The query is written even without rows, as the serialized empty document, while an empty
        // projection or sort empties its box.
        owner.setQueryBase(serialize(query));
        owner.setQueryFields(projection.isEmpty() ? "" : serialize(projection));
        owner.setQuerySort(sort.isEmpty() ? "" : serialize(sort));
        return true;
    }

    private String serialize(Object value) {
        return oneLine(owner.getDBValueConverter().getJsonSerializer().serialize(value).text);
    }

    private static String oneLine(String text) {
        return text.replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }

    /**
     * The query of condition rows (field, operator index, value text): one field each gives
     * {f1: c1, f2: c2}, a field used twice gives {$and: [...]}. A value that is not JSON is taken
     * as a string.
     */
    static DBObject buildQuery(List<String[]> rows) throws JsonParseException {
        // Example: rows (a, 2, 5) and (b, 0, x) give {a: {$gt: 5}, b: "x"} if the parser rejects
        // x, while (a, 2, 5) and (a, 4, 10) give {$and: [{a: {$gt: 5}}, {a: {$lt: 10}}]}.
        List<DBObject> conditions = new ArrayList<>();
        Set<String> fields = new LinkedHashSet<>();
        boolean repeated = false;
        for (String[] row : rows) {
            // row[1] is the choice index from values; index 0, equals, has the empty operator, so
            // its value goes in as it is.
            String operator = OPERATORS[Integer.parseInt(row[1])][1];
            Object value = parseValue(row[2], operator);
            Object condition = operator.isEmpty() ? value : new BasicDBObject(operator, value);
            conditions.add(new BasicDBObject(row[0], condition));
            // Set.add returns false for a field seen before, which marks the query as needing
            // $and.
            repeated |= !fields.add(row[0]);
        }
        // Merging into one document would let a repeated field's later condition replace the
        // earlier one, so the one-key conditions go into $and in row order.
        if (repeated) {
            BasicDBList and = new BasicDBList();
            and.addAll(conditions);
            return new BasicDBObject("$and", and);
        }
        BasicDBObject query = new BasicDBObject();
        // Each condition has one distinct key here, so putAll merges them in row order without
        // loss.
        conditions.forEach(query::putAll);
        return query;
    }

    private static Object parseValue(String text, String operator) throws JsonParseException {
        Object value;
        if (text.isEmpty()) {
            // An empty value with exists means exists true; with any other operator it matches the
            // empty string.
            value = operator.equals("$exists") ? Boolean.TRUE : "";
        } else {
            try {
                // Wrapping the text as the value of a one-key document lets the document parser
                // read a bare value, e.g. "5" gives the number 5.
                value = new JsonParserMongoDB().parse("{v: " + text + "}").get("v");
            } catch (JsonParseException e) {
                // Text starting with { or [ was meant as a document or array, so the parse error
                // is reported with its position instead of the text being matched as a string.
                if (text.startsWith("{") || text.startsWith("[")) {
                    throw new JsonParseException("The value " + text + " is not valid JSON: " + e.getMessage(),
                            e.getErrPos(), e.getErrRow(), e.getErrCol());
                }
                // Any other text the parser rejects is matched as the string itself.
                value = text;
            }
        }
        // $in and $nin take an array, so a single value is wrapped, e.g. 5 with in becomes [5].
        if ((operator.equals("$in") || operator.equals("$nin")) && !(value instanceof List)) {
            BasicDBList list = new BasicDBList();
            list.add(value);
            value = list;
        }
        return value;
    }

    @Override
    public void clear(boolean resetFields) {
        querySection.clear();
        projectionSection.clear();
        sortSection.clear();
        layout(true, true);
        if (resetFields) {
            owner.setQueryBase("");
            owner.setQueryFields("");
            owner.setQuerySort("");
        }
    }
}
