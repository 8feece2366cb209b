package t3.utils.backgroundoperationui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.eclipse.swt.graphics.Image;

/**
 * One operation listed in the operations pane, e.g. an export. The work itself runs elsewhere (a
 * task with an id); it reports progress and completion here, from any thread. An operation may
 * have child operations; one with children finishes by itself once all of them have finished.
 * When an operation finishes, its completion or failure callback is called once, on the UI
 * thread.
 */
public class BackgroundOperation {

    enum State {
        RUNNING, DONE, FAILED, CANCELLED
    }

    private final BackgroundOperationController controller;
    private final List<BackgroundOperation> children = new CopyOnWriteArrayList<>();
    private final Image icon;
    private final String title;
    /** The style bits the operation was created with, kept as given. */
    private final int style;
    private final String[] details;

    private volatile Function<String, Void> completionCallback;
    private volatile Function<String, Void> failureCallback;

    private int taskId = -1;
    private boolean hasTaskId;
    private State state = State.RUNNING;
    private String message;
    private int progressDone;
    private int progressTotal;

    BackgroundOperation(BackgroundOperationController controller, Image icon,
            Function<String, Void> completionCallback, Function<String, Void> failureCallback, String title, int style,
            String[] details) {
        this.controller = controller;
        this.icon = icon;
        this.completionCallback = completionCallback;
        this.failureCallback = failureCallback;
        this.title = title == null ? "" : title;
        this.style = style;
        this.details = details == null ? new String[0] : details.clone();
    }

    /**
     * The id of the task doing this operation's work; it is what cancelling cancels.
     */
    public synchronized void setTaskId(int taskId) {
        this.taskId = taskId;
        this.hasTaskId = true;
    }

    public synchronized int getTaskId() {
        return taskId;
    }

    /**
     * Called with a message once the operation has completed.
     */
    public void setCompletionCallback(Function<String, Void> completionCallback) {
        this.completionCallback = completionCallback;
    }

    /**
     * Called with a message once the operation has failed or was cancelled.
     */
    public void setFailureCallback(Function<String, Void> failureCallback) {
        this.failureCallback = failureCallback;
    }

    /**
     * Shows "done of total"; a total of 0 or less means the total is unknown.
     */
    public void updateProgress(int done, int total) {
        synchronized (this) {
            if (state != State.RUNNING) {
                return;
            }
            progressDone = done;
            progressTotal = total;
        }
        controller.operationChanged(this);
    }

    /**
     * Marks the operation as completed successfully.
     */
    public void operationDone() {
        finish(State.DONE, "Done");
    }

    // ---------------------------------------------------------------- package internals

    /**
     * Moves a running operation to a final state; false if it had already finished.
     */
    boolean finish(State finalState, String finalMessage) {
        synchronized (this) {
            if (state != State.RUNNING) {
                return false;
            }
            state = finalState;
            message = finalMessage;
        }
        controller.operationFinished(this);
        return true;
    }

    void addChild(BackgroundOperation child) {
        children.add(child);
    }

    List<BackgroundOperation> getChildren() {
        return children;
    }

    Function<String, Void> getCompletionCallback() {
        return completionCallback;
    }

    Function<String, Void> getFailureCallback() {
        return failureCallback;
    }

    synchronized boolean hasTaskId() {
        return hasTaskId;
    }

    synchronized State getState() {
        return state;
    }

    synchronized boolean isRunning() {
        return state == State.RUNNING;
    }

    synchronized String getMessage() {
        return message;
    }

    synchronized int getProgressDone() {
        return progressDone;
    }

    synchronized int getProgressTotal() {
        return progressTotal;
    }

    Image getIcon() {
        return icon;
    }

    String getTitle() {
        return title;
    }

    String[] getDetails() {
        return details;
    }
}
