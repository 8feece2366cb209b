package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A {@link GridLayoutFactory} whose margins and spacings are given in logical units (pixels at 96
 * DPI) and are scaled to the screen's resolution.
 */
public class DpiGridLayoutFactory {

    private final GridLayoutFactory factory;

    private DpiGridLayoutFactory(GridLayoutFactory factory) {
        this.factory = factory;
    }

    /**
     * A layout with no margins and no spacing.
     */
    public static DpiGridLayoutFactory fillDefaults() {
        return new DpiGridLayoutFactory(GridLayoutFactory.fillDefaults());
    }

    /**
     * A layout with the values of a new {@link GridLayout}, scaled to the screen.
     */
    public static DpiGridLayoutFactory swtDefaults() {
        GridLayout defaults = new GridLayout();
        return new DpiGridLayoutFactory(GridLayoutFactory.swtDefaults())
                .margins(defaults.marginWidth, defaults.marginHeight)
                .spacing(defaults.horizontalSpacing, defaults.verticalSpacing);
    }

    /**
     * Starts from the composite's current grid layout, whose values were already scaled when it
     * was created, so they are copied as they are.
     */
    public static DpiGridLayoutFactory createFromDpiAwareLayout(Composite composite) {
        return new DpiGridLayoutFactory(GridLayoutFactory.createFrom((GridLayout) composite.getLayout()));
    }

    public DpiGridLayoutFactory numColumns(int numColumns) {
        factory.numColumns(numColumns);
        return this;
    }

    public DpiGridLayoutFactory equalWidth(boolean equal) {
        factory.equalWidth(equal);
        return this;
    }

    /**
     * Margin width and height in logical units.
     */
    public DpiGridLayoutFactory margins(int width, int height) {
        factory.margins(SwtUtils.logical2PhysicalX(width), SwtUtils.logical2PhysicalY(height));
        return this;
    }

    /**
     * Extra margins on each side, in logical units.
     */
    public DpiGridLayoutFactory extendedMargins(int left, int right, int top, int bottom) {
        factory.extendedMargins(SwtUtils.logical2PhysicalX(left), SwtUtils.logical2PhysicalX(right),
                SwtUtils.logical2PhysicalY(top), SwtUtils.logical2PhysicalY(bottom));
        return this;
    }

    /**
     * Horizontal and vertical spacing in logical units.
     */
    public DpiGridLayoutFactory spacing(int hSpacing, int vSpacing) {
        factory.spacing(SwtUtils.logical2PhysicalX(hSpacing), SwtUtils.logical2PhysicalY(vSpacing));
        return this;
    }

    /**
     * A new GridLayout with the current values; the factory can be used again.
     */
    public GridLayout create() {
        return factory.create();
    }
}
