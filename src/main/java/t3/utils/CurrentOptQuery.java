package t3.utils;

/**
 * Filter for the operations the server is currently running. Without any filter call, no
 * operation is excluded by database, collection or running time; each withOp... call adds an
 * operation type to show.
 */
public class CurrentOptQuery {

    /**
     * With true, every operation is shown and all other filters are ignored.
     */
    public void showAll(boolean showAll) {
        throw new UnsupportedOperationException("gap");
    }

    public void databaseEquals(String database) {
        throw new UnsupportedOperationException("gap");
    }

    public void collectionEquals(String collection) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Only operations running for at least this many seconds.
     */
    public void secsRunningMin(int seconds) {
        throw new UnsupportedOperationException("gap");
    }

    /** Operations of type "none". */
    public void withOpNone() {
        throw new UnsupportedOperationException("gap");
    }

    public void withOpUpdate() {
        throw new UnsupportedOperationException("gap");
    }

    public void withOpInsert() {
        throw new UnsupportedOperationException("gap");
    }

    public void withOpQuery() {
        throw new UnsupportedOperationException("gap");
    }

    public void withOpGetMore() {
        throw new UnsupportedOperationException("gap");
    }

    public void withOpRemove() {
        throw new UnsupportedOperationException("gap");
    }

    public void withOpKillCursors() {
        throw new UnsupportedOperationException("gap");
    }
}
