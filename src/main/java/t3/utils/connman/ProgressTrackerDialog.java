package t3.utils.connman;

import org.eclipse.swt.widgets.Shell;

/**
 * A dialog showing the progress of opening a connection.
 */
public class ProgressTrackerDialog implements IProgressTracker {

	protected final Shell parentShell;

	public ProgressTrackerDialog(Shell parentShell) {
		this.parentShell = parentShell;
	}

	@Override
	public void setMessage(String title, String message) {
		throw new UnsupportedOperationException("gap");
	}
}
