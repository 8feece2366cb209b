package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * Text a command printed, shown as it is.
 */
public class IntelliShellProcessText extends IntelliShellOutputPart {

    private final String title;
    private final Duration duration;
    private final boolean mayHaveChangedConnectionStatus;
    private final String processText;

    public IntelliShellProcessText(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, String processText) {
        super(command, shellOutput);
        this.title = title;
        this.duration = duration;
        this.mayHaveChangedConnectionStatus = mayHaveChangedConnectionStatus;
        this.processText = processText;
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

    public String getProcessText() {
        return processText;
    }
}
