package t3.utils.gui.javafx.javafx;

import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;

/**
 * An area chart with a number axis for keys and for values.
 */
public class FxAreaChart extends FxChart {

    public FxAreaChart() {
        super(new AreaChart<>(new NumberAxis(), new NumberAxis()));
    }
}
