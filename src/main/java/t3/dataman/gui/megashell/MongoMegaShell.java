package t3.dataman.gui.megashell;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * A mega shell running the mongo shell (mongosh). The shell runs as one process for its whole
 * life, fed through its standard input. Each script is written to a file and run with load(), so
 * it runs as a whole, with the shell's own handling of its calls; a helper loaded at the start
 * brackets what the script prints with marker lines and adds lines for its result and for the
 * shell's status afterwards.
 */
public class MongoMegaShell extends MegaShell {

    /**
     * Gives the server the shell connects to directly, instead of the connection's primary server.
     * Callers supply a {@code ServerDescription.DBServerDescription}.
     */
    @FunctionalInterface
    public interface ServerSupplier extends Supplier<Object> {
    }

    /**
     * What the shell gave for one script.
     */
    public static class Execution {
        /** What the script printed (raw mode: all the shell printed). */
        public final StringBuilder text = new StringBuilder();
        /** The result lines: a kind ("docs", "doc", "array", "find"), a space and extended JSON. */
        public final List<String> results = new ArrayList<>();
        /** The error the script threw, or null. */
        public String error;
        /** The status read after the script; null if the shell ended first. */
        public ShellStatus status;
        /** True if the script threw (in raw mode the shell printed the error itself). */
        public boolean failed;
        /** True if the shell process ended before the script was done. */
        public boolean terminated;
        public Duration duration;
    }

    /**
     * Loaded into the shell at the start. @TOKEN@ marks the protocol's lines: P once loaded, S the
     * status when ready, A an authentication error, B the start of a script's output, R a result,
     * X the error a script threw, E the end with the status.
     */
    private static final String HELPER = """
            prompt = "";
            var __dm = (function () {
              var tok = "@TOKEN@";
              var T = Symbol.for("@@mongosh.shellApiType");
              var CURSORS = ["Cursor", "AggregationCursor", "RunCommandCursor"];
              var dm = { last: undefined, failed: false };
              function line(kind, payload) { print(tok + kind + (payload === undefined ? "" : " " + payload)); }
              function ejson(v) { return EJSON.stringify(v, { relaxed: false }); }
              function typeOf(v) { return v === null || v === undefined ? undefined : v[T]; }
              function isDoc(v) {
                return v !== null && typeof v === "object" && !Array.isArray(v) && v._bsontype === undefined
                  && !(v instanceof Date) && !(v instanceof RegExp) && (typeOf(v) === undefined || typeOf(v) === "Document");
              }
              function emit(kind, v) {
                var json;
                try { json = ejson(v); } catch (e) { print(v); return; }
                line("R", kind + " " + json);
              }
              function hostOf(uri) {
                var rest = uri.substring(uri.indexOf("://") + 3).split("/")[0].split("?")[0];
                return rest.substring(rest.lastIndexOf("@") + 1);
              }
              function status() {
                var s = { ok: true, host: "", process: "", version: "", db: "", user: "", failed: dm.failed };
                dm.failed = false;
                try {
                  s.db = db.getName();
                  var hello = db.hello();
                  s.process = hello.msg === "isdbgrid" ? "mongos" : "mongod";
                  s.host = hello.me || hostOf(db.getMongo().getURI());
                  s.version = db.version();
                  try {
                    var users = db.runCommand({ connectionStatus: 1 }).authInfo.authenticatedUsers;
                    s.user = users.length > 0 ? users[0].user : "";
                  } catch (e) {
                    s.user = "";
                  }
                } catch (e) {
                  s.ok = false;
                }
                return JSON.stringify(s);
              }
              dm.out = function (v) {
                var type = typeOf(v);
                if (v === undefined) { return; }
                if (CURSORS.indexOf(type) >= 0) { emit("docs", v.toArray()); return; }
                if (v !== null && typeof v === "object" && v.constructor && v.constructor.name === "CommandResult") { dm.out(v.value); return; }
                if (Array.isArray(v)) { emit(v.length > 0 && v.every(isDoc) ? "docs" : "array", v); return; }
                if (isDoc(v) || (typeof type === "string" && type.slice(-6) === "Result")) { emit("doc", v); return; }
                print(v);
              };
              dm.find = function (target, args, chain) {
                if (typeOf(target) === "Collection") {
                  line("R", "find " + ejson({ db: target.getDB().getName(), coll: target.getName(), args: args, chain: chain }));
                  return;
                }
                var r = target.find.apply(target, args);
                for (var i = 0; i < chain.length; i++) { r = r[chain[i][0]].apply(r, chain[i][1]); }
                dm.out(r);
              };
              dm.run = function (path) {
                line("B");
                try { load(path); } catch (e) { line("X", JSON.stringify(String(e))); }
                line("E", status());
              };
              dm.runRaw = function (path) {
                dm.last = undefined;
                line("B");
                try { load(path); } catch (e) { dm.failed = true; throw e; }
              };
              dm.end = function () { line("E", status()); };
              dm.authFailed = function (e) { line("A", JSON.stringify(String(e))); };
              dm.ready = function () { line("S", status()); };
              return dm;
            })();
            print("@TOKEN@P");
            """;

