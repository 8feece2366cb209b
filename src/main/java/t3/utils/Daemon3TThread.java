package t3.utils;

/**
 * A daemon thread: it never keeps the program alive once the main window has closed.
 */
public class Daemon3TThread extends Thread {

    public Daemon3TThread(Runnable target, String name) {
        super(target, name);
        setDaemon(true);
    }
}
