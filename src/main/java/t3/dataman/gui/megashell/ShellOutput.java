package t3.dataman.gui.megashell;

/**
 * Text the shell printed, with the shell status read after it.
 */
public class ShellOutput {

    private final String text;
    private final int lineCount;
    private final ShellStatus shellStatus;
    private final boolean shellProcessFailedToStart;

    public ShellOutput(String text, int lineCount) {
        this(text, lineCount, null, false);
    }

    public ShellOutput(String text, int lineCount, ShellStatus shellStatus, boolean shellProcessFailedToStart) {
        this.text = text;
        this.lineCount = lineCount;
        this.shellStatus = shellStatus;
        this.shellProcessFailedToStart = shellProcessFailedToStart;
    }

    public String getText() {
        return text;
    }

    public int getLineCount() {
        return lineCount;
    }

    /**
     * May be null when no status was read.
     */
    public ShellStatus getShellStatus() {
        return shellStatus;
    }

    public boolean isShellProcessFailedToStart() {
        return shellProcessFailedToStart;
    }
}
