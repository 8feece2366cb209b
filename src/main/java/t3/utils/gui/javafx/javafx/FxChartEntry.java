package t3.utils.gui.javafx.javafx;

/**
 * One data point of a chart series: a key (x value), a value (y value) and optional user data.
 */
public class FxChartEntry {

    private final Number key;
    private final Number value;
    private Object userData;

    public FxChartEntry(Number key, Number value) {
        this.key = key;
        this.value = value;
    }

    public Number getKey() {
        return key;
    }

    public Number getValue() {
        return value;
    }

    public Object getUserData() {
        return userData;
    }

    public FxChartEntry setUserData(Object userData) {
        this.userData = userData;
        return this;
    }
}
