package com.zalvania.xgate.network;

/**
 * What NetworkManager reports back to the task that runs it.
 */
public interface NetworkManagerCallbacks {
	void setLogin(boolean login);

	void appendLog(String log);

	void setMailProgress(float value);

	void didConnectToNetwork();

	void didFinishSendReceiveMail();

	void didFinishSendReceiveWeather();

	void errorConnectToNetwork(String error);

	void didDisconnectFromNetwork();

	void didGetStatusFromNetwork(int status);
}
