package t3.utils.mapreduce;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.bson.BSONObject;
import org.bson.types.Code;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoCommandException;

import t3.utils.Daemon3TThread;
import t3.utils.StringHelpers;
import t3.utils.collectionview.CollectionQuery;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.mapreduce.MapReduceOptions.OutAction;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.javascript.parser.Builder;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;
import t3.utils.mongodb.javascript.parser.JSFunctionExpression;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * Runs map-reduce jobs and converts jobs to and from their shell command text. Job options are
 * kept in maps under the keys of the shell command ("map", "reduce", "query", "outAction", ...).
 */
public class MapReduceController {

    private static final String LITERAL = "(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')";
    /** db[.getSiblingDB(name)](.getCollection(name) | .name | [name]).mapReduce( */
    private static final Pattern CALL = Pattern.compile("db\\s*(?:\\.\\s*getSiblingDB\\s*\\(\\s*" + LITERAL
            + "\\s*\\)\\s*)?(?:\\.\\s*getCollection\\s*\\(\\s*" + LITERAL + "\\s*\\)|\\.\\s*([\\w$]+)|\\[\\s*" + LITERAL
            + "\\s*\\])\\s*\\.\\s*mapReduce\\s*\\(");
    /** The options of a shell command after map and reduce, in the order they are written. */
    private static final String[] TEXT_OPTIONS = {"query", "sort", "limit", "finalize", "scope"};

    /**
     * Starts a map-reduce job in the background. Its progress and results are reported to
     * resultController.
     */
    public void asyncMapReduceJob(Connection connection, String database, String collection, String mapFunction,
            String reduceFunction, Map<String, Object> options, MapReduceUIResultController resultController) {
        new Daemon3TThread(() -> runJob(connection, database, collection, mapFunction, reduceFunction, options,
                resultController), "Map-Reduce job").start();
    }

    /**
     * Starts a job that only runs map(), to show what it emits. The map function runs inside a
     * wrapper that hands it its own emit(): with includeExtraInfo one result per input document
     * lists what that document emitted ({emits: [{key, value}, ...]}), else one result per key
     * lists the values emitted for it ({values: [...]}), as reduce() would get them.
     */
    public void asyncMapPreviewJob(Connection connection, String database, String collection, String mapFunction,
            Map<String, Object> options, MapReduceUIResultController resultController, boolean includeExtraInfo) {
        Map<String, Object> jobOptions = new HashMap<>(options);
        jobOptions.remove("finalize");
        jobOptions.put("outAction", OutAction.INLINE);
        String field = includeExtraInfo ? "emits" : "values";
        // The line break keeps a trailing line comment of the function from hiding the rest.
        String callMap = "(function (emit) { (" + mapFunction.replaceAll("[\\s;]+$", "") + "\n).call(this); }).call(this, ";
        String map = includeExtraInfo
                ? "function () { var found = []; " + callMap + "function (k, v) { found.push({key: k, value: v}); });"
                        + " emit(this._id, {emits: found}); }"
                : "function () { " + callMap + "function (k, v) { emit(k, {values: [v]}); }); }";
        String reduce = "function (key, values) { var all = []; values.forEach(function (v) { all = all.concat(v."
                + field + "); }); return {" + field + ": all}; }";
        asyncMapReduceJob(connection, database, collection, map, reduce, jobOptions, resultController);
    }

