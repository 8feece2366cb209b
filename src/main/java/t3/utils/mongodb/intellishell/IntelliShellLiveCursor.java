package t3.utils.mongodb.intellishell;

import java.time.Duration;

import com.mongodb.Cursor;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * A server cursor a command returned, read page by page as the user moves on.
 */
public class IntelliShellLiveCursor extends IntelliShellOutputPart {

    private final String title;
    private final Duration duration;
    private final boolean mayHaveChangedConnectionStatus;
    private final Cursor cursor;

    public IntelliShellLiveCursor(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, Cursor cursor) {
        super(command, shellOutput);
        this.title = title;
        this.duration = duration;
        this.mayHaveChangedConnectionStatus = mayHaveChangedConnectionStatus;
        this.cursor = cursor;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Duration getDuration() {
        return duration;
    }

    @Override
    public boolean getMayHaveChangedConnectionStatus() {
        return mayHaveChangedConnectionStatus;
    }

    public Cursor getCursor() {
        return cursor;
    }
}
