package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * An editor for one value outside a viewer: a text field, with whatever helpers its type needs.
 */
public class StandaloneEditor extends Composite {

    public StandaloneEditor(Composite parent, int style) {
        super(parent, style);
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @return the text field holding the value
     */
    public Text getText() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @param ignore true to keep the editor open when its text field loses focus
     */
    public void ignoreLostFocus(boolean ignore) {
        throw new UnsupportedOperationException("gap");
    }
}
