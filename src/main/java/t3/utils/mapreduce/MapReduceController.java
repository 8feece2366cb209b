package t3.utils.mapreduce;

import java.util.List;
import java.util.Map;

import t3.utils.connman.Connection;
import t3.utils.json.JsonParseException;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Runs map-reduce jobs and converts jobs to and from their shell command text. Job options are
 * kept in maps under the keys of the shell command ("map", "reduce", "query", "outAction", ...).
 */
public class MapReduceController {

    /**
     * Starts a map-reduce job in the background. Its progress and results are reported to
     * resultController.
     */
    public void asyncMapReduceJob(Connection connection, String database, String collection, String mapFunction,
            String reduceFunction, Map<String, Object> options, MapReduceUIResultController resultController) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Starts a job that only runs map(), to show what it emits.
     */
    public void asyncMapPreviewJob(Connection connection, String database, String collection, String mapFunction,
            Map<String, Object> options, MapReduceUIResultController resultController, boolean includeExtraInfo) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Builds the shell command of a job. goodData holds validated options, badData the raw texts
     * of the options that did not validate.
     */
    public String generateShellCommand(Map<String, Object> goodData, Map<String, Object> badData) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Reads the options of a job from its shell command; empty when none was found.
     */
    public Map<String, Object> loadFromShellCommand(String command) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Returns the error message, or null when the function is valid.
     */
    public String validateMapFunction(String function) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Returns the error message, or null when the function is valid.
     */
    public String validateReduceFunction(String function) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Returns the error message, or null when the function is valid.
     */
    public String validateFinalizeFunction(String function) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Returns the error message, or null when the text is valid JSON.
     */
    public String validateJsonString(String json) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The find() call chain for the given query, sort and limit; a limit of 0 means none.
     */
    public List<ShellMethodCall> makeShellMethodCallList(String query, String sort, int limit)
            throws JsonParseException {
        throw new UnsupportedOperationException("gap");
    }
}
