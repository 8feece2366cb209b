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
        return checkIntegerInput(text, fallback, Integer.MAX_VALUE);
    }

    /**
     * As {@link #checkIntegerInput(Text, int)}, and a number above max is replaced by max.
     */
    public static int checkIntegerInput(Text text, int fallback, int max) {
        int value;
        try {
            value = Math.min(Integer.parseInt(text.getText().trim()), max);
        } catch (NumberFormatException e) {
            value = fallback;
        }
        if (value < 0) {
            value = fallback;
        }
        String shown = String.valueOf(value);
        if (!shown.equals(text.getText())) {
            text.setText(shown);
        }
        return value;
    }
}
