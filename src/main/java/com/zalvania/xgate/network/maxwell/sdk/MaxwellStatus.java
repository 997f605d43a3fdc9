package com.zalvania.xgate.network.maxwell.sdk;

/**
 * The router's state as the status bar shows it; a fresh one means no Wi-Fi and no values.
 */
public class MaxwellStatus {
	int signalStrength = 0;
	String registration = "";
	boolean wifiStatus = false;
	String callStatus = "";
	String callType = "";
	int internetConnectionStatus = 0;

	public int getSignalStrength() {
		return signalStrength;
	}

	public String getRegistration() {
		return registration;
	}

	public boolean isWifiStatus() {
		return wifiStatus;
	}

	public void setWifiStatus(boolean wifiStatus) {
		this.wifiStatus = wifiStatus;
	}

	public String getCallStatus() {
		return callStatus;
	}

	public String getCallType() {
		return callType;
	}

	public int getInternetConnectionStatus() {
		return internetConnectionStatus;
	}
}
