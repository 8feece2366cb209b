package t3.utils.mongodb.intellishell;

import java.util.UUID;
import java.util.function.Function;

/**
 * A script the user runs at once. Each output part it gives is passed to the callback.
 */
public class IntelliShellExecuteCommand {

    private final UUID id = UUID.randomUUID();
    private final String commands;
    private final boolean showRawShellOutput;
    private final Function<IntelliShellOutputPart, Void> outputPartCallback;

    /**
     * @param commands the script text
     * @param showRawShellOutput true to give the shell's raw text instead of result views
     * @param outputPartCallback receives each output part
     */
    public IntelliShellExecuteCommand(String commands, boolean showRawShellOutput,
            Function<IntelliShellOutputPart, Void> outputPartCallback) {
        this.commands = commands;
        this.showRawShellOutput = showRawShellOutput;
        this.outputPartCallback = outputPartCallback;
    }

    /**
     * Unique per execute command; all its output parts share it.
     */
    public UUID getId() {
        return id;
    }

    public String getCommands() {
        return commands;
    }

    public boolean isShowRawShellOutput() {
        return showRawShellOutput;
    }

    public Function<IntelliShellOutputPart, Void> getOutputPartCallback() {
        return outputPartCallback;
    }
}
