package com.zalvania.xgate.network;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Base of the router dialers: holds the router's settings and the socket to the device, and hands
 * over to the commander once the link is up.
 */
public abstract class IpDialBase {

	public enum DialChatDirection {IPDIAL_DIAL, IPDIAL_HANGUP}

	NetworkManager commander;
	XGateRouter router;
	SocketChannel socketChannel = null;
	Selector selector = null;
	CharsetEncoder enc = Charset.forName("ISO-8859-1").newEncoder();

	boolean showDiagnostics;
	boolean isDisconnecting;
	boolean getConnectionStatus;
	boolean shutdownConnection;
	int deviceState;
	int connect_timeout;
	int logon_timeout;
	String ipdialno;
	String dialno;
	boolean dialNumberOverridden;
	String ipdialchat;

	public IpDialBase(NetworkManager inCommander, XGateRouter inRouter) {
		commander = inCommander;
		router = inRouter;
		init();
	}

	/**
	 * Reads the router and account settings again and resets the per-connection state.
	 */
	public void init() {
		showDiagnostics = new UserAccount().isShowDiagnosticMessages();
		connect_timeout = router.getIpconto();
		logon_timeout = router.getIpxferto();
		ipdialno = router.getIpdialno();
		dialno = router.getDialno();
		dialNumberOverridden = router.isDialNumberOverride();
		ipdialchat = router.getIpdialchat();
		isDisconnecting = false;
		getConnectionStatus = false;
		shutdownConnection = false;
		deviceState = 0;
	}

	public abstract void logon() throws IOException, SAXException, ParserConfigurationException;

	public abstract void getStatus() throws IOException, SAXException, ParserConfigurationException;

	public abstract boolean isConnected();

	public abstract void HangUp() throws IOException;

	public abstract void doDisconnect();

	/**
	 * The link is up: the commander takes over.
	 */
	protected void spawnProcess() {
		commander.didConnect();
	}

	/**
	 * Wakes a selector that is waiting, so a cancel is noticed at once.
	 */
	public void cancel() {
		Selector s = selector;
		if (s != null) {
			s.wakeup();
		}
	}

	/**
	 * The phone's Wi-Fi IPv4 address, e.g. 192.168.0.5.
	 */
	public String getIPAddress() {
		WifiManager wm = (WifiManager) XGateApplication.CONTEXT.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}
}
