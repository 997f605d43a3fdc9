package com.zalvania.xgate.network.maxwell.sdk;

/**
 * The SDK address Sdk_PortType talks to, e.g. http://192.168.1.1/sdk/sdk.php.
 */
public class Configuration {
	private static String wsUrl;

	public static void setConfiguration(String url) {
		wsUrl = url;
	}

	public static String getWsUrl() {
		return wsUrl;
	}
}
