package t3.utils.mapreduce;

/**
 * Options of a map-reduce job.
 */
public class MapReduceOptions {

    /**
     * Where the results of a map-reduce job go.
     */
    public enum OutAction {
        INLINE("Return the results in memory, without writing them into a collection."),
        REPLACE("Write the results into the output collection, dropping what it held before."),
        MERGE("Write the results into the output collection; a result overwrites an existing document with the same key."),
        REDUCE("Write the results into the output collection; a result whose key exists already is reduced together with the existing document.");

        private final String help;

        OutAction(String help) {
            this.help = help;
        }

        /**
         * A short explanation of the action, for tool tips.
         */
        public String getHelp() {
            return help;
        }
    }
}
