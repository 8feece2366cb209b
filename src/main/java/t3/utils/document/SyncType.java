package t3.utils.document;

import org.eclipse.swt.widgets.Display;

/**
 * How a field compares between two synchronised documents.
 */
public enum SyncType {
	;

	/**
	 * Creates the colours each sync type is shown in. Called once at start-up, on the UI thread.
	 */
	public static void initColours(Display display) {
		throw new UnsupportedOperationException("gap");
	}
}
