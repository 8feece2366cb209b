package t3.utils.mongodb.intellishell;

import java.time.Duration;
import java.util.List;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * A find on a collection that a command ran; the result view runs it again and reads it page by page.
 */
public class IntelliShellLiveDocumentCollection extends IntelliShellOutputPart {

    private final CollectionMethodCall collectionMethodCall;

    public IntelliShellLiveDocumentCollection(IntelliShellCommand command, ShellOutput shellOutput, String title,
            Duration duration, boolean mayHaveChangedConnectionStatus, CollectionMethodCall collectionMethodCall) {
        super(command, shellOutput, title, duration, mayHaveChangedConnectionStatus);
        this.collectionMethodCall = collectionMethodCall;
    }

    /**
     * The collection and the call chain run on it.
     */
    public CollectionMethodCall getCollectionMethodCall() {
        return collectionMethodCall;
    }

    /**
     * A call chain on a collection, such as db.coll.find({}).limit(5).
     */
    public static class CollectionMethodCall {

        private final String collectionName;
        private final List<ShellMethodCall> methodCallChain;

        public CollectionMethodCall(String collectionName, List<ShellMethodCall> methodCallChain) {
            this.collectionName = collectionName;
            this.methodCallChain = methodCallChain;
        }

        public String getCollectionName() {
            return collectionName;
        }

        /**
         * The find and the cursor methods that follow it.
         */
        public List<ShellMethodCall> getMethodCallChain() {
            return methodCallChain;
        }
    }
}
