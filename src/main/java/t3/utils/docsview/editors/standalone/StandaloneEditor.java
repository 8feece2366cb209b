package t3.utils.docsview.editors.standalone;

import java.util.Date;

import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.editors.FieldValues;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * An editor for one value outside a viewer: a text field, with whatever helpers its type needs
 * (dates get a "Now" button, object ids a "New" one). When the focus leaves the editor as a
 * whole it reports SWT.FocusOut to its own listeners, unless told to ignore lost focus.
 */
public class StandaloneEditor extends Composite {

    private final Text text;
    private boolean ignoreLostFocus;

    /**
     * @param style SWT.BORDER gives the text field a border
     * @param type the type of the values edited, null for plain text
     */
    public StandaloneEditor(Composite parent, int style, FieldType type) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 2;
        setLayout(layout);
        text = new Text(this, SWT.SINGLE | (style & SWT.BORDER));
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        Listener focusOut = e -> getDisplay().asyncExec(this::checkFocusLeft);
        text.addListener(SWT.FocusOut, focusOut);
        if (type == FieldType.DATE || type == FieldType.OBJECT_ID) {
            boolean date = type == FieldType.DATE;
            text.setToolTipText(date ? "An ISO-8601 date, e.g. 2024-05-31T12:00:00.000Z" : "24 hex digits or ObjectId(\"...\")");
            Button helper = new Button(this, SWT.PUSH);
            helper.setText(date ? "Now" : "New");
            helper.setToolTipText(date ? "The current time" : "A new object id");
            helper.addListener(SWT.Selection, e -> {
                text.setText(date ? FieldValues.toText(new Field("", type, new Date()))
                        : "ObjectId(\"" + new ObjectId().toHexString() + "\")");
                text.setFocus();
            });
            helper.addListener(SWT.FocusOut, focusOut);
            layout.numColumns = 2;
        }
    }

    private void checkFocusLeft() {
        if (isDisposed() || ignoreLostFocus) {
            return;
        }
        for (Control focus = getDisplay().getFocusControl(); focus != null; focus = focus.getParent()) {
            if (focus == this) {
                return;
            }
        }
        notifyListeners(SWT.FocusOut, new Event());
    }

    /**
     * @return the text field holding the value
     */
    public Text getText() {
        return text;
    }

    /**
     * @param ignore true to keep the editor open when its text field loses focus
     */
    public void ignoreLostFocus(boolean ignore) {
        this.ignoreLostFocus = ignore;
    }
}
