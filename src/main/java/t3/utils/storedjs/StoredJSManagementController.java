package t3.utils.storedjs;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import t3.utils.connman.Connection;

/**
 * Reads, saves, renames and removes the JavaScript functions stored in a database. Every method
 * works in the background and reports through its callbacks; onError receives the error message.
 */
public class StoredJSManagementController {

    /** The collection that holds the stored functions. */
    private static final String JS_COLLECTION_NAME = "system.js";

    public String getJSCollectionName() {
        return JS_COLLECTION_NAME;
    }

    /**
     * Reads the names of all stored functions. onDone also gets the time the list was read.
     */
    public void asyncGetFunctionNameList(Connection connection, String database,
            BiConsumer<List<String>, Date> onDone, Consumer<String> onError) {
        throw new UnsupportedOperationException("gap");
    }

    public void asyncGetFunctionBody(Connection connection, String database, String functionName,
            Consumer<String> onDone, Consumer<String> onError) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * onDone gets the bodies by function name; names that were not found are left out.
     */
    public void asyncGetFunctionBodyList(Connection connection, String database, List<String> functionNames,
            Consumer<Map<String, String>> onDone, Consumer<String> onError) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Saves a function. When one of that name exists, overwrite is asked; onDone gets whether the
     * function was written.
     */
    public void asyncSaveFunction(Connection connection, String database, String functionName, String body,
            Supplier<Boolean> overwrite, Consumer<Boolean> onDone, Consumer<String> onError) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Renames a function. When the new name exists, overwrite is asked; onDone gets whether the
     * function was renamed.
     */
    public void asyncRenameFunction(Connection connection, String database, String oldName, String newName,
            Supplier<Boolean> overwrite, Consumer<Boolean> onDone, Consumer<String> onError) {
        throw new UnsupportedOperationException("gap");
    }

    public void asyncRemoveFunction(Connection connection, String database, String functionName, Runnable onDone,
            Consumer<String> onError) {
        throw new UnsupportedOperationException("gap");
    }

    public void asyncRemoveFunctionList(Connection connection, String database, List<String> functionNames,
            Runnable onDone, Consumer<String> onError) {
        throw new UnsupportedOperationException("gap");
    }
}
