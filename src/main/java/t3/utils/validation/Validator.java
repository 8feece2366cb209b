package t3.utils.validation;

import org.eclipse.swt.widgets.Text;

/**
 * Checks the input of text fields.
 */
public class Validator {

    /**
     * The whole number in the field; if there is none, the field is reset to the fallback, which
     * is returned.
     */
    public static int checkIntegerInput(Text text, int fallback) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * As {@link #checkIntegerInput(Text, int)}, and a number above max is replaced by max.
     */
    public static int checkIntegerInput(Text text, int fallback, int max) {
        throw new UnsupportedOperationException("gap");
    }
}
