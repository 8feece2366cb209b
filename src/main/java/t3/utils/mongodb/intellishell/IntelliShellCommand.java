package t3.utils.mongodb.intellishell;

/**
 * One command of an execute command, as sent to the shell.
 */
public class IntelliShellCommand {

    private final String rawSource;
    private final IntelliShellExecuteCommand originatingExecuteCommand;
    private final int totalNumberOfCommands;
    private final boolean lastCommand;

    /**
     * @param rawSource the command's source text
     * @param originatingExecuteCommand the execute command this command is part of
     * @param totalNumberOfCommands how many commands that execute command holds
     * @param lastCommand true for the execute command's last command
     */
    public IntelliShellCommand(String rawSource, IntelliShellExecuteCommand originatingExecuteCommand,
            int totalNumberOfCommands, boolean lastCommand) {
        this.rawSource = rawSource;
        this.originatingExecuteCommand = originatingExecuteCommand;
        this.totalNumberOfCommands = totalNumberOfCommands;
        this.lastCommand = lastCommand;
    }

    public String getRawSource() {
        return rawSource;
    }

    public IntelliShellExecuteCommand getOriginatingExecuteCommand() {
        return originatingExecuteCommand;
    }

    public int getTotalNumberOfCommands() {
        return totalNumberOfCommands;
    }

    public boolean isLastCommand() {
        return lastCommand;
    }
}
