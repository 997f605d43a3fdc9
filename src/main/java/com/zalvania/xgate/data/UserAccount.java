/*
 * Mirrors the saved account in flat fields, each stored under an "account_" key in the default
 * shared preferences. The constructor supplies a default for every key that was never saved. The
 * server address and port defaults come from Config's parsed HOSTS and port lists, falling back to
 * Config's single server values when those lists are empty. Each instance is an independent
 * snapshot, so edits made on one are not seen by another until save() runs and a new instance is
 * constructed.
 */
package com.zalvania.xgate.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.util.Config;

/**
 * The user's XGate account. A new instance reads the saved account from the default shared
 * preferences; save() writes it back.
 */
public class UserAccount {
	private String name;
	private String username;
	private String password;
	private String domain;
	private String replyTo;
	private String serverIp;
	private String serverName;
	private int serverIndex;
	private int port;
	private String webProxyServer;
	private int webProxyIndex;
	private String webProxyPort;
	private int webPortIndex;
	private boolean showDiagnosticMessages;
	private String md5checksum;
	private int limitInbound;
	private int limitOutbound;
	private boolean remoteFetchEnabled;
	private int remoteFetchNum;
	private boolean remoteFetchAsync;
	private boolean remoteFetchDebug;

	public UserAccount() {
		// CONTEXT is the application stored by XGateApplication.onCreate. Before that it is null,
		// so an account constructed earlier fails on this line.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		name = p.getString("account_name", null);
		username = p.getString("account_username", null);
		password = p.getString("account_password", null);
		// Read at construction time, so a later change to APP_DOMAIN affects only accounts with no
		// saved domain.
		domain = p.getString("account_domain", XGateApplication.APP_DOMAIN);
		replyTo = p.getString("account_reply_to", null);
		String defaultIp = Config.CONFIG_HOSTS.isEmpty() ? Config.getServerIp() : Config.CONFIG_HOSTS.get(0).getServer_ip();
		serverIp = p.getString("account_server_ip", defaultIp);
		// Defaults to the same address as serverIp, not the host's server_name, so an unsaved
		// account shows the bare address as its name.
		serverName = p.getString("account_server_name", defaultIp);
		serverIndex = p.getInt("account_server_index", 0);
		// The first configured port string goes through Integer.parseInt. For example, ["50001",
		// ...] gives 50001, while a non-numeric first entry throws NumberFormatException from the
		// constructor. An empty list falls back to Config.getServerPort().
		port = p.getInt("account_port", Config.CONFIG_PORTS.isEmpty() ? Config.getServerPort() : Integer.parseInt(Config.CONFIG_PORTS.get(0)));
		webProxyServer = p.getString("account_web_proxy_server", null);
		webProxyIndex = p.getInt("account_web_proxy_index", 0);
		webProxyPort = p.getString("account_web_proxy_port", null);
		webPortIndex = p.getInt("account_web_port_index", 0);
		showDiagnosticMessages = p.getBoolean("account_show_diagnostic_messages", false);
		md5checksum = p.getString("account_md5checksum", null);
		limitInbound = p.getInt("account_limit_inbound", 5);
		limitOutbound = p.getInt("account_limit_outbound", 5);
		remoteFetchEnabled = p.getBoolean("account_remote_fetch_enabled", false);
		remoteFetchNum = p.getInt("account_remote_fetch_num", 10);
		remoteFetchAsync = p.getBoolean("account_remote_fetch_async", false);
		remoteFetchDebug = p.getBoolean("account_remote_fetch_debug", false);
	}

	/**
	 * Writes every field, nulls included. Android's editor treats putString with null as removing
	 * the key, so the next constructor sees that field's default again. commit() writes
	 * synchronously before returning, and its success flag is not checked here.
	 */
	public void save() {
		PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit()
				.putString("account_name", name)
				.putString("account_username", username)
				.putString("account_password", password)
				.putString("account_domain", domain)
				.putString("account_reply_to", replyTo)
				.putString("account_server_ip", serverIp)
				.putString("account_server_name", serverName)
				.putInt("account_server_index", serverIndex)
				.putInt("account_port", port)
				.putString("account_web_proxy_server", webProxyServer)
				.putInt("account_web_proxy_index", webProxyIndex)
				.putString("account_web_proxy_port", webProxyPort)
				.putInt("account_web_port_index", webPortIndex)
				.putBoolean("account_show_diagnostic_messages", showDiagnosticMessages)
				.putString("account_md5checksum", md5checksum)
				.putInt("account_limit_inbound", limitInbound)
				.putInt("account_limit_outbound", limitOutbound)
				.putBoolean("account_remote_fetch_enabled", remoteFetchEnabled)
				.putInt("account_remote_fetch_num", remoteFetchNum)
				.putBoolean("account_remote_fetch_async", remoteFetchAsync)
				.putBoolean("account_remote_fetch_debug", remoteFetchDebug)
				.commit();
	}

	/**
	 * True once the user name and the password are set.
	 */
	public boolean isConfigured() {
		// Empty strings count as unset, just like the nulls read from preferences that were never
		// saved.
		return username != null && username.length() > 0 && password != null && password.length() > 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerIndex() {
		return serverIndex;
	}

	public void setServerIndex(int serverIndex) {
		this.serverIndex = serverIndex;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getWebProxyServer() {
		return webProxyServer;
	}

	public void setWebProxyServer(String webProxyServer) {
		this.webProxyServer = webProxyServer;
	}

	public int getWebProxyIndex() {
		return webProxyIndex;
	}

	public void setWebProxyIndex(int webProxyIndex) {
		this.webProxyIndex = webProxyIndex;
	}

	public String getWebProxyPort() {
		return webProxyPort;
	}

	public void setWebProxyPort(String webProxyPort) {
		this.webProxyPort = webProxyPort;
	}

	public int getWebPortIndex() {
		return webPortIndex;
	}

	public void setWebPortIndex(int webPortIndex) {
		this.webPortIndex = webPortIndex;
	}

	public boolean isShowDiagnosticMessages() {
		return showDiagnosticMessages;
	}

	public void setShowDiagnosticMessages(boolean showDiagnosticMessages) {
		this.showDiagnosticMessages = showDiagnosticMessages;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public int getLimitInbound() {
		return limitInbound;
	}

	public void setLimitInbound(int limitInbound) {
		this.limitInbound = limitInbound;
	}

	public int getLimitOutbound() {
		return limitOutbound;
	}

	public void setLimitOutbound(int limitOutbound) {
		this.limitOutbound = limitOutbound;
	}

	public boolean isRemoteFetchEnabled() {
		return remoteFetchEnabled;
	}

	public void setRemoteFetchEnabled(boolean remoteFetchEnabled) {
		this.remoteFetchEnabled = remoteFetchEnabled;
	}

	public int getRemoteFetchNum() {
		return remoteFetchNum;
	}

	public void setRemoteFetchNum(int remoteFetchNum) {
		this.remoteFetchNum = remoteFetchNum;
	}

	public boolean isRemoteFetchAsync() {
		return remoteFetchAsync;
	}

	public void setRemoteFetchAsync(boolean remoteFetchAsync) {
		this.remoteFetchAsync = remoteFetchAsync;
	}

	public boolean isRemoteFetchDebug() {
		return remoteFetchDebug;
	}

	public void setRemoteFetchDebug(boolean remoteFetchDebug) {
		this.remoteFetchDebug = remoteFetchDebug;
	}
}
