package com.zalvania.xgate.data;

/**
 * A named server address from a section of the ini file (HOSTS or XWEB).
 */
public class ConfigServer {
	private String server_name;
	private String server_ip;

	public String getServer_name() {
		return server_name;
	}

	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}

	public String getServer_ip() {
		return server_ip;
	}

	public void setServer_ip(String server_ip) {
		this.server_ip = server_ip;
	}
}
