package com.fsck.k9.xgate;

/**
 * Stand-in for the K-9 mail client's XGate account hand-over: the account the app fills in before
 * opening the client, with only the members the app sets.
 */
public class UserAccount {
	public static UserAccount DEFAULT_USER_ACCOUNT;
	public static String APP_DOMAIN;

	public String domain;
	public String name;
	public String password;
	public String serverIp;
	public String serverName;
	public String username;
	public String replyTo;

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
}
