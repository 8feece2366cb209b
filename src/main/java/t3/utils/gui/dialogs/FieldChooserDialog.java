/*
 * Collects a list of Field objects when OK is pressed, from two sources: names typed as a comma
 * separated list, and entries ticked in a checkbox tree built from the schema document. The tree
 * takes the document as an ObjectField whose fields form the top level. Only ObjectFields of type
 * OBJECT get children. The list is rebuilt on each OK and is read through getSelectedFields
 * afterwards.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Lets the user choose fields from a schema document: by typing their names (comma separated,
 * dotted for embedded fields) or by ticking them in the schema's tree.
 */
public class FieldChooserDialog extends SmartSizeDialogBase {

    /** The label above the field list; subclasses may change its text. */
    protected Label lblChooseFields;

    private final Document schemaDoc;
    private Text txtFieldNames;
    private CheckboxTreeViewer treeViewer;
    /**
     * Filled only by okPressed, so it stays empty when the dialog is cancelled. getSelectedFields
     * hands out this same list object.
     */
    private final List<Field> selectedFields = new ArrayList<>();

    public FieldChooserDialog(Shell parentShell, Document schemaDoc) {
        super(parentShell);
        this.schemaDoc = schemaDoc;
        setShellText("Choose Field(s)");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));

        new Label(area, SWT.NONE).setText("Type field names, separated by commas (e.g. name, address.city):");
        txtFieldNames = new Text(area, SWT.BORDER);
        txtFieldNames.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        lblChooseFields = new Label(area, SWT.NONE);
        lblChooseFields.setText("Or choose field(s) from the collection's fields:");
        lblChooseFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        treeViewer = new CheckboxTreeViewer(area, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 400;
        data.heightHint = 300;
        treeViewer.getTree().setLayoutData(data);
        treeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input must be an ObjectField (the schema document passed to setInput); its
                // fields are the top-level rows.
                return ((ObjectField) input).getFields().toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                // Checks both the class and the type: an ObjectField of any type other than OBJECT
                // shows as a leaf.
                if (element instanceof ObjectField && ((Field) element).getType() == FieldType.OBJECT) {
                    return ((ObjectField) element).getFields().toArray();
                }
                return new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return ((Field) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                // Built on getChildren, so the expand arrow appears exactly when a node has child
                // fields.
                return getChildren(element).length > 0;
            }
        });
        treeViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                Field field = (Field) element;
                FieldType type = field.getType();
                // Appends the type's display name in brackets after two spaces. When the type is
                // null or ALL_TEXT_FIELDS, only the name shows.
                return field.getName() + (type == null || type == FieldType.ALL_TEXT_FIELDS ? "" : "  (" + type.getDisplayName() + ")");
            }
        });
        treeViewer.setInput(schemaDoc);
        return area;
    }

    @Override
    protected void okPressed() {
        selectedFields.clear();
        // "name, , address.city" splits into three pieces. Each piece is trimmed and the empty
        // middle one is dropped, which leaves "name" and "address.city".
        for (String name : txtFieldNames.getText().split(",")) {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
                // A typed name carries no schema type, so it is recorded as STRING whatever the
                // field holds. A dotted name stays one Field with the dots in its name.
                selectedFields.add(new Field(trimmed, FieldType.STRING));
            }
        }
        // Ticked nodes are added after the typed names, and duplicates are kept: a field both
        // typed and ticked appears twice. Ticked parents count too, so ticking an object and one
        // of its children gives both.
        for (Object checked : treeViewer.getCheckedElements()) {
            selectedFields.add((Field) checked);
        }
        // The dialog closes only after the list is filled, so a caller reading it once open
        // returns sees the user's choice.
        super.okPressed();
    }

    /**
     * The fields chosen when the dialog was closed with OK: the typed ones first, then the ticked
     * ones.
     */
    public List<Field> getSelectedFields() {
        return selectedFields;
    }
}
