package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * The shell's own text for a command, shown without interpretation.
 */
public class IntelliShellRawShellOutput extends IntelliShellOutputPart {

    /**
     * Text shown as it is, with no duration (e.g. a note of the shell's state).
     */
    public IntelliShellRawShellOutput(ShellOutput shellOutput, IntelliShellCommand command) {
        this(shellOutput, command, null);
    }

    /**
     * @param duration how long the shell took for the command
     */
    public IntelliShellRawShellOutput(ShellOutput shellOutput, IntelliShellCommand command, Duration duration) {
        super(command, shellOutput, "Shell Output", duration, false);
    }

    /**
     * True when the output carries the status the shell reported after the command.
     */
    @Override
    public boolean getMayHaveChangedConnectionStatus() {
        return getShellOutput().getShellStatus() != null;
    }
}
