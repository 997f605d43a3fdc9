// Plain stand-in for jtwitter's OAuthSignpostClient (Twitter's OAuth sign-in service, not served):
// it contacts nobody; it builds a loopback authorize URL from the consumer key and hands back a
// token and secret made from the consumer key, the secret and the PIN given, so the PIN flow runs.
package winterwell.jtwitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class OAuthSignpostClient {
	private final String consumerKey;
	private final String consumerSecret;
	private final String callbackUrl;
	private String pin;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;
	}

	public URI authorizeUrl() {
		try {
			return new URI("http", "127.0.0.1", "/oauth/authorize", "oauth_consumer_key=" + consumerKey + "&oauth_callback=" + callbackUrl, null);
		} catch (URISyntaxException e) {
			throw new TwitterException(e.getMessage());
		}
	}

	public void setAuthorizationCode(String pin) {
		this.pin = pin;
	}

	/** {token, secret} for the PIN given. */
	public String[] getAccessToken() {
		if (pin == null) {
			throw new TwitterException("no authorization code");
		}
		return new String[] { UUID.nameUUIDFromBytes((consumerKey + pin).getBytes()).toString(),
				UUID.nameUUIDFromBytes((consumerSecret + pin).getBytes()).toString() };
	}
}
