package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * Text a command printed, shown as it is.
 */
public class IntelliShellProcessText extends IntelliShellOutputPart {

    private final String processText;

    public IntelliShellProcessText(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, String processText) {
        super(command, shellOutput, title, duration, mayHaveChangedConnectionStatus);
        this.processText = processText;
    }

    public String getProcessText() {
        return processText;
    }
}