    private void runJob(Connection connection, String database, String collection, String map, String reduce,
            Map<String, Object> options, MapReduceUIResultController ui) {
        try {
            OutAction action = options.get("outAction") == null ? OutAction.INLINE : (OutAction) options.get("outAction");
            String out = (String) options.get("out");
            DB outDB = connection.getClient().getDB(options.get("db") == null ? database : (String) options.get("db"));
            if (action == OutAction.REPLACE && out != null && outDB.getCollection(out).count() > 0 && !ui.userPermits("The output collection '"
                    + outDB.getName() + "." + out + "' holds documents; they will be replaced by the results.\n\nContinue?")) {
                ui.closeResultTab();
                return;
            }
            DBObject command = command(collection, map, reduce, options, action);
            ui.setAction(action);
            ui.setStartDate(new Date());
            CommandResult result = connection.getClient().getDB(database).command(command);
            result.throwOnError();
            ui.setFinishDate(new Date());
            // Servers from 4.4 on leave out the time and the counts unless asked for them.
            if (result.get("timeMillis") instanceof Number) {
                ui.setDuration(((Number) result.get("timeMillis")).longValue());
            }
            if (result.get("counts") instanceof BSONObject) {
                BSONObject counts = (BSONObject) result.get("counts");
                ui.setInputCount(((Number) counts.get("input")).longValue());
                ui.setEmitCount(((Number) counts.get("emit")).longValue());
                ui.setOutputCount(((Number) counts.get("output")).longValue());
            }
            if (action == OutAction.INLINE) {
                List<Document> documents = new ArrayList<>();
                for (Object object : (List<?>) result.get("results")) {
                    DBObject doc = (DBObject) object;
                    documents.add(MongoConverter.convertToDocument(doc, CollectionQuery.documentName(documents.size() + 1, doc)));
                }
                ui.setInlineResults(documents);
            } else {
                Object target = result.get("result");
                ui.setOutputDatabase(target instanceof BSONObject ? (String) ((BSONObject) target).get("db") : outDB.getName());
                ui.setOutputCollection(target instanceof BSONObject ? (String) ((BSONObject) target).get("collection") : (String) target);
                ui.setSharded(Boolean.TRUE.equals(options.get("sharded")));
                ui.setNonAtomic(Boolean.TRUE.equals(options.get("nonAtomic")));
            }
            ui.setSuccess(true);
            ui.setRunning(false);
            ui.refresh();
        } catch (Exception e) {
            Logger.debug(e, "Map-reduce job on {}.{} failed", database, collection);
            String message = e instanceof MongoCommandException ? ((MongoCommandException) e).getErrorMessage()
                    : e instanceof JsonParseException ? "Invalid JSON: " + e.getMessage() : e.getMessage();
            ui.setSuccess(false);
            ui.notifyError("Map-reduce job failed:\n\n" + (message == null ? e.toString() : message), true);
        }
    }

    /** The mapReduce command of a job: out, then query, sort, limit, finalize and scope where given. */
    private static DBObject command(String collection, String map, String reduce, Map<String, Object> options,
            OutAction action) throws JsonParseException {
        BasicDBObject out = new BasicDBObject(action.name().toLowerCase(), action == OutAction.INLINE ? 1 : options.get("out"));
        if (action != OutAction.INLINE && options.get("db") != null) {
            out.append("db", options.get("db"));
        }
        // Only set flags are sent: servers from 4.2 on reject the false ones.
        for (String flag : new String[] {"sharded", "nonAtomic"}) {
            if (action != OutAction.INLINE && Boolean.TRUE.equals(options.get(flag))) {
                out.append(flag, true);
            }
        }
        BasicDBObject command = new BasicDBObject("mapReduce", collection).append("map", new Code(map))
                .append("reduce", new Code(reduce)).append("out", out);
        JsonParserMongoDB parser = new JsonParserMongoDB();
        for (String key : TEXT_OPTIONS) {
            Object value = options.get(key);
            if (value != null) {
                command.append(key, key.equals("limit") ? value
                        : key.equals("finalize") ? new Code((String) value) : parser.parse((String) value));
            }
        }
        return command;
    }

