/*
 * Asks for the query of an update or a remove, the update document too when updating, and the
 * multi and upsert check boxes, then hands them out through getters after OK. The text fields are
 * parsed only when OK is pressed. On a parse failure, an error naming the field, line and column
 * is shown, the failing field gets the focus, and the dialog stays open. On success the parsed
 * documents and check box states are copied into fields, which the getters return after the dialog
 * has closed.
 */
package t3.utils.collectionview;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Asks for the query of an update or a remove, the update itself, and whether every matching
 * document or only the first is changed (and, to update, whether a missing one is inserted).
 * Text that is no JSON document is refused with a message.
 */
class QueryWriteDialog extends SmartSizeDialogBase {

    /**
     * True builds the update form with an update field and an upsert box; false builds the remove
     * form, where txtUpdate and btnUpsert stay null.
     */
    private final boolean update;
    private final String initialQuery;
    private Text txtQuery;
    private Text txtUpdate;
    private Button btnMulti;
    private Button btnUpsert;
    private DBObject query;
    private DBObject updateObject;
    private boolean multi;
    private boolean upsert;

    QueryWriteDialog(Shell parentShell, boolean update, String query) {
        super(parentShell);
        this.update = update;
        this.initialQuery = query;
        setShellText(update ? "Update Documents" : "Remove Documents");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        txtQuery = jsonText(area, "Query:", initialQuery);
        if (update) {
            // The update field starts as an empty $set for the user to fill in.
            txtUpdate = jsonText(area, "Update:", "{ \"$set\" : { } }");
        }
        btnMulti = new Button(area, SWT.CHECK);
        btnMulti.setText(update ? "Update all matching documents" : "Remove all matching documents");
        // A remove defaults to every matching document, an update to only the first.
        btnMulti.setSelection(!update);
        btnMulti.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        if (update) {
            btnUpsert = new Button(area, SWT.CHECK);
            btnUpsert.setText("Insert a document if none matches (upsert)");
            btnUpsert.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        }
        return area;
    }

    /**
     * Adds a top-aligned label and a wrapping, scrolling multi-line field, about 480 by 70 pixels
     * at first and growing with the dialog; together they fill one row of the two-column grid.
     */
    private static Text jsonText(Composite area, String label, String text) {
        Label lbl = new Label(area, SWT.NONE);
        lbl.setText(label);
        lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        Text field = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        field.setText(text);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 480;
        data.heightHint = 70;
        field.setLayoutData(data);
        return field;
    }

    @Override
    protected void okPressed() {
        try {
            // A blank query becomes an empty document, which matches every document; the update
            // may not be blank.
            query = parse(txtQuery, "Query", true);
            updateObject = update ? parse(txtUpdate, "Update", false) : null;
        } catch (JsonParseException e) {
            MessageDialog.openError(getShell(), getShell().getText(), e.getMessage() + " at line " + e.getErrRow()
                    + ", column " + e.getErrCol());
            // Skipping super.okPressed keeps the dialog open so the text can be corrected.
            return;
        }
        multi = btnMulti.getSelection();
        // The upsert box exists only in the update form, so update is tested first.
        upsert = update && btnUpsert.getSelection();
        super.okPressed();
    }

    private static DBObject parse(Text text, String part, boolean emptyAllowed) throws JsonParseException {
        if (emptyAllowed && text.getText().trim().isEmpty()) {
            return new BasicDBObject();
        }
        try {
            DBObject parsed = new JsonParserMongoDB().parse(text.getText());
            if (parsed instanceof java.util.List) {
                throw new JsonParseException("a document ({...}) was expected, not an array", 0, 1, 1);
            }
            return parsed;
        } catch (JsonParseException e) {
            // Moves the focus to the failing field so the user lands on it once the message is
            // closed.
            text.setFocus();
            // Prefixes the field name and keeps the position, row and column for the message
            // okPressed builds.
            throw new JsonParseException(part + ": " + e.getMessage(), e.getErrPos(), e.getErrRow(), e.getErrCol());
        }
    }

    DBObject getQuery() {
        return query;
    }

    DBObject getUpdate() {
        return updateObject;
    }

    boolean isMulti() {
        return multi;
    }

    boolean isUpsert() {
        return upsert;
    }
}
