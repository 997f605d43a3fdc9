/*
 * Serializable bean for one remote mail account's login and connection fields, whose identity is a
 * generated id rather than any of its visible values.
 */
package com.zalvania.xgate.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * A remote mail account the XGate server polls for the user. Equal by id, so an edited copy
 * replaces the stored entry.
 */
public class RemoteServer implements Serializable {
	private String id;
	private String username;
	private String password;
	private String host;
	/**
	 * Defaults to 110, the well-known POP3 port, until setPort changes it.
	 */
	private int port = 110;
	private boolean ssl;
	private boolean enabled = true;
	private int account_type;

	/**
	 * Only isNew draws a random UUID. An instance made with false keeps a null id until
	 * deserialization fills the field, and until then it equals nothing, not even itself.
	 */
	public RemoteServer(boolean isNew) {
		if (isNew) {
			id = UUID.randomUUID().toString();
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getAccount_type() {
		return account_type;
	}

	public void setAccount_type(int account_type) {
		this.account_type = account_type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RemoteServer && id != null && id.equals(((RemoteServer) o).id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0. This stays consistent with equals, since null-id instances match
		// nothing.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return username + "@" + host + ":" + port;
	}
}