    /**
     * Builds the shell command of a job. goodData holds validated options, badData the raw texts
     * of the options that did not validate.
     */
    public String generateShellCommand(Map<String, Object> goodData, Map<String, Object> badData) {
        Map<String, Object> job = new HashMap<>(badData);
        job.putAll(goodData);
        StringBuilder command = new StringBuilder("db");
        if (job.get("inputDB") != null) {
            command.append(".getSiblingDB(").append(quote(job.get("inputDB"))).append(")");
        }
        command.append(".getCollection(").append(quote(job.get("mapReduce"))).append(").mapReduce(\n")
                .append(text(job, "map", "null")).append(",\n").append(text(job, "reduce", "null")).append(",\n{\n    ");
        List<String> entries = new ArrayList<>();
        OutAction action = (OutAction) job.get("outAction");
        if (action == OutAction.INLINE) {
            entries.add("out: { inline: 1 }");
        } else if (action != null) {
            StringBuilder out = new StringBuilder("out: { ").append(action.name().toLowerCase()).append(": ").append(quote(job.get("out")));
            if (job.get("db") != null) {
                out.append(", db: ").append(quote(job.get("db")));
            }
            for (String flag : new String[] {"sharded", "nonAtomic"}) {
                if (Boolean.TRUE.equals(job.get(flag))) {
                    out.append(", ").append(flag).append(": true");
                }
            }
            entries.add(out.append(" }").toString());
        }
        for (String key : TEXT_OPTIONS) {
            if (!text(job, key, "").isEmpty()) {
                entries.add(key + ": " + text(job, key, ""));
            }
        }
        return command.append(String.join(",\n    ", entries)).append("\n});\n").toString();
    }

    /** The option's text; one ending in a line comment gets a line break, so that what follows stays code. */
    private static String text(Map<String, Object> job, String key, String absent) {
        String text = job.get(key) == null ? absent : job.get(key).toString().trim();
        return text.substring(text.lastIndexOf('\n') + 1).contains("//") ? text + "\n" : text;
    }

    private static String quote(Object text) {
        return "'" + StringHelpers.nullToEmpty(text).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String unquote(String literal) {
        return literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    /**
     * Reads the options of a job from its shell command; empty when none was found.
     */
    public Map<String, Object> loadFromShellCommand(String command) {
        Map<String, Object> state = new HashMap<>();
        Matcher call = CALL.matcher(command);
        List<String> args = call.find() ? split(command, call.end() - 1) : null;
        if (args == null) {
            return state;
        }
        if (call.group(1) != null) {
            state.put("inputDB", unquote(call.group(1)));
        }
        state.put("mapReduce", call.group(3) != null ? call.group(3) : unquote(call.group(2) != null ? call.group(2) : call.group(4)));
        String[] names = {"map", "reduce"};
        for (int i = 0; i < 2 && i < args.size(); i++) {
            state.put(names[i], args.get(i).trim());
        }
        for (Map.Entry<String, String> option : entries(args.size() > 2 ? args.get(2) : "").entrySet()) {
            if (option.getKey().equals("out")) {
                readOut(option.getValue(), state);
            } else if (List.of(TEXT_OPTIONS).contains(option.getKey())) {
                state.put(option.getKey(), option.getValue());
            }
        }
        return state;
    }

    /** Reads out: 'name' (replace) or {inline: 1} / {replace|merge|reduce: 'name', db, sharded, nonAtomic}. */
    private static void readOut(String out, Map<String, Object> state) {
        if (out.startsWith("'") || out.startsWith("\"")) {
            state.put("outAction", OutAction.REPLACE);
            state.put("out", unquote(out));
        }
        entries(out).forEach((key, value) -> {
            for (OutAction action : OutAction.values()) {
                if (key.equalsIgnoreCase(action.name())) {
                    state.put("outAction", action);
                    if (action != OutAction.INLINE) {
                        state.put("out", value.matches(LITERAL) ? unquote(value) : value);
                    }
                }
            }
            if (key.equals("db")) {
                state.put("db", value.matches(LITERAL) ? unquote(value) : value);
            } else if (key.equals("sharded") || key.equals("nonAtomic")) {
                state.put(key, Boolean.valueOf(value));
            }
        });
    }

    /** The entries "key: value" of an object literal's text, keys unquoted; empty when the text is no object. */
    private static Map<String, String> entries(String object) {
        Map<String, String> entries = new HashMap<>();
        List<String> parts = object.trim().startsWith("{") ? split(object, object.indexOf('{')) : null;
        for (String part : parts == null ? List.<String>of() : parts) {
            int colon = part.indexOf(':');
            if (colon > 0) {
                String key = part.substring(0, colon).trim();
                entries.put(key.matches(LITERAL) ? unquote(key) : key, part.substring(colon + 1).trim());
            }
        }
        return entries;
    }

    /**
     * The parts, split at its top-level commas, of the text inside the bracket at open; null when
     * the bracket is not closed. Strings, comments and regular expressions are skipped.
     */
    static List<String> split(String text, int open) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = open + 1;
        boolean regexAllowed = true;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : ' ';
            if (c == '/' && (next == '/' || next == '*')) {
                int end = next == '/' ? text.indexOf('\n', i) : text.indexOf("*/", i + 2) + 1;
                i = end <= 0 ? text.length() : end;
                continue;
            }
            if (c == '"' || c == '\'' || c == '`' || (c == '/' && regexAllowed)) {
                boolean inClass = false;
                for (i++; i < text.length() && (text.charAt(i) != c || inClass); i++) {
                    if (text.charAt(i) == '\\') {
                        i++;
                    } else if (c == '/') {
                        inClass = text.charAt(i) == '[' || (inClass && text.charAt(i) != ']');
                    }
                }
                regexAllowed = false;
                continue;
            }
            if ("([{".indexOf(c) >= 0) {
                depth++;
            } else if (")]}".indexOf(c) >= 0 && --depth == 0) {
                parts.add(text.substring(start, i));
                parts.removeIf(part -> part.trim().isEmpty());
                return parts;
            } else if (c == ',' && depth == 1) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
            if (!Character.isWhitespace(c)) {
                regexAllowed = "([{,;:=!&|?+-*%<>~^".indexOf(c) >= 0;
            }
        }
        return null;
    }

