package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Rows of label, field and button that the export and import dialogs and wizard pages are made of,
 * on a grid of three columns.
 */
final class ExportForms {

    static final String[] FORMAT_LABELS = {"CSV", "JSON - mongoexport (extended JSON)", "JSON - mongo shell",
            "JSON - indented"};
    static final String[] MODE_LABELS = {"Insert with a new _id when the _id exists", "Overwrite the existing document"};

    private ExportForms() {
    }

    static Composite grid(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(3, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return composite;
    }

    private static <T extends Control> T place(T field, int span) {
        field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
        return field;
    }

    /** A label and a text field; a span of 1 leaves the third column to the caller. */
    static Text text(Composite grid, String label, String value, int span) {
        new Label(grid, SWT.NONE).setText(label);
        Text text = place(new Text(grid, SWT.BORDER), span);
        text.setText(value);
        return text;
    }

    /** A label and a read-only combo; a span of 1 leaves the third column to the caller. */
    static Combo combo(Composite grid, String label, String[] items, int selected, int span) {
        new Label(grid, SWT.NONE).setText(label);
        Combo combo = place(new Combo(grid, SWT.READ_ONLY), span);
        combo.setItems(items);
        combo.select(selected);
        return combo;
    }

    /** A check box in the next cell of the grid. */
    static Button check(Composite grid, String label, boolean selected) {
        Button check = new Button(grid, SWT.CHECK);
        check.setText(label);
        check.setSelection(selected);
        return check;
    }

    static Button[] radios(Composite grid, String label, String... texts) {
        new Label(grid, SWT.NONE).setText(label);
        Composite row = new Composite(grid, SWT.NONE);
        row.setLayout(new GridLayout(texts.length, false));
        row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        Button[] radios = new Button[texts.length];
        for (int i = 0; i < texts.length; i++) {
            radios[i] = new Button(row, SWT.RADIO);
            radios[i].setText(texts[i]);
        }
        radios[0].setSelection(true);
        return radios;
    }

    /**
     * A path field with a Browse button; style is SWT.SAVE or SWT.OPEN for a file dialog, SWT.NONE
     * for a folder. With SWT.MULTI the field holds one path a line and the chosen files are added.
     */
    static Text path(Composite grid, String label, int style) {
        new Label(grid, SWT.NONE).setText(label);
        boolean multi = (style & SWT.MULTI) != 0;
        Text text = new Text(grid, multi ? SWT.BORDER | SWT.MULTI | SWT.V_SCROLL : SWT.BORDER);
        GridData data = new GridData(SWT.FILL, multi ? SWT.FILL : SWT.CENTER, true, multi);
        data.heightHint = multi ? 80 : SWT.DEFAULT;
        text.setLayoutData(data);
        Button browse = new Button(grid, SWT.PUSH);
        browse.setText("Browse...");
        browse.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        browse.addListener(SWT.Selection, e -> {
            if (style == SWT.NONE) {
                String folder = new DirectoryDialog(grid.getShell()).open();
                if (folder != null) {
                    text.setText(folder);
                }
                return;
            }
            FileDialog dialog = new FileDialog(grid.getShell(), style);
            dialog.setFilterExtensions(new String[] {"*.json;*.csv", "*.*"});
            if (dialog.open() == null) {
                return;
            }
            if (!multi) {
                text.setText(dialog.getFilterPath() + java.io.File.separator + dialog.getFileName());
                return;
            }
            for (String name : dialog.getFileNames()) {
                String line = dialog.getFilterPath() + java.io.File.separator + name;
                text.append(text.getText().isEmpty() || text.getText().endsWith("\n") ? line : "\n" + line);
            }
        });
        return text;
    }

    /** Calls listener whenever a field of the controls is changed. */
    static void onChange(Listener listener, Control... controls) {
        for (Control control : controls) {
            control.addListener(control instanceof Text ? SWT.Modify : SWT.Selection, listener);
        }
    }

    /** The names of a comma separated list, trimmed, without empty ones. */
    static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (String name : list.split(",")) {
            if (!name.isBlank()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    /**
     * CSV options from the fields; null when the delimiter is not one character. A tab is written as
     * "\t".
     */
    static CsvOptions csvOptions(Text fields, Text delimiter, Button header) {
        String d = delimiter.getText().equals("\\t") ? "\t" : delimiter.getText();
        if (d.length() != 1) {
            return null;
        }
        CsvOptions options = new CsvOptions();
        options.fields = names(fields.getText());
        options.delimiter = d.charAt(0);
        options.header = header.getSelection();
        return options;
    }
}
