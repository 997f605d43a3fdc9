/*
 * Drives a Wxa device over the socket channel opened by the inherited logon, as a chain of AT
 * commands. Each step sets state_index, writes one command, registers for reads and calls
 * handleServerResponse; an "OK" reply dispatches on state_index to start the next step, so steps
 * nest on the call stack. After login the chain either hangs up, queries status, or fetches the
 * device checksum. A checksum that differs from the stored one leads to a firewall command and a
 * fresh checksum that is saved before dialing; a matching one goes to the optional dial-number
 * override and dialing.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;

public class IpDialWxa extends IpDialHayes {

	/**
	 * Step codes stored in the inherited state_index before each command, so handleServerResponse
	 * knows which step an "OK" reply completes.
	 */
	private static final int authenticated = 101;
	private static final int get_checksum = 102;
	private static final int save_checksum = 103;
	private static final int set_firewall = 104;
	private static final int check_dialnumber = 105;
	private static final int get_status = 106;
	private static final int is_connecting = 107;
	private static final int is_disconnecting = 108;

	/**
	 * Latest reply text, reset at the start of each response loop; on a checksum step it holds the
	 * checksum with the trailing "OK" removed, which verifyChecksum compares and saveChecksum
	 * stores.
	 */
	private String lastResponse = null;
	private String md5SumFromServer = null;

	public IpDialWxa(NetworkManager commander, XGateRouter router) {
		super(commander, router);
	}

	@Override
	protected void doAfterLogon() throws IOException {
		authenticateWithDevice();
	}

	/**
	 * Sends at+login with the router's device password, or a built-in default when the router has
	 * none, then waits for the reply. An "OK" in the authenticated state picks hangup, status
	 * query or checksum fetch from the shutdownConnection and getConnectionStatus flags.
	 */
	private void authenticateWithDevice() throws IOException {
		String password = "webxaccess";
		if (this.router.getDevicePassword() != null) {
			password = this.router.getDevicePassword();
		}

		this.state_index = authenticated;
		String cmd = "at+login=" + password + "\r\n";
		// Diagnostics log a placeholder, so the password itself never reaches the log.
		if (this.showDiagnostics) {
			this.commander.appendLog("sent at+login=DEVICE PASSWORD");
		}

		// Registering for reads before writing lets the following select see the device's reply.
		this.socketChannel.register(this.selector, SelectionKey.OP_READ);
		this.socketChannel.write(this.enc.encode(CharBuffer.wrap(cmd)));

		this.handleServerResponse();
	}

	/**
	 * Reads replies until "ERROR." or "OK" appears in the text gathered so far, then acts on the
	 * current step and returns. Chunks without either are joined, so "abc" followed by "123OK"
	 * gives "abc123OK". Each pass handles just one selected key.
	 */
	private void handleServerResponse() throws IOException {
		Charset charset = Charset.forName("ISO-8859-1");
		CharsetDecoder decoder = charset.newDecoder();

		String line;
		String response = null;
		boolean needMore = false;
		lastResponse = null;

		// Keeps looping after cancellation only while a disconnect is underway, so a hangup
		// exchange can finish.
		while (!this.commander.isCancelled() || this.isDisconnecting) {
			Log.d("@@@", "1 BEFORE SELECT");
			this.selector.select(this.connect_timeout);
			Log.d("@@@", "1 AFTER SELECT cancelled -->"
					+ this.commander.isCancelled());

			if (this.commander.isCancelled() && !this.isDisconnecting) {
				this.HangUp();
				return;
			}

			Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();
			// No ready key after select means the wait ran out; this is treated as a timeout and
			// hangs up.
			if (!it.hasNext()) {
				this.commander.appendLog("connection timed out");
				this.HangUp();
				return;
			}
			SelectionKey selKey = it.next();
			it.remove();

			line = null;
			try {
				if (selKey.isValid() && selKey.isReadable()) {
					ByteBuffer tmpbuf = ByteBuffer.allocateDirect(2048);
					int length = this.socketChannel.read(tmpbuf);

					// -1 means the device closed its end. The step number is logged, and HangUp is
					// skipped when a disconnect is already in progress.
					if (length == -1) {
						this.socketChannel.close();
						this.commander
								.appendLog(String
										.format("\n1 Failed to read data from the device at step %d?",
												this.state_index));
						Log.d("@@@", "at read timeout!");
						if (!this.isDisconnecting) {
							this.HangUp();
						}
						return;
					}

					tmpbuf.flip();
					line = decoder.decode(tmpbuf).toString();
				}
			} catch (Exception e1) {
				selKey.cancel();
			}

			if (line != null) {
				// Trailing whitespace, such as the CR LF ending a reply, is dropped before joining
				// chunks, so "OK" stays at the very end.
				line = line.replaceAll("\\s+$", "");

				line = Util.removeFormattingCharacters(line);

				Log.d("@@@", "ZZ response -->" + response + "<--");
				Log.d("@@@", "ZZ line -->" + line + "<--");

				if (needMore) {
					response += line;
				} else {
					response = line;
				}

				if (this.showDiagnostics) {
					this.commander
							.appendLog(String.format("got a response of -->%s<--", line));
				}
				Log.d("@@@", "2 incoming response is -->" + line + "<--");

				// check for end
				if (response.contains("ERROR.")) {
					Log.d("@@@", "MATCH ERROR");
					// "Session in progress" means a call is already up. The state is marked
					// connected and the follow-on process starts instead of failing.
					if (response.contains("Session in progress")) {
						this.commander.appendLog("The phone already is active.");
						this.connectionState = 2;
						this.isConnected = true;
						this.spawnProcess();
					} else {
						this.commander
								.appendLog("Recieved an error from the device");
		
						// Once connected, an error leads to a full HangUp. Before that, the
						// failure is reported as connectionState 6 plus a hang-up notice, without
						// touching the line.
						if (isConnected) {
							this.HangUp();
						} else {
							this.connectionState = 6;
							this.sendStatusToCommander();
							this.commander.notificationOfHangUp();
						}
					}

					return;
				} else if (response.contains("OK")) {
			
					Log.d("@@@", "MATCH OK");
	
					boolean didGetOk = true;
					
					Log.d("@@@", "state_index -->" + state_index + "<--");
					Log.d("@@@", "lastResponse -->" + lastResponse + "<--");
					Log.d("@@@", "state_index == get_checksum -->" + (state_index == get_checksum) + "<--");
					// The checksum is the whole joined response with the trailing "OK" cut off,
					// e.g. "abc123OK" gives "abc123", in one chunk or several.
					if (state_index == get_checksum || state_index == save_checksum) {
						Log.d("@@@", "GOT CHECKSUM AND OK -->" + response + "<--");
						lastResponse = response.substring(0, response.length() - 2);
						md5SumFromServer = lastResponse;
						Log.d("@@@", "NEW CHECKSUM -->" + md5SumFromServer + "<--");
					}
					
					if (didGetOk) {
						// Removes the final "OK" so status words compare exactly: "connectedOK"
						// becomes "connected", which matches and sets connectionState 2.
						response = response.replaceAll("OK$", "");
						switch (state_index) {
						case authenticated:
							if (this.shutdownConnection) {
								this.commander
										.appendLog("attempting to shut down the phone; this can take up to a minute or more.");
								doChat(IpDialBase.DialChatDirection.IPDIAL_HANGUP);
							} else if (this.getConnectionStatus) {
								getConnectionStatus();
							} else {
								getChecksumAndSave(false);
							}
							break;
						case get_checksum:
							// verifyChecksum returns true on a mismatch. A changed or missing
							// stored checksum leads through the firewall command to a new checksum
							// that is then saved, while a match goes on to dialing.
							if (verifyChecksum()) {
								setFirewall();
							} else {
								checkDialNumber();
							}
							break;
						case save_checksum:
							saveChecksum();
							break;
						// After the firewall change the checksum is read again with save set, so
						// the saved value reflects the new device settings.
						case set_firewall:
							getChecksumAndSave(true);
							break;
						case check_dialnumber:
							doChat(IpDialBase.DialChatDirection.IPDIAL_DIAL);
							break;
						// Replies other than "connected" or "disconnected" leave connectionState
						// unchanged before the status is sent.
						case get_status:
							if (response.toLowerCase().equals("disconnected")) {
								this.connectionState = 0;
							} else if (response.toLowerCase().equals("connected")) {
								this.connectionState = 2;
							}
							Log.d("@@@", "GET STATUS -->" + response + "<--");
							this.deviceState = 1;
							sendStatusToCommander();
							break;
						case is_connecting:
							this.commander.appendLog("connected to the device");
							this.isConnected = true;
							if (this.getConnectionStatus) {
								sendHeartbeat();
							} else {
								this.spawnProcess();
							}
							break;
						case is_disconnecting:
							this.commander
									.appendLog("disconnecting from the device, this may take up to a minute to complete.");
							this.commander.notificationOfHangUp();
							break;
						default:
							break;
						}
					}
					return;
				}

				else {
					needMore = true;
				}
				// A reply still lacking "OK" or "ERROR." is kept in lastResponse until the rest
				// arrives; on the get_checksum step it is also copied to md5SumFromServer.
				lastResponse = response;
				if (state_index == get_checksum) {
					md5SumFromServer = lastResponse;
				}
			}
		}
		this.HangUp();
	}

	@Override
	protected void doPostConnectGetStatus() throws IOException {
		authenticateWithDevice();
	}

	private void getConnectionStatus() throws IOException {
		this.state_index = get_status;
		String cmd = "at+status\r\n";
		if (this.showDiagnostics) {
			this.commander.appendLog("getting connection status, command is at+status");
		}

		this.socketChannel.register(this.selector, SelectionKey.OP_READ);
		this.socketChannel.write(this.enc.encode(CharBuffer.wrap(cmd)));

		this.handleServerResponse();
	}

	/**
	 * When the router overrides the dial number, sends at+dp with it and dials only after the
	 * device answers "OK"; otherwise dials at once.
	 */
	private void checkDialNumber() throws IOException {
		if (this.router.isDialNumberOverride()) {
			this.state_index = check_dialnumber;
			String cmd = "at+dp=" + this.router.getDialno() + ",,,\r\n";
			if (this.showDiagnostics) {
				this.commander.appendLog(String.format(
						"sent dial override command at+dp=%s,,,", this.router
								.getDialno()));
			}
			this.socketChannel.register(this.selector, SelectionKey.OP_READ);
			this.socketChannel.write(this.enc.encode(CharBuffer.wrap(cmd)));
			this.handleServerResponse();
		} else {
			doChat(DialChatDirection.IPDIAL_DIAL);
		}
	}

	/**
	 * A cancelled task stops the chain here with a hang-up notice instead of a firewall command.
	 */
	private void setFirewall() throws IOException {
		
		if (this.commander.isCancelled()) {
			Log.d("@@@", "canceling in setFilters");
			this.commander.notificationOfHangUp();
			return;
		}
		
		this.state_index = set_firewall;
		int firewallSetting = this.router.getFirewallSetting();

		String firewallSettings = null;
		// Settings 1 and 3 send the same enable list and 2 the disable list. 0 or any other value
		// leaves the firewall unchanged and dials directly.
		switch (firewallSetting) {
		case 0:
			// do nothing
			break;
		case 1:
			firewallSettings = "enable,enable,enable";
			break;
		case 2:
			firewallSettings = "disable,disable,disable";
			break;
		case 3:
			firewallSettings = "enable,enable,enable";
			break;
		}

		if (firewallSettings != null) {
			String cmd = "at+firewall=" + firewallSettings + "\r\n";
			if (this.showDiagnostics) {
				this.commander.appendLog(String.format(
						"setting the firewall, command is at+firewall=%s",
						firewallSettings));
			}
			this.socketChannel.register(this.selector, SelectionKey.OP_READ);
			this.socketChannel.write(this.enc.encode(CharBuffer.wrap(cmd)));
			this.handleServerResponse();
		} else {
			Log.d("@@@", "don't touch firewall");
			doChat(IpDialBase.DialChatDirection.IPDIAL_DIAL);
		}
	}

	/**
	 * Compares the stored checksum with lastResponse. The result is true when they differ or none
	 * is stored, which is what makes the caller reconfigure.
	 */
	private boolean verifyChecksum() {
		if (this.showDiagnostics)
			this.commander.appendLog("verifying checksum");
		UserAccount userAccount = new UserAccount();
		String md5checksum = userAccount.getMd5checksum();
		if (md5checksum == null || !md5checksum.equals(lastResponse)) {
			if (this.showDiagnostics)
				this.commander.appendLog("checksum does not match");
			return true;
		} else {
			if (this.showDiagnostics)
				this.commander.appendLog("checksum does match");
			return false;
		}
	}

	/**
	 * The save flag only selects the step code, so the same at+sum reply is either verified or
	 * saved.
	 */
	private void getChecksumAndSave(boolean save) throws IOException {
		this.state_index = (save) ? save_checksum : get_checksum;
		String cmd = "at+sum\r\n";
		if (this.showDiagnostics) {
			this.commander.appendLog("getting checksum, command is at+sum");
		}

		this.socketChannel.register(this.selector, SelectionKey.OP_READ);
		this.socketChannel.write(this.enc.encode(CharBuffer.wrap(cmd)));

		this.handleServerResponse();
	}

	/**
	 * Stores lastResponse, set by the OK handler on the save_checksum step, as the account's
	 * checksum and then dials.
	 */
	private void saveChecksum() throws IOException {
		if (this.showDiagnostics)
			this.commander.appendLog("saving new checksum");
		UserAccount userAccount = new UserAccount();
		userAccount.setMd5checksum(lastResponse);
		userAccount.save();
		doChat(DialChatDirection.IPDIAL_DIAL);
	}
}
