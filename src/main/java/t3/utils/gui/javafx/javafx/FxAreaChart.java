package t3.utils.gui.javafx.javafx;

/**
 * An area chart with a number axis for keys and for values.
 */
public class FxAreaChart extends FxChart {

    public FxAreaChart() {
        throw new UnsupportedOperationException("gap");
    }
}
