package com.zalvania.xgate.data;

/**
 * An XWeb proxy port with the compression it offers.
 */
public class WebPort {
	private String port;
	private String description;

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
