package com.zalvania.xgate.event;

/**
 * Posted on the EventBus when the router reports its signal strength and call state.
 */
public class SignalStatusEvent {
	public final int signal;
	public final String status;

	public SignalStatusEvent(int signal, String status) {
		this.signal = signal;
		this.status = status;
	}
}