    private final Connection connection;
    private final String token = "#dm-" + UUID.randomUUID().toString().replace("-", "") + "#";
    private final Path workDir;
    private final Path scriptFile;
    private final JsonParserMongoDB parser = new JsonParserMongoDB();
    private volatile String currentDb;

    /**
     * Starts the shell connected to the connection (or to the server the supplier gives) and the
     * database, and authenticates as the connection does.
     *
     * @throws IOException if the shell cannot be started
     */
    public MongoMegaShell(Connection connection, String db, String shellExecutablePath, ServerSupplier serverSupplier,
            Runnable onProcessTerminated) throws IOException {
        this.connection = connection;
        this.currentDb = Strings.isNullOrEmpty(db) ? "test" : db;
        workDir = Files.createTempDirectory("intellishell-");
        scriptFile = workDir.resolve("script.js");
        Path helperFile = workDir.resolve("helper.js");
        Files.write(helperFile, HELPER.replace("@TOKEN@", token).getBytes(StandardCharsets.UTF_8));

        List<String> command = new ArrayList<>();
        command.add(shellExecutablePath);
        command.add("--norc");
        command.add(connectionString(connection, currentDb, serverSupplier));
        Map<String, String> environment = new HashMap<>();
        // A home of its own: the shell's settings (telemetry off), history and logs stay apart
        // from the user's own use of the shell.
        String home = shellHome().toString();
        environment.put(OperatingSystem.isWindows() ? "USERPROFILE" : "HOME", home);
        start(command, environment, onProcessTerminated);

        try {
            send("load(" + quote(helperFile.toString()) + ")");
            String authentication = authenticationCall(connection.getConnectionInfo());
            if (authentication != null) {
                send("try { " + authentication + " } catch (e) { __dm.authFailed(e) }");
            }
            send("__dm.ready()");
        } catch (IOException e) {
            // The process has ended already: readPreamble gives what it printed, as a failed start.
            Logger.debug(e, "The shell takes no input");
        }
    }

    /**
     * mongodb://host:port/db, to the supplied server directly if there is one. Credentials are not
     * part of it: they go through the shell's input.
     */
    static String connectionString(Connection connection, String db, ServerSupplier serverSupplier) {
        String host;
        int port;
        if (serverSupplier != null) {
            DBServerDescription server = (DBServerDescription) serverSupplier.get();
            host = server.getHost();
            port = server.getPort();
        } else {
            host = connection.getConnectionInfo().getHost();
            port = connection.getConnectionInfo().getPort();
        }
        String hostText = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        return "mongodb://" + hostText + ":" + port + "/" + URLEncoder.encode(db, StandardCharsets.UTF_8).replace("+", "%20")
                + (serverSupplier != null ? "?directConnection=true" : "");
    }

    /** The shell call that authenticates as the connection does; null without authentication. */
    private static String authenticationCall(ConnectionInfo info) {
        String mechanism;
        String db = info.getAuthDatabase();
        boolean withPassword = true;
        switch (info.getAuthenticationMode()) {
        case SCRAM_SHA_1:
            mechanism = "SCRAM-SHA-1";
            break;
        case SCRAM_SHA_256:
            mechanism = "SCRAM-SHA-256";
            break;
        case KERBEROS:
            mechanism = "GSSAPI";
            db = "$external";
            withPassword = false;
            break;
        case LDAP:
            mechanism = "PLAIN";
            db = "$external";
            break;
        default:
            return null;
        }
        return "db.getSiblingDB(" + quote(Strings.isNullOrEmpty(db) ? "admin" : db) + ").auth({ user: "
                + quote(info.getUserName()) + (withPassword ? ", pwd: " + quote(info.getPassword()) : "")
                + ", mechanism: " + quote(mechanism) + " })";
    }

