package t3.utils.storedjs;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bson.types.Code;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.mongodb.javascript.parser.JSFunctionExpression;

/**
 * Reads, saves, renames and removes the JavaScript functions stored in a database. Every method
 * works in the background and reports through its callbacks; onError receives the error message.
 * Called on the UI thread, the callbacks run on it too; the overwrite questions are asked from
 * the background thread.
 */
public class StoredJSManagementController {

    /** The collection that holds the stored functions. */
    private static final String JS_COLLECTION_NAME = "system.js";

    /** A stored function: {_id: name, value: Code}. */
    private static final String ID = "_id";
    private static final String VALUE = "value";

    public String getJSCollectionName() {
        return JS_COLLECTION_NAME;
    }

    /**
     * Reads the names of all stored functions, in order. onDone also gets the time the list was
     * read.
     */
    public void asyncGetFunctionNameList(Connection connection, String database,
            BiConsumer<List<String>, Date> onDone, Consumer<String> onError) {
        Date requested = new Date();
        run("read stored function names", onError, () -> {
            List<String> names = new ArrayList<>();
            try (DBCursor cursor = functions(connection, database).find(new BasicDBObject(), new BasicDBObject(ID, 1))
                    .sort(new BasicDBObject(ID, 1))) {
                cursor.forEach(function -> names.add(String.valueOf(function.get(ID))));
            }
            return () -> onDone.accept(names, requested);
        });
    }

    public void asyncGetFunctionBody(Connection connection, String database, String functionName,
            Consumer<String> onDone, Consumer<String> onError) {
        run("read stored function " + functionName, onError, () -> {
            DBObject function = functions(connection, database).findOne(new BasicDBObject(ID, functionName));
            if (function == null) {
                throw new IllegalStateException(notFound(functionName, database));
            }
            String body = bodyOf(function);
            return () -> onDone.accept(body);
        });
    }

    /**
     * onDone gets the bodies by function name; names that were not found are left out.
     */
    public void asyncGetFunctionBodyList(Connection connection, String database, List<String> functionNames,
            Consumer<Map<String, String>> onDone, Consumer<String> onError) {
        run("read stored functions", onError, () -> {
            Map<String, DBObject> found = new LinkedHashMap<>();
            try (DBCursor cursor = functions(connection, database)
                    .find(new BasicDBObject(ID, new BasicDBObject("$in", functionNames)))) {
                cursor.forEach(function -> found.put(String.valueOf(function.get(ID)), function));
            }
            Map<String, String> bodies = new LinkedHashMap<>();
            for (String name : functionNames) {
                if (found.containsKey(name)) {
                    bodies.put(name, bodyOf(found.get(name)));
                }
            }
            return () -> onDone.accept(bodies);
        });
    }

    /**
     * Saves a function. A body that is not a JavaScript function is refused through onError.
     * When one of that name exists, overwrite is asked (null: overwrite without asking); onDone
     * gets whether the function was written.
     */
    public void asyncSaveFunction(Connection connection, String database, String functionName, String body,
            Supplier<Boolean> overwrite, Consumer<Boolean> onDone, Consumer<String> onError) {
        run("save stored function " + functionName, onError, () -> {
            if (!new JSFunctionExpression(body).isValid()) {
                throw new IllegalArgumentException("The function " + functionName + " was not saved: its code is not a "
                        + "JavaScript function, such as function (a, b) { return a + b; }");
            }
            DBCollection functions = functions(connection, database);
            boolean written = mayWrite(functions, functionName, overwrite);
            if (written) {
                functions.save(new BasicDBObject(ID, functionName).append(VALUE, new Code(body)));
            }
            return () -> onDone.accept(written);
        });
    }

    /**
     * Renames a function. When the new name exists, overwrite is asked (null: overwrite without
     * asking); onDone gets whether the function was renamed.
     */
    public void asyncRenameFunction(Connection connection, String database, String oldName, String newName,
            Supplier<Boolean> overwrite, Consumer<Boolean> onDone, Consumer<String> onError) {
        run("rename stored function " + oldName, onError, () -> {
            DBCollection functions = functions(connection, database);
            DBObject function = functions.findOne(new BasicDBObject(ID, oldName));
            if (function == null) {
                throw new IllegalStateException(notFound(oldName, database));
            }
            boolean renamed = oldName.equals(newName) || mayWrite(functions, newName, overwrite);
            if (renamed && !oldName.equals(newName)) {
                functions.save(new BasicDBObject(ID, newName).append(VALUE, function.get(VALUE)));
                functions.remove(new BasicDBObject(ID, oldName));
            }
            return () -> onDone.accept(renamed);
        });
    }

    public void asyncRemoveFunction(Connection connection, String database, String functionName, Runnable onDone,
            Consumer<String> onError) {
        run("remove stored function " + functionName, onError, () -> {
            if (functions(connection, database).remove(new BasicDBObject(ID, functionName)).getN() == 0) {
                throw new IllegalStateException(notFound(functionName, database));
            }
            return onDone;
        });
    }

    /**
     * Removes the functions; names that were not found are reported through onError once the
     * others are removed.
     */
    public void asyncRemoveFunctionList(Connection connection, String database, List<String> functionNames,
            Runnable onDone, Consumer<String> onError) {
        run("remove stored functions", onError, () -> {
            int removed = functions(connection, database)
                    .remove(new BasicDBObject(ID, new BasicDBObject("$in", functionNames))).getN();
            if (removed < functionNames.size()) {
                throw new IllegalStateException((functionNames.size() - removed) + " of the " + functionNames.size()
                        + " functions were not found in database " + database + ".");
            }
            return onDone;
        });
    }

    private DBCollection functions(Connection connection, String database) {
        return connection.getClient().getDB(database).getCollection(JS_COLLECTION_NAME);
    }

    /** Whether the function may be written: it does not exist, or overwriting it is allowed. */
    private static boolean mayWrite(DBCollection functions, String name, Supplier<Boolean> overwrite) {
        if (overwrite == null || functions.findOne(new BasicDBObject(ID, name)) == null) {
            return true;
        }
        return Boolean.TRUE.equals(overwrite.get());
    }

    private static String bodyOf(DBObject function) {
        Object value = function.get(VALUE);
        if (value instanceof Code) {
            return ((Code) value).getCode();
        }
        if (value instanceof String) {
            return (String) value;
        }
        throw new IllegalStateException("The stored function " + function.get(ID) + " holds no JavaScript code.");
    }

    private static String notFound(String name, String database) {
        return "The function " + name + " was not found in database " + database + ".";
    }

    /** A piece of work that returns what to report when it is done. */
    private interface Job {
        Runnable call();
    }

    /**
     * Runs the job in the background, then its report or the error on the caller's UI thread
     * (or on the background thread when not called from one).
     */
    private static void run(String what, Consumer<String> onError, Job job) {
        Display display = Display.getCurrent();
        new Daemon3TThread(() -> {
            Runnable report;
            try {
                report = job.call();
            } catch (RuntimeException e) {
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                if (e instanceof MongoException) {
                    Logger.warn(e, "Failed to {}", what);
                } else {
                    Logger.info("Did not {}: {}", what, message);
                }
                report = () -> onError.accept(message);
            }
            if (display == null) {
                report.run();
            } else if (!display.isDisposed()) {
                display.asyncExec(report);
            }
        }, "StoredJSManagementController").start();
    }
}
