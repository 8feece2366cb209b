package t3.utils.mapreduce;

import java.util.Date;
import java.util.List;

import t3.utils.document.Document;
import t3.utils.mapreduce.MapReduceOptions.OutAction;

/**
 * The view that shows the outcome of one map-reduce job. The controller reports the state and the
 * results of the job through these methods, from any thread.
 */
public interface MapReduceUIResultController {

    void setRunning(boolean running);

    /** A fatal error ends the job; other errors are only collected. */
    void notifyError(String errMsg, boolean isFatal);

    void setInputCount(long count);

    void setOutputCount(long count);

    void setEmitCount(long count);

    void setDuration(long millis);

    void setOutputCollection(String name);

    void setOutputDatabase(String name);

    void setStartDate(Date date);

    void setFinishDate(Date date);

    void setSuccess(boolean wasSuccessful);

    void setAction(OutAction action);

    void setSharded(boolean sharded);

    void setNonAtomic(boolean nonAtomic);

    /** The results of a job with inline output. */
    void setInlineResults(List<Document> results);

    /** Shows the state reported so far. */
    void refresh();

    void closeResultTab();

    /** Asks the user a yes/no question and waits for the answer. */
    boolean userPermits(String question);
}
