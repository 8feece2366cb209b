package t3.dataman.gui.megashell;

import java.util.function.Supplier;

/**
 * A mega shell running the mongo shell.
 */
public class MongoMegaShell extends MegaShell {

    /**
     * Gives the server the shell connects to directly, instead of the connection's primary server.
     * Callers supply a {@code ServerDescription.DBServerDescription}.
     */
    @FunctionalInterface
    public interface ServerSupplier extends Supplier<Object> {
    }
}
