package t3.dataman.gui.megashell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;

/**
 * A shell process that runs commands for the user; IntelliShell and content assist work through it.
 * The process is fed line by line through its standard input; the lines it prints (standard
 * output and error together) are queued for the reader. When the process ends, however it ends,
 * the termination callback runs once.
 */
public abstract class MegaShell {

    /** Queued after the last line, when the process has closed its output. */
    private static final String END_OF_OUTPUT = new String("<end of output>");

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final AtomicBoolean terminationReported = new AtomicBoolean();
    private Process process;
    private Writer input;

    /**
     * Starts the process.
     *
     * @param command the executable and its arguments
     * @param environment variables set for the process on top of the program's own
     * @param onProcessTerminated run once when the process ends
     * @throws IOException if the process cannot be started
     */
    protected void start(List<String> command, Map<String, String> environment, Runnable onProcessTerminated)
            throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Process started = process;
        new Daemon3TThread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                Logger.debug(e, "Reading the shell's output failed");
            }
            lines.add(END_OF_OUTPUT);
            try {
                started.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (terminationReported.compareAndSet(false, true)) {
                onProcessTerminated.run();
            }
        }, "MegaShell::output").start();
    }

    /**
     * Sends one line to the process.
     *
     * @throws IOException if the process no longer reads its input
     */
    protected synchronized void send(String line) throws IOException {
        input.write(line);
        input.write('\n');
        input.flush();
    }

    /**
     * The next line the process printed, waiting for it; null once the process has closed its
     * output and every line has been read.
     */
    protected String nextLine() throws InterruptedException {
        String line = lines.take();
        if (line == END_OF_OUTPUT) {
            lines.add(END_OF_OUTPUT);
            return null;
        }
        return line;
    }

    public boolean isAlive() {
        return process != null && process.isAlive();
    }

    /**
     * Ends the process; the termination callback follows from the output thread.
     */
    public void destroy() {
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The collection names of the database the shell uses now, for content assist.
     */
    public abstract List<String> getCollectionNames();
}
