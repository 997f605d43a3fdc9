// Stands in for jtwitter's TwitterException (not served): a failed step of the Twitter sign-in.
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {
	public TwitterException(String message) {
		super(message);
	}
}
