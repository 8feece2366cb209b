/*
 * Shows an operation's duration as text in a single label and picks the unit from its size. Under
 * a second it shows milliseconds, under a minute seconds with three decimals, then whole minutes
 * and seconds, with hours added from one hour on. Each change lays the parent out again, so the
 * label can grow or shrink.
 */
package t3.utils.gui;

import java.time.Duration;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A small control showing how long an operation took, e.g. "0.245 sec." in a status bar.
 */
public class DurationWidget extends Composite {

    private final Label label;

    public DurationWidget(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        label = new Label(this, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label.setToolTipText("Execution time");
        // Starts out showing "-" until a duration is set.
        setDuration(null);
    }

    /**
     * Places the widget at the right end of a grid row and returns it, for chaining.
     */
    public DurationWidget withDefaultLayoutData() {
        setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        return this;
    }

    /**
     * Shows the duration; null shows "-".
     */
    public void setDuration(Duration duration) {
        label.setText(format(duration));
        // The text can change width, e.g. from "-" to "12 min 5 sec.", so the parent and all its
        // children are laid out again.
        getParent().layout(true, true);
    }

    private static String format(Duration duration) {
        if (duration == null) {
            return "-";
        }
        long millis = duration.toMillis();
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60_000) {
            // Locale.ROOT keeps the decimal point a dot in every locale; 1234 ms gives "1.234
            // sec.".
            return String.format(Locale.ROOT, "%.3f sec.", millis / 1000.0);
        }
        // Example: 3,725,400 ms gives 3725 s, which is 1 h, 2 min and 5 sec; the leftover 400 ms
        // is dropped.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d h %d min %d sec.", hours, minutes, secs);
        }
        return String.format(Locale.ROOT, "%d min %d sec.", minutes, secs);
    }
}
