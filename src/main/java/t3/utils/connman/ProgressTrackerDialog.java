package t3.utils.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog showing the progress of opening a connection: a message, a moving bar and a Cancel
 * button. It opens without blocking; the work runs elsewhere and closes it when done.
 */
public class ProgressTrackerDialog implements IProgressTracker {

	protected final Shell parentShell;

	private String title = "Connecting";
	private String message = "";
	private Shell shell;
	private Label messageLabel;

	public ProgressTrackerDialog(Shell parentShell) {
		this.parentShell = parentShell;
	}

	@Override
	public void setMessage(String title, String message) {
		this.title = title == null ? "" : title;
		this.message = message == null ? "" : message;
		if (shell != null && !shell.isDisposed()) {
			shell.setText(this.title);
			messageLabel.setText(this.message);
			shell.layout(true, true);
		}
	}

	/**
	 * Whether a message was set, e.g. by the caller before the work started.
	 */
	public boolean hasMessage() {
		return !message.isEmpty();
	}

	/**
	 * Shows the dialog; onCancel runs on the UI thread if the user cancels or closes it.
	 */
	public void open(Runnable onCancel) {
		shell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));

		messageLabel = new Label(shell, SWT.WRAP);
		messageLabel.setText(message);
		GridData messageData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		messageData.widthHint = 380;
		messageLabel.setLayoutData(messageData);

		ProgressBar bar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.addListener(SWT.Close, e -> onCancel.run());
		shell.setDefaultButton(cancel);

		shell.pack();
		Point size = shell.getSize();
		Rectangle parent = parentShell.getBounds();
		shell.setLocation(parent.x + (parent.width - size.x) / 2, parent.y + (parent.height - size.y) / 3);
		shell.open();
	}

	/**
	 * Closes the dialog, if it is open.
	 */
	public void close() {
		if (shell != null && !shell.isDisposed())
			shell.dispose();
	}
}
