package t3.utils.backgroundoperationui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Keeps the background operations of the program. Their tasks run on their own threads and
 * report through {@link BackgroundOperation} from there; this controller brings every change to
 * the UI thread, where it updates the operations tree, calls the operations' completion and
 * failure callbacks and then the update listeners.
 */
public class BackgroundOperationController {

    private final Function<BackgroundOperation, Void> cancelTask;
    private final Display display;
    private final List<BackgroundOperation> rootOperations = new CopyOnWriteArrayList<>();
    private final List<Runnable> updateListeners = new CopyOnWriteArrayList<>();
    private final Queue<BackgroundOperation> finishedOperations = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean updateScheduled = new AtomicBoolean(false);
    private BackgroundOperationTree tree;

    /**
     * @param cancelTask cancels the task of an operation (see {@link BackgroundOperation#getTaskId()})
     */
    public BackgroundOperationController(Function<BackgroundOperation, Void> cancelTask) {
        this.cancelTask = cancelTask;
        Display current = Display.getCurrent();
        this.display = current != null ? current : Display.getDefault();
    }

    public void setBackgroundOperationTree(BackgroundOperationTree tree) {
        this.tree = tree;
        scheduleUpdate();
    }

    /**
     * Called on the UI thread after operations changed.
     */
    public void addUpdateListener(Runnable listener) {
        updateListeners.add(listener);
    }

    /**
     * A new running operation, below parent or, for a null parent, at the top level.
     */
    public BackgroundOperation createBackgroundOperation(BackgroundOperation parent, Image icon,
            Function<String, Void> completionCallback, String title, int style, String[] details) {
        return createBackgroundOperation(parent, icon, completionCallback, null, title, style, details);
    }

    /**
     * A new running operation, below parent or, for a null parent, at the top level.
     */
    public BackgroundOperation createBackgroundOperation(BackgroundOperation parent, Image icon,
            Function<String, Void> completionCallback, Function<String, Void> failureCallback, String title, int style,
            String[] details) {
        BackgroundOperation operation = new BackgroundOperation(this, icon, completionCallback, failureCallback,
                title, style, details);
        if (parent == null) {
            rootOperations.add(operation);
        } else {
            parent.addChild(operation);
        }
        scheduleUpdate();
        return operation;
    }

    /**
     * Shows and selects the operation in the tree.
     */
    public void selectOperation(BackgroundOperation operation) {
        if (operation == null) {
            return;
        }
        runOnUiThread(() -> {
            if (tree != null && !tree.isDisposed()) {
                tree.refresh();
                tree.select(operation);
            }
        });
    }

    /**
     * Cancels a running operation with all its running child operations, and their tasks.
     */
    public void cancelBackgroundOperation(BackgroundOperation operation) {
        if (operation == null || !operation.isRunning()) {
            return;
        }
        List<BackgroundOperation> running = new ArrayList<>();
        collectRunning(operation, running);

        Set<Integer> cancelledTasks = new HashSet<>();
        for (BackgroundOperation op : running) {
            if (op.hasTaskId() && cancelledTasks.add(op.getTaskId())) {
                try {
                    cancelTask.apply(op);
                } catch (RuntimeException e) {
                    Logger.error(e, "Could not cancel task {0}", op.getTaskId());
                }
            }
        }
        // Children first, so that a parent learns of its children before its own end.
        for (int i = running.size() - 1; i >= 0; i--) {
            running.get(i).finish(BackgroundOperation.State.CANCELLED, "Cancelled");
        }
    }

    /**
     * Running top-level operations.
     */
    public int getNumberOfRunningBackgroundOperations() {
        int running = 0;
        for (BackgroundOperation operation : rootOperations) {
            if (operation.isRunning()) {
                running++;
            }
        }
        return running;
    }

    // ---------------------------------------------------------------- package internals

    List<BackgroundOperation> getRootOperations() {
        return rootOperations;
    }

    /**
     * Forgets the top-level operations that have finished.
     */
    void removeFinishedOperations() {
        rootOperations.removeIf(operation -> !operation.isRunning());
        scheduleUpdate();
    }

    void operationChanged(BackgroundOperation operation) {
        scheduleUpdate();
    }

    void operationFinished(BackgroundOperation operation) {
        finishedOperations.add(operation);
        scheduleUpdate();
    }

    // ---------------------------------------------------------------- internals

    private static void collectRunning(BackgroundOperation operation, List<BackgroundOperation> result) {
        if (!operation.isRunning()) {
            return;
        }
        result.add(operation);
        for (BackgroundOperation child : operation.getChildren()) {
            collectRunning(child, result);
        }
    }

    private void runOnUiThread(Runnable runnable) {
        if (display.isDisposed()) {
            return;
        }
        if (Display.getCurrent() == display) {
            runnable.run();
        } else {
            display.asyncExec(runnable);
        }
    }

    /**
     * Changes are gathered and handled in one go on the UI thread.
     */
    private void scheduleUpdate() {
        if (display.isDisposed() || !updateScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            display.asyncExec(() -> {
                updateScheduled.set(false);
                update();
            });
        } catch (RuntimeException e) {
            // the display went away meanwhile
            updateScheduled.set(false);
        }
    }

    private void update() {
        // Callbacks may finish further operations (a parent, for instance): keep going until
        // nothing is left.
        boolean changed = true;
        while (changed) {
            BackgroundOperation finished;
            while ((finished = finishedOperations.poll()) != null) {
                runCallback(finished);
            }
            changed = completeParents(rootOperations);
        }
        if (tree != null && !tree.isDisposed()) {
            tree.refresh();
        }
        for (Runnable listener : updateListeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                Logger.error(e, "Operations update listener failed");
            }
        }
    }

    private void runCallback(BackgroundOperation operation) {
        boolean success = operation.getState() == BackgroundOperation.State.DONE;
        Function<String, Void> callback = success ? operation.getCompletionCallback() : operation.getFailureCallback();
        if (callback == null) {
            return;
        }
        try {
            callback.apply(operation.getMessage());
        } catch (RuntimeException e) {
            Logger.error(e, "Callback of operation ''{0}'' failed", operation.getTitle());
        }
    }

    /**
     * Finishes running operations whose children have all finished: done if all of them are
     * done, failed otherwise. True if any operation finished.
     */
    private boolean completeParents(List<BackgroundOperation> operations) {
        boolean finishedAny = false;
        for (BackgroundOperation operation : operations) {
            List<BackgroundOperation> children = operation.getChildren();
            finishedAny |= completeParents(children);
            if (!operation.isRunning() || children.isEmpty()) {
                continue;
            }
            boolean allFinished = true;
            boolean allDone = true;
            for (BackgroundOperation child : children) {
                BackgroundOperation.State state = child.getState();
                allFinished &= state != BackgroundOperation.State.RUNNING;
                allDone &= state == BackgroundOperation.State.DONE;
            }
            if (allFinished) {
                finishedAny |= operation.finish(allDone ? BackgroundOperation.State.DONE : BackgroundOperation.State.FAILED,
                        allDone ? "Done" : "Failed");
            }
        }
        return finishedAny;
    }
}
