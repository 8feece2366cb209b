/*
 * Shows an FxAreaChart in a JavaFxCanvas inside an SWT shell and checks it through the XYChart
 * that getNode returns. Every test starts from the chart built in open and passes whole lists of
 * series to updateSeries. It then reads back series names and points, the axis bounds and tick
 * formatter, or the tooltip window that a mouse move opens. Tests that read layout or point nodes
 * first spin the event loop so the chart has been laid out.
 */
package t3.utils.gui.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;
import t3.dataman.ProgramFixture;
import t3.utils.gui.javafx.javafx.FxAreaChart;
import t3.utils.gui.javafx.javafx.FxChart;
import t3.utils.gui.javafx.javafx.FxChartEntry;
import t3.utils.gui.javafx.javafx.FxChartSeries;
import t3.utils.gui.javafx.javafx.jdk.sources.JavaFxCanvas;

/**
 * Charts as the server status charts use them: data replaced by each update, a key axis that
 * follows the keys, formatted values, tooltips, and pausing.
 */
class FxChartTest {

    private Shell shell;
    private JavaFxCanvas canvas;
    private FxChart chart;

    @BeforeEach
    void open() {
        shell = new Shell(ProgramFixture.display());
        shell.setLayout(new FillLayout());
        canvas = new JavaFxCanvas(shell, SWT.NONE);
        // The formatter truncates to an int and adds " ops"; the value axis and the tooltips both
        // use it, and with zero not forced the value axis may start above zero.
        chart = new FxAreaChart().setForceZeroOnValueAxis(false).withValueFormatter(v -> v.intValue() + " ops")
                .withTitle("Ops", Side.TOP).showLegend(true).showValueLabels(true);
        canvas.setScene(new Scene(chart.getNode()));
        shell.setSize(600, 400);
        shell.open();
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    /**
     * Builds consecutive keys from firstKey, one per value, and stores the series name as each
     * entry's user data so a tooltip can show it.
     */
    private static FxChartSeries series(String name, long firstKey, double... values) {
        List<FxChartEntry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            entries.add(new FxChartEntry(firstKey + i, values[i]).setUserData(name));
        }
        return FxChartSeries.withCustomEntries(entries).setLegendText(name);
    }

    @SuppressWarnings("unchecked")
    private XYChart<Number, Number> xyChart() {
        return (XYChart<Number, Number>) chart.getNode();
    }

    /**
     * Renders each shown series as its name and key:value pairs, e.g. "Readers 2:7.0".
     */
    private List<String> shown() {
        return xyChart().getData().stream().map(s -> s.getName() + s.getData().stream()
                .map(d -> " " + d.getXValue() + ":" + d.getYValue()).collect(Collectors.joining()))
                .collect(Collectors.toList());
    }

    @Test
    void eachUpdateReplacesTheDataAndAPausedChartKeepsItsOwn() {
        chart.updateSeries(List.of(series("Query", 1, 5, 6), series("Insert", 1, 0, 2)));
        assertEquals(List.of("Query 1:5.0 2:6.0", "Insert 1:0.0 2:2.0"), shown());

        // An update with fewer series removes the old ones instead of adding to them.
        chart.updateSeries(List.of(series("Readers", 2, 7)));
        assertEquals(List.of("Readers 2:7.0"), shown());

        chart.setPaused(true);
        // While paused, the update leaves the old points on screen; the same update sent after
        // resuming is shown.
        chart.updateSeries(List.of(series("Readers", 3, 8)));
        assertEquals(List.of("Readers 2:7.0"), shown());
        chart.setPaused(false);
        chart.updateSeries(List.of(series("Readers", 3, 8)));
        assertEquals(List.of("Readers 3:8.0"), shown());
    }

    @Test
    void theKeyAxisFollowsTheKeysAndTheValueAxisUsesTheFormatter() {
        chart.updateSeries(List.of(series("Query", 1000, 500, 510, 520)));
        ProgramFixture.spin(300);
        NumberAxis keys = (NumberAxis) xyChart().getXAxis();
        NumberAxis values = (NumberAxis) xyChart().getYAxis();
        // Keys run from 1000 to 1002, so an axis that follows them stays within 900 to 1100
        // instead of starting at zero.
        assertTrue(keys.getLowerBound() >= 900 && keys.getUpperBound() <= 1100, keys.getLowerBound() + ".." + keys.getUpperBound());
        // Values from 500 to 520 with zero not forced give a lower bound above zero.
        assertTrue(values.getLowerBound() > 0, "value axis from " + values.getLowerBound());
        // intValue truncates 1536.4 to 1536.
        assertEquals("1536 ops", values.getTickLabelFormatter().toString(1536.4));
    }

    @Test
    void pointingAtAPointShowsItsTooltip() {
        // The value reaches the callback already formatted, hence "6 ops" and not 6.0.
        chart.withCustomTooltips((entry, key, value) -> entry.getUserData() + " at " + entry.getKey() + ": " + value);
        chart.updateSeries(List.of(series("Query", 1, 5, 6, 7)));
        ProgramFixture.spin(300);
        // Of the keys 1, 2 and 3, the second point has key 2 and value 6.
        Node point = xyChart().getData().get(0).getData().get(1).getNode();
        // The centre of the point's node in scene coordinates is used as the place of the SWT
        // mouse event.
        Point2D inScene = point.localToScene(point.getBoundsInLocal().getCenterX(), point.getBoundsInLocal().getCenterY());
        canvas.setFocus();
        Event move = new Event();
        move.x = (int) inScene.getX();
        move.y = (int) inScene.getY();
        canvas.notifyListeners(SWT.MouseMove, move);
        // A JavaFX tooltip opens as its own window after a delay, so the test waits up to five
        // seconds for one to appear.
        ProgramFixture.runUntil(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Tooltip), 5000);
        Tooltip tooltip = (Tooltip) Window.getWindows().stream().filter(w -> w instanceof Tooltip).findFirst().get();
        assertEquals("Query at 2: 6 ops", tooltip.getText());
    }
}
