package t3.utils.gui.javafx.javafx.jdk.sources;

import javafx.scene.Scene;

import org.eclipse.swt.widgets.Composite;

/**
 * An SWT control showing a JavaFX scene.
 */
public class JavaFxCanvas extends Composite {

    public JavaFxCanvas(Composite parent, int style) {
        super(parent, style);
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Shows the scene in the control, replacing the one shown before.
     */
    public void setScene(Scene scene) {
        throw new UnsupportedOperationException("gap");
    }
}