    /**
     * Returns the error message, or null when the function is valid.
     */
    public String validateMapFunction(String function) {
        return validateFunction(function);
    }

    /**
     * Returns the error message, or null when the function is valid.
     */
    public String validateReduceFunction(String function) {
        return validateFunction(function);
    }

    /**
     * Returns the error message, or null when the function is valid.
     */
    public String validateFinalizeFunction(String function) {
        return validateFunction(function);
    }

    /** Null for a text that is one function expression; else where it first fails to parse. */
    private static String validateFunction(String function) {
        if (function == null || function.trim().isEmpty()) {
            return "The function is missing";
        }
        if (new JSFunctionExpression(function).isValid()) {
            return null;
        }
        String[] where = {""};
        ECMAScriptParser parser = new Builder.Parser("(" + function.replaceAll("[\\s;]+$", "") + "\n)").build();
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int column, String msg,
                    RecognitionException e) {
                if (where[0].isEmpty()) {
                    where[0] = " (line " + line + ", column " + (line == 1 ? column : column + 1) + ")";
                }
            }
        });
        parser.program();
        return "Not a valid JavaScript function such as function (...) { ... }" + where[0];
    }

    /**
     * Returns the error message, or null when the text is valid JSON.
     */
    public String validateJsonString(String json) {
        try {
            new JsonParserMongoDB().parse(json);
            return null;
        } catch (JsonParseException e) {
            return e.getMessage() + " (line " + e.getErrRow() + ", column " + e.getErrCol() + ")";
        }
    }

    /**
     * The find() call chain for the given query, sort and limit; a limit of 0 means none.
     */
    public List<ShellMethodCall> makeShellMethodCallList(String query, String sort, int limit)
            throws JsonParseException {
        JsonParserMongoDB parser = new JsonParserMongoDB();
        List<ShellMethodCall> calls = new ArrayList<>();
        String find = query == null || query.trim().isEmpty() ? "{}" : query.trim();
        parser.parse(find);
        calls.add(new ShellMethodCall("find", find));
        if (sort != null && !sort.trim().isEmpty() && !parser.parse(sort).keySet().isEmpty()) {
            calls.add(new ShellMethodCall("sort", sort.trim()));
        }
        if (limit > 0) {
            calls.add(new ShellMethodCall("limit", String.valueOf(limit)));
        }
        return calls;
    }
}
