package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * The shell's own text for a command, shown without interpretation.
 */
public class IntelliShellRawShellOutput extends IntelliShellOutputPart {

    public IntelliShellRawShellOutput(ShellOutput shellOutput, IntelliShellCommand command) {
        super(command, shellOutput);
    }

    @Override
    public String getTitle() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Duration getDuration() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean getMayHaveChangedConnectionStatus() {
        throw new UnsupportedOperationException("gap");
    }
}
