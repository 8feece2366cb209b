package t3.utils.ssh;

/**
 * An SSH tunnel or session could not be opened.
 */
public class SshException extends Exception {

	private static final long serialVersionUID = 1L;
}
