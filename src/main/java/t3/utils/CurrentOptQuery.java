package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * Filter for the operations the server is currently running. Without any filter call, no
 * operation is excluded by database, collection or running time; each withOp... call adds an
 * operation type to show, and without any every type is shown.
 */
public class CurrentOptQuery {

    private boolean showAll;
    private String database;
    private String collection;
    private Integer secsRunningMin;
    private final List<String> opTypes = new ArrayList<>();

    /**
     * With true, every operation is shown and all other filters are ignored.
     */
    public void showAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void databaseEquals(String database) {
        this.database = database;
    }

    /**
     * Only operations on this collection of the database given to databaseEquals; without a
     * database this filter is ignored.
     */
    public void collectionEquals(String collection) {
        this.collection = collection;
    }

    /**
     * Only operations running for at least this many seconds.
     */
    public void secsRunningMin(int seconds) {
        this.secsRunningMin = seconds;
    }

    /** Operations of type "none". */
    public void withOpNone() {
        addOpType("none");
    }

    public void withOpUpdate() {
        addOpType("update");
    }

    public void withOpInsert() {
        addOpType("insert");
    }

    public void withOpQuery() {
        addOpType("query");
    }

    public void withOpGetMore() {
        addOpType("getmore");
    }

    public void withOpRemove() {
        addOpType("remove");
    }

    public void withOpKillCursors() {
        addOpType("killcursors");
    }

    private void addOpType(String op) {
        if (!opTypes.contains(op)) {
            opTypes.add(op);
        }
    }

    /**
     * The currentOp command for this filter, to run against the admin database: with show-all
     * <code>{currentOp: 1, $all: true}</code>, else the filter fields the server matches against
     * each operation (ns, secs_running, op).
     */
    public DBObject toCommand() {
        BasicDBObject command = new BasicDBObject("currentOp", 1);
        if (showAll) {
            return command.append("$all", true);
        }
        if (database != null && !database.isEmpty()) {
            if (collection != null && !collection.isEmpty()) {
                command.append("ns", database + "." + collection);
            } else {
                command.append("ns", Pattern.compile("^" + escapeRegex(database) + "\\."));
            }
        }
        if (secsRunningMin != null) {
            command.append("secs_running", new BasicDBObject("$gte", secsRunningMin));
        }
        if (!opTypes.isEmpty()) {
            command.append("op", new BasicDBObject("$in", new ArrayList<>(opTypes)));
        }
        return command;
    }

    /** The text with every character that is not a letter, digit or '_' escaped for a regular expression. */
    private static String escapeRegex(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
