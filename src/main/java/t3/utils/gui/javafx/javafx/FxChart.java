package t3.utils.gui.javafx.javafx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

/**
 * A JavaFX chart configured in a fluent style; each setter returns the chart. Its data is shown as
 * given: the key axis follows the keys of the data (it does not force 0 into its range), so a chart
 * whose keys grow moves on as it is updated. Like every JavaFX node it is used on the JavaFX
 * application thread (with JavaFxCanvas, the SWT thread).
 */
public abstract class FxChart {

    /**
     * Makes the tooltip text of a data point from the entry and its formatted key and value.
     */
    @FunctionalInterface
    public interface TooltipFormatter {

        String format(FxChartEntry entry, String keyString, String valueString);
    }

    private final XYChart<Number, Number> chart;
    private final NumberAxis keyAxis;
    private final NumberAxis valueAxis;
    /** One tooltip for all data points; its text is made when the pointer enters a point. */
    private Tooltip tooltip;
    private TooltipFormatter tooltipFormatter;
    private Function<Number, String> valueFormatter;
    private boolean paused;

    protected FxChart(XYChart<Number, Number> chart) {
        this.chart = chart;
        this.keyAxis = (NumberAxis) chart.getXAxis();
        this.valueAxis = (NumberAxis) chart.getYAxis();
        keyAxis.setForceZeroInRange(false);
        // Updates replace the data; animating each replacement would only lag behind.
        chart.setAnimated(false);
    }

    /**
     * The chart's node, to be placed in a scene.
     */
    public Region getNode() {
        return chart;
    }

    /**
     * Whether the value axis always includes 0.
     */
    public FxChart setForceZeroOnValueAxis(boolean forceZero) {
        valueAxis.setForceZeroInRange(forceZero);
        return this;
    }

    public FxChart withCustomTooltips(TooltipFormatter formatter) {
        tooltipFormatter = formatter;
        if (tooltip == null)
            tooltip = new Tooltip();
        installTooltips();
        return this;
    }

    /**
     * Formats the values on the value axis.
     */
    public FxChart withValueFormatter(Function<Number, String> formatter) {
        valueFormatter = formatter;
        // Not a NumberAxis.DefaultFormatter: the axis measures the labels of those without them.
        valueAxis.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number value) {
                return formatter.apply(value);
            }

            @Override
            public Number fromString(String string) {
                throw new UnsupportedOperationException("the value axis only formats values");
            }
        });
        return this;
    }

    public FxChart withTitle(String title, Side side) {
        chart.setTitle(title);
        chart.setTitleSide(side);
        return this;
    }

    public FxChart withTitleInsets(Insets insets) {
        ((Region) chart.lookup(".chart-title")).setPadding(insets);
        return this;
    }

    public FxChart showLegend(boolean show) {
        chart.setLegendVisible(show);
        return this;
    }

    public FxChart setLegendSide(Side side) {
        chart.setLegendSide(side);
        return this;
    }

    public FxChart showValueLabels(boolean show) {
        valueAxis.setTickLabelsVisible(show);
        return this;
    }

    /**
     * A paused chart keeps showing its data and ignores updates.
     */
    public FxChart setPaused(boolean paused) {
        this.paused = paused;
        return this;
    }

    /**
     * Replaces the chart's data by the series.
     */
    public void updateSeries(List<FxChartSeries> series) {
        if (paused)
            return;

        List<XYChart.Series<Number, Number>> shown = chart.getData();
        if (shown.size() != series.size()) {
            List<XYChart.Series<Number, Number>> created = new ArrayList<>();
            for (int i = 0; i < series.size(); i++)
                created.add(new XYChart.Series<>());
            // The series are filled after they are added: the chart gives them their colours in
            // that order.
            chart.getData().setAll(created);
        }
        for (int i = 0; i < series.size(); i++) {
            FxChartSeries source = series.get(i);
            List<XYChart.Data<Number, Number>> data = new ArrayList<>();
            for (FxChartEntry entry : source.entries)
                data.add(new XYChart.Data<>(entry.getKey(), entry.getValue(), entry));
            shown.get(i).setName(source.legendText);
            shown.get(i).getData().setAll(data);
        }
        installTooltips();
    }

    private void installTooltips() {
        if (tooltipFormatter == null)
            return;
        for (XYChart.Series<Number, Number> series : chart.getData()) {
            for (XYChart.Data<Number, Number> data : series.getData()) {
                Node node = data.getNode();
                if (node == null)
                    continue;
                FxChartEntry entry = (FxChartEntry) data.getExtraValue();
                node.setOnMouseEntered(e -> tooltip.setText(tooltipFormatter.format(entry,
                        format(keyAxis, entry.getKey()), valueFormatter != null ? valueFormatter.apply(entry.getValue())
                                : format(valueAxis, entry.getValue()))));
                Tooltip.install(node, tooltip);
            }
        }
    }

    private static String format(NumberAxis axis, Number value) {
        return axis.getTickLabelFormatter() != null ? axis.getTickLabelFormatter().toString(value)
                : new NumberAxis.DefaultFormatter(axis).toString(value);
    }
}
