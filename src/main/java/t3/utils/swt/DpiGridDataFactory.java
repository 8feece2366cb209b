package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * A {@link GridDataFactory} whose sizes (hints, indents, minimum sizes) are given in logical
 * units (pixels at 96 DPI) and are scaled to the screen's resolution.
 */
public class DpiGridDataFactory {

    private final GridDataFactory factory;

    private DpiGridDataFactory(GridDataFactory factory) {
        this.factory = factory;
    }

    /**
     * Grid data that fills its cell, with no grab, span 1 and no hints.
     */
    public static DpiGridDataFactory fillDefaults() {
        return new DpiGridDataFactory(GridDataFactory.fillDefaults());
    }

    /**
     * Grid data with the values of a new {@link GridData}.
     */
    public static DpiGridDataFactory swtDefaults() {
        return new DpiGridDataFactory(GridDataFactory.swtDefaults());
    }

    public DpiGridDataFactory align(int hAlign, int vAlign) {
        factory.align(hAlign, vAlign);
        return this;
    }

    public DpiGridDataFactory grab(boolean horizontal, boolean vertical) {
        factory.grab(horizontal, vertical);
        return this;
    }

    public DpiGridDataFactory span(int hSpan, int vSpan) {
        factory.span(hSpan, vSpan);
        return this;
    }

    /**
     * Width and height hints in logical units; SWT.DEFAULT stays the default.
     */
    public DpiGridDataFactory hint(int xHint, int yHint) {
        factory.hint(xHint == SWT.DEFAULT ? SWT.DEFAULT : SwtUtils.logical2PhysicalX(xHint),
                yHint == SWT.DEFAULT ? SWT.DEFAULT : SwtUtils.logical2PhysicalY(yHint));
        return this;
    }

    /**
     * Indents in logical units.
     */
    public DpiGridDataFactory indent(int hIndent, int vIndent) {
        factory.indent(SwtUtils.logical2PhysicalX(hIndent), SwtUtils.logical2PhysicalY(vIndent));
        return this;
    }

    /**
     * Minimum size in logical units; SWT.DEFAULT stays the default.
     */
    public DpiGridDataFactory minSize(int minX, int minY) {
        factory.minSize(minX == SWT.DEFAULT ? SWT.DEFAULT : SwtUtils.logical2PhysicalX(minX),
                minY == SWT.DEFAULT ? SWT.DEFAULT : SwtUtils.logical2PhysicalY(minY));
        return this;
    }

    public DpiGridDataFactory exclude(boolean exclude) {
        factory.exclude(exclude);
        return this;
    }

    /**
     * A new GridData with the current values; the factory can be used again.
     */
    public GridData create() {
        return factory.create();
    }
}
