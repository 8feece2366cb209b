package t3.dataman.gui.megashell;

/**
 * Where the shell stands after a command: its server, database and user.
 */
public class ShellStatus {

    private final boolean statusOk;
    private final String host;
    private final String process;
    private final String version;
    private final String db;
    private final String user;

    public ShellStatus(boolean statusOk, String host, String process, String version, String db, String user) {
        this.statusOk = statusOk;
        this.host = host;
        this.process = process;
        this.version = version;
        this.db = db;
        this.user = user;
    }

    /**
     * False when the status could not be read, e.g. the connection is gone.
     */
    public boolean isStatusOk() {
        return statusOk;
    }

    public String getHost() {
        return host;
    }

    /**
     * The server process name, e.g. "mongod" or "mongos".
     */
    public String getProcess() {
        return process;
    }

    public String getVersion() {
        return version;
    }

    public String getDb() {
        return db;
    }

    public String getUser() {
        return user;
    }
}
