package com.zalvania.xgate.network.maxwell.sdk;

/**
 * The Maxwell router could not be reached or refused a request.
 */
public class MaxwellException extends Exception {
	public MaxwellException(String message) {
		super(message);
	}

	public MaxwellException(Throwable cause) {
		super(cause);
	}
}
