package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * One result of a command, shown in its own result tab.
 */
public abstract class IntelliShellOutputPart {

    private final IntelliShellCommand command;
    private final ShellOutput shellOutput;
    private final String title;
    private final Duration duration;
    private final boolean mayHaveChangedConnectionStatus;

    protected IntelliShellOutputPart(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus) {
        this.command = command;
        this.shellOutput = shellOutput;
        this.title = title;
        this.duration = duration;
        this.mayHaveChangedConnectionStatus = mayHaveChangedConnectionStatus;
    }

    public IntelliShellCommand getCommand() {
        return command;
    }

    /**
     * The shell output the part came from; its status tells the current host, database and user.
     */
    public ShellOutput getShellOutput() {
        return shellOutput;
    }

    /**
     * The result tab's title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * How long the command took.
     */
    public Duration getDuration() {
        return duration;
    }

    /**
     * True if the command may have switched database, user or host.
     */
    public boolean getMayHaveChangedConnectionStatus() {
        return mayHaveChangedConnectionStatus;
    }
}
