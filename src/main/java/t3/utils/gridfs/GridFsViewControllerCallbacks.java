package t3.utils.gridfs;

/**
 * What a GridFS view offers to the controller that runs its operations in the background.
 */
public interface GridFsViewControllerCallbacks {

    /** Ends the busy state of the view. */
    void operationDone();

    /** Shows a page of found files. */
    void showResult(GridFsResult result);

    /** Adds a file to the current result; with replace, files of the same name go first. */
    void addFile(GridFsFile file, boolean replace);

    /** Removes a file from the current result. */
    void removeFile(GridFsFile file);

    /** Shows the current result again. */
    void updateView();

    /** Shows the current result again and selects the given file. */
    void updateView(GridFsFile select);

    /** Reports the progress of the running operation in percent. */
    void updateProgress(int percentageDone);

    /** Runs the current search again. */
    void refreshView();
}
