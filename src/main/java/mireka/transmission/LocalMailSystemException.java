/*
 * Checked exception for a failure of the local mail store, optionally carrying its cause.
 */
package mireka.transmission;

/**
 * The local mail store failed.
 */
public class LocalMailSystemException extends Exception {
	public LocalMailSystemException(String message) {
		super(message);
	}

	public LocalMailSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
