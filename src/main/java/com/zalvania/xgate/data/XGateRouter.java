/*
 * Bean for one router definition with its dial, chat and timeout values. A nested modifiedSettings
 * copy lets the user's changes sit beside the loaded values without overwriting them. clone()
 * produces that copy: it is shallow and strips modifiedSettings, so the stored copy has no nested
 * copy of its own. Equality and hashing look only at the name, so collections treat two routers
 * with the same name as one entry.
 */
package com.zalvania.xgate.data;

/**
 * A satellite router or modem from the ISPS section of the ini file, with how to reach and dial
 * it. The user's edits are kept apart as a clone in modifiedSettings. Equal by name.
 */
public class XGateRouter implements Cloneable {
	private int index;
	private String name;
	private int routerType;
	private String ipproto;
	private String dialno;
	private String ipdialchat;
	private String ipdischat;
	private String ipdialno;
	private int ipdialport;
	/**
	 * Read by IpDialBase.init as its connect_timeout.
	 */
	private int ipconto;
	/**
	 * Read by IpDialBase.init as its logon_timeout.
	 */
	private int ipxferto;
	private int ipbufsz;
	private boolean override;
	private boolean network;
	private String username;
	private String password;
	private String devicePassword;
	private int firewallSetting;
	private boolean dialNumberOverride;
	private boolean editable;
	/**
	 * When filled from clone(), the stored copy's own modifiedSettings is null, which keeps the
	 * nesting one level deep.
	 */
	private XGateRouter modifiedSettings;

	@Override
	public XGateRouter clone() {
		try {
			// Object.clone copies each field shallowly. The Strings are immutable and the rest are
			// primitives, so the only shared reference is modifiedSettings, which is cleared next.
			XGateRouter copy = (XGateRouter) super.clone();
			copy.modifiedSettings = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable. Wrapping it spares callers a
			// checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		// A null name makes the router unequal to everything, itself included, while hashCode
		// gives it 0.
		return o instanceof XGateRouter && name != null && name.equals(((XGateRouter) o).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + ipproto + " " + ipdialno + ":" + ipdialport + ")";
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRouterType() {
		return routerType;
	}

	public void setRouterType(int routerType) {
		this.routerType = routerType;
	}

	public String getIpproto() {
		return ipproto;
	}

	public void setIpproto(String ipproto) {
		this.ipproto = ipproto;
	}

	public String getDialno() {
		return dialno;
	}

	public void setDialno(String dialno) {
		this.dialno = dialno;
	}

	public String getIpdialchat() {
		return ipdialchat;
	}

	public void setIpdialchat(String ipdialchat) {
		this.ipdialchat = ipdialchat;
	}

	public String getIpdischat() {
		return ipdischat;
	}

	public void setIpdischat(String ipdischat) {
		this.ipdischat = ipdischat;
	}

	public String getIpdialno() {
		return ipdialno;
	}

	public void setIpdialno(String ipdialno) {
		this.ipdialno = ipdialno;
	}

	public int getIpdialport() {
		return ipdialport;
	}

	public void setIpdialport(int ipdialport) {
		this.ipdialport = ipdialport;
	}

	public int getIpconto() {
		return ipconto;
	}

	public void setIpconto(int ipconto) {
		this.ipconto = ipconto;
	}

	public int getIpxferto() {
		return ipxferto;
	}

	public void setIpxferto(int ipxferto) {
		this.ipxferto = ipxferto;
	}

	public int getIpbufsz() {
		return ipbufsz;
	}

	public void setIpbufsz(int ipbufsz) {
		this.ipbufsz = ipbufsz;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public void setNetwork(boolean network) {
		this.network = network;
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

	public String getDevicePassword() {
		return devicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	public int getFirewallSetting() {
		return firewallSetting;
	}

	public void setFirewallSetting(int firewallSetting) {
		this.firewallSetting = firewallSetting;
	}

	public boolean isDialNumberOverride() {
		return dialNumberOverride;
	}

	public void setDialNumberOverride(boolean dialNumberOverride) {
		this.dialNumberOverride = dialNumberOverride;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public XGateRouter getModifiedSettings() {
		return modifiedSettings;
	}

	public void setModifiedSettings(XGateRouter modifiedSettings) {
		this.modifiedSettings = modifiedSettings;
	}
}
