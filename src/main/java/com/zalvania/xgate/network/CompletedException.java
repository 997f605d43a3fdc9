package com.zalvania.xgate.network;

/**
 * Ends a server session once its last reply is handled.
 */
public class CompletedException extends Exception {
	public CompletedException(String message) {
		super(message);
	}
}