    private static Path shellHome() throws IOException {
        Path home = Paths.get(System.getProperty("user.home"), ".dataman", "shell");
        Path config = home.resolve(".mongodb").resolve("mongosh").resolve("config");
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.write(config, "{\"enableTelemetry\":false,\"disableGreetingMessage\":true}".getBytes(StandardCharsets.UTF_8));
        }
        return home;
    }

    /**
     * The text as a JavaScript (and JSON) string literal.
     */
    public static String quote(String text) {
        StringBuilder literal = new StringBuilder("\"");
        for (char c : Strings.nullToEmpty(text).toCharArray()) {
            switch (c) {
            case '"':
                literal.append("\\\"");
                break;
            case '\\':
                literal.append("\\\\");
                break;
            case '\n':
                literal.append("\\n");
                break;
            case '\r':
                literal.append("\\r");
                break;
            case '\t':
                literal.append("\\t");
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    literal.append(String.format("\\u%04x", (int) c));
                } else {
                    literal.append(c);
                }
            }
        }
        return literal.append('"').toString();
    }

    /**
     * Waits until the shell is ready: its start-up text, with the status read then; if the shell
     * ended before, all it printed, marked as failed to start.
     */
    public ShellOutput readPreamble() throws InterruptedException {
        StringBuilder text = new StringBuilder();
        boolean loaded = false;
        for (String line = nextLine(); line != null; line = nextLine()) {
            int at = line.indexOf(token);
            if (at < 0) {
                if (!loaded) {
                    text.append(line).append('\n');
                }
                continue;
            }
            String marker = line.substring(at + token.length());
            if (marker.startsWith("P")) {
                loaded = true;
            } else if (marker.startsWith("A ")) {
                text.append("\n").append(parseString(marker.substring(2))).append('\n');
            } else if (marker.startsWith("S ")) {
                String preamble = trimBlankLines(text.toString());
                return new ShellOutput(preamble, StringHelpers.countLines(preamble),
                        toStatus(parseObject(marker.substring(2))), false);
            }
        }
        String output = trimBlankLines(text.toString());
        return new ShellOutput(output, StringHelpers.countLines(output), null, true);
    }

    /**
     * Runs the script and waits for it.
     *
     * @param raw true to let the shell print the script's last value its own way, false to give it
     *            as a result line
     */
    public Execution execute(String script, boolean raw) throws InterruptedException {
        Execution execution = new Execution();
        long start = System.nanoTime();
        try {
            Files.write(scriptFile, script.getBytes(StandardCharsets.UTF_8));
            String path = quote(scriptFile.toString());
            if (raw) {
                send("__dm.runRaw(" + path + ")");
                send("__dm.last");
                send("__dm.end()");
            } else {
                send("__dm.run(" + path + ")");
            }
        } catch (IOException e) {
            Logger.debug(e, "Sending a script to the shell failed");
            execution.terminated = true;
            return execution;
        }
        boolean begun = false;
        for (String line = nextLine(); line != null; line = nextLine()) {
            int at = line.indexOf(token);
            if (at < 0) {
                if (begun) {
                    execution.text.append(line).append('\n');
                }
                continue;
            }
            if (begun && at > 0) {
                execution.text.append(line, 0, at).append('\n');
            }
            String marker = line.substring(at + token.length());
            String payload = marker.length() > 2 ? marker.substring(2) : "";
            if (marker.startsWith("B")) {
                begun = true;
            } else if (!begun) {
                continue;
            } else if (marker.startsWith("R ")) {
                execution.results.add(payload);
            } else if (marker.startsWith("X ")) {
                execution.error = parseString(payload);
                execution.failed = true;
            } else if (marker.startsWith("E ")) {
                DBObject status = parseObject(payload);
                execution.status = toStatus(status);
                execution.failed |= Boolean.TRUE.equals(status.get("failed"));
                execution.duration = Duration.ofNanos(System.nanoTime() - start);
                if (raw) {
                    String text = trimBlankLines(execution.text.toString());
                    execution.text.setLength(0);
                    execution.text.append(text);
                }
                return execution;
            }
        }
        execution.terminated = true;
        execution.duration = Duration.ofNanos(System.nanoTime() - start);
        return execution;
    }

    /** The status line's object; an empty one (status not OK) if it cannot be read. */
    private DBObject parseObject(String json) {
        try {
            return parser.parse(json);
        } catch (JsonParseException | RuntimeException e) {
            Logger.debug(e, "Unreadable shell status {}", json);
            return new BasicDBObject();
        }
    }

    private static ShellStatus toStatus(DBObject status) {
        return new ShellStatus(Boolean.TRUE.equals(status.get("ok")), (String) status.get("host"),
                (String) status.get("process"), (String) status.get("version"), (String) status.get("db"),
                (String) status.get("user"));
    }

    /** The text of a JSON string literal. */
    private String parseString(String json) {
        try {
            return String.valueOf(parser.parse("{\"s\": " + json + "}").get("s"));
        } catch (JsonParseException | RuntimeException e) {
            return json;
        }
    }

    private static String trimBlankLines(String text) {
        String result = text;
        while (result.startsWith("\n")) {
            result = result.substring(1);
        }
        while (result.endsWith("\n")) {
            result = result.substring(0, result.length() - 1);
        }
        return result.trim().isEmpty() ? "" : result;
    }

    /** The database the shell uses, as last reported. */
    public void setCurrentDb(String currentDb) {
        this.currentDb = currentDb;
    }

    @Override
    public List<String> getCollectionNames() {
        String db = currentDb;
        if (Strings.isNullOrEmpty(db)) {
            return new ArrayList<>();
        }
        // The names as last read; they are read again in the background for the next time.
        return connection.getCollectionNames(db, false, null);
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            Files.deleteIfExists(scriptFile);
            Files.deleteIfExists(workDir.resolve("helper.js"));
            Files.deleteIfExists(workDir);
        } catch (IOException e) {
            Logger.debug(e, "Removing {} failed", workDir);
        }
    }
}
