package t3.utils.swt;

import org.eclipse.swt.graphics.Color;

/**
 * Something that has a colour of its own (a tab's connection colour, for example); null for none.
 */
public interface Colored {

    Color getColor();
}
