/*
 * Wraps an array field from a command's result as one shell output part; the shared part data goes
 * to IntelliShellOutputPart and the field stays here for getArrayField.
 */
package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.Field;

/**
 * An array a command returned, held in memory.
 */
public class IntelliShellStaticArrayField extends IntelliShellOutputPart {

    private final Field arrayField;

    public IntelliShellStaticArrayField(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, Field arrayField) {
        super(command, shellOutput, title, duration, mayHaveChangedConnectionStatus);
        // Kept as passed, not copied.
        this.arrayField = arrayField;
    }

    public Field getArrayField() {
        return arrayField;
    }
}
