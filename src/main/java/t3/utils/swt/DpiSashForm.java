package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A {@link SashForm} whose sash width is scaled to the screen's resolution.
 */
public class DpiSashForm extends SashForm {

    public DpiSashForm(Composite parent, int style) {
        super(parent, style);
        setSashWidth(SwtUtils.logical2PhysicalX(getSashWidth()));
    }
}
