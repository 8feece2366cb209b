package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.Field;

/**
 * An array a command returned, held in memory.
 */
public class IntelliShellStaticArrayField extends IntelliShellOutputPart {

    private final String title;
    private final Duration duration;
    private final boolean mayHaveChangedConnectionStatus;
    private final Field arrayField;

    public IntelliShellStaticArrayField(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, Field arrayField) {
        super(command, shellOutput);
        this.title = title;
        this.duration = duration;
        this.mayHaveChangedConnectionStatus = mayHaveChangedConnectionStatus;
        this.arrayField = arrayField;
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

    public Field getArrayField() {
        return arrayField;
    }
}
