/*
 * Controls a router through SOAP calls to its built-in web service at the ipdial host, instead of
 * a socket chat. logon asks the router to bring its internet link up, first setting the dial
 * number when an override is configured. It then polls the status until the link stops connecting,
 * and either spawns the session after a second or reports state 0. getStatus makes a single status
 * query, and HangUp asks the router to take the link down and reports state 0. Every call
 * authenticates with the router username and the device password, or the account password when the
 * device password is null.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.network.maxwell.sdk.Configuration;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellException;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_PortType;
import com.zalvania.xgate.util.Config;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class IpDialMaxwell extends IpDialBase {
	public static final String SOAP_URL="/sdk/sdk.php";

	public IpDialMaxwell(NetworkManager inCommander, XGateRouter inRouter) {
        super(inCommander, inRouter);
	}

    /**
     * Set only by a successful logon and cleared by logon and getStatus; HangUp reads it to choose
     * between closing and notifying.
     */
    boolean isConnected=false;
    int connectionState;

	@Override
	public void logon() throws IOException, SAXException, ParserConfigurationException{		
		Thread.dumpStack();
        isConnected=false;
        getConnectionStatus=false;
        isDisconnecting=false;
		try{
			String hostname = router.getIpdialno();
			// The code returned by toggleInternetConnection is only logged; success is judged by
			// polling the status.
			int response = bringUpDownConnection(true);

			if(showDiagnostics)
				commander.appendLog(String.format("response code: %d", response));

			MaxwellStatus status, prevstat=null;

			// Polls with no delay until the status is anything but connecting; a cancel inside
			// routerStatus hangs up and returns disconnected, which ends the loop.
			do{			
				status = routerStatus();

				// Logs every poll when diagnostics are on, and otherwise only when the status
				// changes.
				if(showDiagnostics || prevstat!=status){
					commander.appendLog(String.format("status: %s", status));
					prevstat=status;
				}
			}while(status == MaxwellStatus.connecting);

			if(status!=MaxwellStatus.connected){
				commander.appendLog("Failed to connect to network");				
				commander.appendLog("Done");
				connectionState = 0;

			}else{
				commander.appendLog(String.format("connected to %s", hostname));
				connectionState = 2;
				isConnected=true;
			}
		}catch(Exception e){
			e.printStackTrace();
			commander.errorConnect();
			return;
			
		}
		if(connectionState == 2){
			try {
				// Pauses one second after the link is up before spawning the session.
				Thread.sleep(1000);
				spawnProcess();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			commander.setStatus(connectionState, deviceState);
		}
		
	}
	
	private void setFirewall() throws IOException, MaxwellException {
		if(commander.isCancelled()){
			Log.d("@@@", "canceling in setFilters");
			commander.notificationOfHangUp();
			return;
		}

		int firewallSetting = router.getFirewallSetting();
		Log.d("@@@@@@", "firewallSetting=" + firewallSetting);

		boolean firewallOn=false;
		boolean dnsOn=true;
		String exceptionString = null;
		String defaultexceptions = "all-20-all;all-21-all;all-25-all;all-53-all;all-80-all;all-110-all;all-143-all;all-443-all;all-465-all;all-993-all;all-995-all;all-3000-all;all-7000-all";
		switch (firewallSetting) {
		case 1:
			firewallOn = true;
			dnsOn = true;
			exceptionString = defaultexceptions;
			break;
		case 2:
			firewallOn = true;
			dnsOn = false;
			UserAccount userAccount = new UserAccount();
			String hostname = Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip();
			Log.d("@@@@@@", "userAccount=" + userAccount);
			exceptionString = hostname + "-" + userAccount.getPort() + "-all" + ";" + "all-3119-all" + ";" + "all-3120-all" + ";" + "all-3121-all";
			Log.d("@@@@@@", "firewallException->" + exceptionString);
			break;
		case 3:
			firewallOn = false;
			dnsOn = true;
			exceptionString = null;
			break;
		default:
			break;
		}
		
		// Only 0 skips the call; any other value outside 1 to 3 sends the defaults (firewall off,
		// DNS on, no exceptions), the same as setting 3.
		if(firewallSetting != 0){
			String hostname = router.getIpdialno();
			int[] error;
			MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient("http://" + hostname + SOAP_URL);
			error = maxwellSoapClient.setFirewall(router.getUsername(), router.getDevicePassword()==null?router.getPassword():router.getDevicePassword(), dnsOn, firewallOn, exceptionString);
			Log.d("@@@@@@", "setting error=" + error[0]);
			Log.d("@@@@@@", "firewall setting error=" + error[1]);
			Log.d("@@@@@@", "firewall exceptions error=" + error[2]);
		}else{
			Log.d("@@@@@@", "skipping firewall");
		}
	}

	@Override
	protected void spawnProcess() {
        super.spawnProcess();
	}

	@Override
	public void getStatus() throws IOException, SAXException, ParserConfigurationException{
		Log.d("@@@@@@@@@@@@", "@@@@@@@@@@@ IN getStatus");
        isConnected=false;
		String hostname = router.getIpdialno();

		if(showDiagnostics)
			commander.appendLog(String.format("getting status for Maxwell type device at %s", hostname));

		getConnectionStatus = true;
        isDisconnecting = false;
		try {
			// A single query with no polling: connected gives state 2, and every other status
			// gives 0.
			MaxwellStatus status = routerStatus();
			if(status == MaxwellStatus.connected){
				commander.appendLog(String.format("connected to %s", hostname));
				connectionState = 2;
			}else{
				connectionState = 0;
			}
		} catch (Exception e) {
			commander.errorConnect();
			return;
		}
		commander.setStatus(connectionState, deviceState);
		
		disconnect();
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}
	
	@Override
	public void HangUp() throws IOException {
		isDisconnecting = true;
		if(showDiagnostics)
			commander.appendLog(String.format("hanging up now"));
		
		try {
			// Failures here are only printed, so HangUp always goes on to report state 0.
			int response = bringUpDownConnection(false);
			if(showDiagnostics)
			commander.appendLog(String.format("response code: %d", response));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("@@@@", "isConnected -->" + isConnected + "<--");
		if(isConnected)
			disconnect();
		else
			commander.notificationOfHangUp();
		
		
		Log.d("@@@", "DONE HANGUP !!!");

		connectionState = 0;
		
		commander.setStatus(connectionState, deviceState);
	}
	
	@Override
	public void doDisconnect() {
		try {
			Log.d("@@@", "###### DO HANGUP MAXWELL");
			HangUp();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void disconnect() throws IOException{
		Thread.dumpStack();
		if(socketChannel != null)
			socketChannel.close();
		if(selector != null)
			selector.close();
		socketChannel = null;
		selector = null;
	}	

	private enum MaxwellStatus {unknown, connecting, disconnected, connected}; 
	
	/**
	 * Any non-null version string from the router counts as reachable; the SOAP URL is stored in
	 * the shared Configuration before the call.
	 */
	private MaxwellStatus routerAvailableStatus() throws IOException{
		try{
			String hostname = router.getIpdialno();
			
			Configuration.setConfiguration("http://" + hostname + SOAP_URL);
			Log.d("@@@", "SOAP URL-->" + Configuration.getWsUrl());
			Sdk_PortType portType = new Sdk_PortType();

			Log.d("@@@", "BEFORE SOAP");
			String response = portType.getVersion();

			Log.d("@@@", "SOAP RESPONSE STATUS-->" + response);

			if(response!=null){
				return MaxwellStatus.connected;
			}else{
				return MaxwellStatus.disconnected;
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new IOException(e);
		}			
	}
	
	/**
	 * Status code 4 maps to connected, codes 1, 2, 3 and 5 to connecting, and any other code to
	 * disconnected; every exception is rethrown wrapped in an IOException.
	 */
	private MaxwellStatus routerStatus() throws IOException{
		try{
			if(commander.isCancelled() &! isDisconnecting){
				HangUp();
				return MaxwellStatus.disconnected;
			}

			String hostname = router.getIpdialno();;
			MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient("http://" + hostname + SOAP_URL);
			int response = maxwellSoapClient.getStatus(router.getUsername(), router.getDevicePassword()==null?router.getPassword():router.getDevicePassword());

			Log.d("@@@", "SOAP RESPONSE STATUS-->" + response);

			if(response == 4){
				return MaxwellStatus.connected;
			}else if(response == 1){
				return MaxwellStatus.connecting;
			}else if(response == 2){
					return MaxwellStatus.connecting;
			}else if(response == 3){
				return MaxwellStatus.connecting;
			}else if(response == 5){
				return MaxwellStatus.connecting;
			}else{
				return MaxwellStatus.disconnected;
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new IOException(e);
		}			
	}
	
	private int bringUpDownConnection(boolean up) throws Exception {
		String hostname = router.getIpdialno();
		MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient("http://" + hostname + SOAP_URL);
		if(up){
			// The number override applies only when bringing the link up; a failed setPhone is
			// printed and the toggle still goes ahead.
			boolean override = router.isDialNumberOverride();
			if(override){
				Log.d("@@@@@@", "SHOULD OVERRIDE PHONE");
				try {
					maxwellSoapClient.setPhone(router.getUsername(), router.getDevicePassword()==null?router.getPassword():router.getDevicePassword(), router.getDialno());
				} catch (MaxwellException e) {
					e.printStackTrace();
				}
			}
		}
		return maxwellSoapClient.toggleInternetConnection(router.getUsername(), router.getDevicePassword()==null?router.getPassword():router.getDevicePassword(), up);
	}

}
