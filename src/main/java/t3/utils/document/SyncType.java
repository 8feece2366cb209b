package t3.utils.document;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * How a field compares between two synchronised documents.
 */
public enum SyncType {
	SOURCE_ONLY(new RGB(214, 234, 248)),
	TARGET_ONLY(new RGB(252, 228, 214)),
	DIFFERENT(new RGB(255, 242, 204)),
	EQUAL(new RGB(226, 239, 218));

	private final RGB rgb;
	private Color colour;

	SyncType(RGB rgb) {
		this.rgb = rgb;
	}

	/**
	 * Creates the colours each sync type is shown in. Called once at start-up, on the UI thread.
	 */
	public static void initColours(Display display) {
		for (SyncType type : values()) {
			type.colour = new Color(display, type.rgb);
		}
	}

	/**
	 * The colour this sync type is shown in; initColours must have run.
	 */
	public Color getColour() {
		return colour;
	}
}
