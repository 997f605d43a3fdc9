package com.zalvania.xgate.util;

/**
 * Told by TwitterHelper when the sign-in ends.
 */
public interface SocialMediaCallback {
	void twitterSuccess();

	void twitterFailed();
}
