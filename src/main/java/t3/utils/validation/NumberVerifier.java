package t3.utils.validation;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits be typed or pasted into a text field.
 */
public class NumberVerifier implements VerifyListener {

    public NumberVerifier() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void verifyText(VerifyEvent e) {
        throw new UnsupportedOperationException("gap");
    }
}
