package t3.utils.validation;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits be typed or pasted into a text field.
 */
public class NumberVerifier implements VerifyListener {

    @Override
    public void verifyText(VerifyEvent e) {
        e.doit = e.text.chars().allMatch(c -> c >= '0' && c <= '9');
    }
}
