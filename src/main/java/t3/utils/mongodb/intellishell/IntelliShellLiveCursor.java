package t3.utils.mongodb.intellishell;

import java.time.Duration;

import com.mongodb.Cursor;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * A server cursor a command returned, read page by page as the user moves on.
 */
public class IntelliShellLiveCursor extends IntelliShellOutputPart {

    private final Cursor cursor;

    public IntelliShellLiveCursor(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, Cursor cursor) {
        super(command, shellOutput, title, duration, mayHaveChangedConnectionStatus);
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }
}
