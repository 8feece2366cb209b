package t3.dataman;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.dataman.gui.AppWindow;
import t3.schemaexplorer.gui.AnalysisController;

/**
 * Starts the program: creates the main window and its controllers, joins them, opens the window and runs
 * the SWT event loop until the window closes.
 */
public class Main {

    public static void main(String[] args) {
        Display.setAppName("Data Manager");
        Display display = new Display();
        AppWindow window = createWindow(display);
        window.open();
        Shell shell = window.getShell();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    /**
     * Creates the main window with the program's controllers joined to it.
     */
    public static AppWindow createWindow(Display display) {
        AppWindow window = new AppWindow(display);
        window.setController(new MongoDatabaseController(window));
        window.setAnalysisController(new AnalysisController());
        return window;
    }
}
