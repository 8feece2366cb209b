package t3.utils.connman;

/**
 * Shows the progress of opening a connection.
 */
public interface IProgressTracker {

	/**
	 * Sets the title and the message shown while the work runs.
	 */
	void setMessage(String title, String message);
}
