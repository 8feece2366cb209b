/*
 * Shows a value and its type and, when a field is being added, also its name and which documents
 * get it, and hands back what was accepted. The constructor only stores the proposals,
 * createDialogArea builds the widgets from them, and okPressed checks the input and copies it back
 * into the fields before the dialog closes. Checks run in order: name first, then value, so a bad
 * name is reported before the value is parsed. After Cancel the getters still return the
 * proposals, and getValue returns null.
 */
package t3.utils.collectionview;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.MultiWriteOption;
import t3.utils.docsview.editors.FieldValues;
import t3.utils.document.FieldType;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Asks for a value and its type; to add a field also for its name and, where offered, which
 * documents get it. OK is refused, with a message, while the name is empty, taken or not allowed,
 * or the text is no value of the type chosen.
 */
class FieldValueDialog extends SmartSizeDialogBase {

    /**
     * Every type except ALL_TEXT_FIELDS, in declaration order; the type combo's item indices equal
     * indices into this array, which is how okPressed maps a selection back to a type.
     */
    private static final FieldType[] TYPES = Arrays.stream(FieldType.values())
            .filter(t -> t != FieldType.ALL_TEXT_FIELDS).toArray(FieldType[]::new);

    private final String title;
    private final boolean askName;
    private final Set<String> takenNames;
    private String name;
    private FieldType type;
    private final String text;
    private MultiWriteOption writeOption;
    private Object value;

    private Text txtName;
    private Combo cmbType;
    private Text txtValue;
    private Combo cmbWrite;

    /**
     * @param name the field's name, shown; null for an array element; with askName the name proposed
     * @param takenNames the names the new field must not have
     * @param writeOption the write option proposed, null to offer none
     */
    FieldValueDialog(Shell parentShell, String title, String name, boolean askName, Set<String> takenNames,
            FieldType type, String text, MultiWriteOption writeOption) {
        super(parentShell);
        this.title = title;
        this.name = name;
        this.askName = askName;
        this.takenNames = takenNames;
        this.type = type;
        this.text = text;
        this.writeOption = writeOption;
        setShellText(title);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        // A null name without askName marks an array element, which gets no field row at all.
        if (askName || name != null) {
            new Label(area, SWT.NONE).setText("Field:");
            if (askName) {
                txtName = new Text(area, SWT.BORDER);
                txtName.setText(name == null ? "" : name);
                txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            } else {
                new Label(area, SWT.NONE).setText(name);
            }
        }
        new Label(area, SWT.NONE).setText("Type:");
        cmbType = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
        cmbType.setItems(Arrays.stream(TYPES).map(FieldType::getDisplayName).toArray(String[]::new));
        // Selects the proposed type by its position in TYPES, matching the order the items were
        // added in.
        cmbType.select(Arrays.asList(TYPES).indexOf(type));
        cmbType.setVisibleItemCount(TYPES.length);
        Label lblValue = new Label(area, SWT.NONE);
        lblValue.setText("Value:");
        lblValue.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        txtValue = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        txtValue.setText(text);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 420;
        data.heightHint = 90;
        txtValue.setLayoutData(data);
        if (writeOption != null) {
            new Label(area, SWT.NONE).setText("Add to:");
            cmbWrite = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
            // The items follow the order of values(), so an ordinal here is also a combo index,
            // both for select below and for reading the choice back in okPressed.
            cmbWrite.setItems(Arrays.stream(MultiWriteOption.values()).map(MultiWriteOption::getLabel).toArray(String[]::new));
            cmbWrite.select(writeOption.ordinal());
        }
        (txtName != null ? txtName : txtValue).setFocus();
        return area;
    }

    @Override
    protected void okPressed() {
        if (askName) {
            String entered = txtName.getText().trim();
            // Checks the trimmed text, so " a " is accepted as "a"; returning without calling
            // super.okPressed keeps the dialog open for a correction.
            if (entered.isEmpty() || entered.startsWith("$") || entered.contains(".")) {
                MessageDialog.openError(getShell(), title, "A field name must not be empty, start with '$' or hold a '.'.");
                return;
            }
            // An exact, case-sensitive match on the trimmed name, so "A" is allowed when only "a"
            // is taken.
            if (takenNames.contains(entered)) {
                MessageDialog.openError(getShell(), title, "The field '" + entered + "' already exists.");
                return;
            }
            // The name is kept even if the value below turns out invalid, but the dialog then
            // stays open.
            name = entered;
        }
        type = TYPES[cmbType.getSelectionIndex()];
        try {
            // FieldValues.parse signals text that is no value of the type with
            // IllegalArgumentException, whose message is shown as the reason.
            value = FieldValues.parse(type, txtValue.getText());
        } catch (IllegalArgumentException e) {
            MessageDialog.openError(getShell(), "Invalid Value", e.getMessage());
            txtValue.setFocus();
            return;
        }
        if (cmbWrite != null) {
            writeOption = MultiWriteOption.values()[cmbWrite.getSelectionIndex()];
        }
        // Reached only after every check passed, so the dialog closes with OK only on valid input.
        super.okPressed();
    }

    /**
     * After OK the trimmed name entered when one was asked for, otherwise the name passed in.
     */
    String getName() {
        return name;
    }

    FieldType getType() {
        return type;
    }

    /** The value entered, of the type chosen. */
    Object getValue() {
        return value;
    }

    /**
     * Null when the dialog offered no write option.
     */
    MultiWriteOption getWriteOption() {
        return writeOption;
    }
}
