package t3.utils.mongodb.intellishell;

import java.time.Duration;

import t3.dataman.gui.megashell.ShellOutput;

/**
 * One result of a command, shown in its own result tab.
 */
public abstract class IntelliShellOutputPart {

    private final IntelliShellCommand command;
    private final ShellOutput shellOutput;

    protected IntelliShellOutputPart(IntelliShellCommand command, ShellOutput shellOutput) {
        this.command = command;
        this.shellOutput = shellOutput;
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
    public abstract String getTitle();

    /**
     * How long the command took.
     */
    public abstract Duration getDuration();

    /**
     * True if the command may have switched database, user or host.
     */
    public abstract boolean getMayHaveChangedConnectionStatus();
}
