package t3.utils.gui.javafx.javafx;

import java.util.List;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.layout.Region;

/**
 * A JavaFX chart configured in a fluent style; each setter returns the chart.
 */
public abstract class FxChart {

    /**
     * Makes the tooltip text of a data point from the entry and its formatted key and value.
     */
    @FunctionalInterface
    public interface TooltipFormatter {

        String format(FxChartEntry entry, String keyString, String valueString);
    }

    /**
     * The chart's node, to be placed in a scene.
     */
    public Region getNode() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Whether the value axis always includes 0.
     */
    public FxChart setForceZeroOnValueAxis(boolean forceZero) {
        throw new UnsupportedOperationException("gap");
    }

    public FxChart withCustomTooltips(TooltipFormatter formatter) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Formats the values on the value axis.
     */
    public FxChart withValueFormatter(Function<Number, String> formatter) {
        throw new UnsupportedOperationException("gap");
    }

    public FxChart withTitle(String title, Side side) {
        throw new UnsupportedOperationException("gap");
    }

    public FxChart withTitleInsets(Insets insets) {
        throw new UnsupportedOperationException("gap");
    }

    public FxChart showLegend(boolean show) {
        throw new UnsupportedOperationException("gap");
    }

    public FxChart setLegendSide(Side side) {
        throw new UnsupportedOperationException("gap");
    }

    public FxChart showValueLabels(boolean show) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * A paused chart keeps showing its data and ignores updates.
     */
    public FxChart setPaused(boolean paused) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Replaces the chart's data by the series.
     */
    public void updateSeries(List<FxChartSeries> series) {
        throw new UnsupportedOperationException("gap");
    }
}
