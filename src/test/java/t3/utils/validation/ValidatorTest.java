/*
 * Tests the integer helpers of Validator on a real SWT Text widget in one shared Shell.
 * checkIntegerInput returns the parsed value and writes it back into the field, and NumberVerifier
 * filters what is inserted.
 */
package t3.utils.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.dataman.ProgramFixture;

/**
 * The skip and limit fields of the GridFS view: what they take and what they fall back to.
 */
class ValidatorTest {

    private static Shell shell;

    @BeforeAll
    static void open() {
        shell = new Shell(ProgramFixture.display());
    }

    @AfterAll
    static void close() {
        shell.dispose();
    }

    @Test
    void aWholeNumberIsKeptOtherTextFallsBackAndMaxCaps() {
        Text text = new Text(shell, SWT.BORDER);
        // Non-digits, empty text, a negative number and a value beyond int range each give the
        // default, and the field is rewritten to it.
        String[] refused = { "4x", "", "-3", "99999999999" };
        for (String input : refused) {
            text.setText(input);
            assertEquals(7, Validator.checkIntegerInput(text, 7), input);
            assertEquals("7", text.getText(), input);
        }
        // Surrounding spaces are trimmed, and the field is rewritten without them.
        text.setText(" 42 ");
        assertEquals(42, Validator.checkIntegerInput(text, 7));
        assertEquals("42", text.getText());
        text.setText("5000");
        // With a maximum given, 5000 is capped to 1000.
        assertEquals(1000, Validator.checkIntegerInput(text, 100, 1000));
        assertEquals("1000", text.getText());
    }

    @Test
    void onlyDigitsCanBeTypedOrPasted() {
        Text text = new Text(shell, SWT.BORDER);
        text.addVerifyListener(new NumberVerifier());
        // "a3" and "-" are rejected whole, not digit by digit, so only "12" and "4" get in.
        for (String input : new String[] { "12", "a3", "-", "4" }) {
            text.insert(input);
        }
        assertEquals("124", text.getText());
    }
}
