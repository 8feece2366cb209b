package t3.utils.gui.javafx.javafx;

import java.util.ArrayList;
import java.util.List;

/**
 * The data points of one line of a chart, with the text shown for it in the legend.
 */
public class FxChartSeries {

    final List<FxChartEntry> entries;
    String legendText;

    private FxChartSeries(List<FxChartEntry> entries) {
        this.entries = entries;
    }

    /**
     * A series of the entries (copied).
     */
    public static FxChartSeries withCustomEntries(List<FxChartEntry> entries) {
        return new FxChartSeries(new ArrayList<>(entries));
    }

    public FxChartSeries setLegendText(String legendText) {
        this.legendText = legendText;
        return this;
    }
}
