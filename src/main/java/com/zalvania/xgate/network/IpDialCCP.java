/*
 * Drives a Wi-Fi router through a TCP protocol in which every message is a 20-byte big-endian
 * header of five ints (req, opcode, version, result code, data length) followed by an ASCII XML
 * body. logon and getStatus open a non-blocking channel and send an Info request. From then on
 * each sendRequest stores in socketState which step the reply belongs to, writes the frame, and
 * reads the reply at once in handleServerResponse. That method dispatches on socketState and
 * usually sends the next request, so a whole session runs as one chain of nested calls on the
 * caller's thread. Results pass between steps through shared fields such as connectionState,
 * signal, idleCount and nextSelectorToFire, and disconnect closes and nulls the channel and
 * selector.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Partially implements Iridium Wi-Fi router protocol (CCP)
// specifically for the Axcess Point Wi-Fi router
//
// this sends commands to the router; then the response from the router is parsed and the next command is sent
// one at a time as necessary in response to the router commands. Some commands can take a while to execute
// so this protocol is strictly one command being processed at a time with each socketState marking the next action
//
public class IpDialCCP extends IpDialBase
{
	/**
	 * Shared instance handed out by getIpDialCCPSingleton; it persists between sessions, so
	 * per-session fields are reset by logon, getStatus or init rather than by construction.
	 */
	private static IpDialCCP CCP_DIALER = null;

	/**
	 * Written into the version field of every outgoing header by sendRequest.
	 */
	private static final int CCP_CURVERSION = 2;
	
	private static final int LOW_SIGNAL_CUTOFF_VALUE = 50;	// signal values at or below this are too weak to sustain the connection

	/**
	 * The req_* values go in the first header int and the op_* values in the second; the pairs are
	 * only meaningful to the router.
	 */
	private static final int req_auth = 1;
	private static final int req_get = 2;

	private static final int op_info = 3;

	private static final int req_end = 5;
	private static final int op_connect = 4;

	/**
	 * Step constants stored in socketState and matched by the switch in handleServerResponse. Some
	 * share a number with other groups (getDiagnostics and op_connect are both 4), which is
	 * harmless because they are only compared with socketState.
	 */
	private static final int doReboot = 9;
	private static final int getDiagnostics = 4;
	private static final int req_set = 3;

	private static final int getConnectionState = 3;

	private static final int op_reboot = 5;

	private static final int startDisconnecting = 12;
	/**
	 * Assigned to signal when the link is already up, so that the signal check in dialStateB
	 * passes.
	 */
	private static final int CONNECTED_SIGNAL_VALUE = 100;
	private static final int req_genresp = 6;

	private static final int connectToNet = 11;

	private static final int killOtherConnections = 2;

	private static final int op_none = 0;
	private static final int op_config = 1;
	private static final int op_status = 2;
	private static final int op_KillFirst = 6;
	private static final int op_diag = 7;
	private static final int op_filterinit = 8;
	private static final int req_none = 0;
	private static final int req_start = 4;
	private static final int result_num = 10;
	/**
	 * Compared with responseheader.resultcode; any other value marks the reply as failed.
	 */
	private static final int ok = 0;
	private static final int fail_noauth = 1;
	private static final int fail_notfirst = 2;
	private static final int fail_nowan = 3;
	private static final int fail_noconnect = 4;
	private static final int fail_mode = 5;
	private static final int fail_invalid = 6;
	private static final int fail_syntax = 7;
	private static final int fail_memory = 8;
	private static final int fail_reqdxml = 9;
	private static final int authStart = 0;
	private static final int authCredentials = 1;
	private static final int setFirewallRules = 7;
	private static final int getFirewallRules = 6;
	private static final int initFireWall = 8;
	private static final int doDialScript = 5;
	private static final int didSendRebootCommand = 10;
	/**
	 * Values parsed from the ConnState element. Their order matters: waitForConnection keeps
	 * polling only at or below GW_WAN_STATE_CONNECTED (2), and waitForDisconnect gives up above
	 * GW_WAN_STATE_DISCONNECTING (3).
	 */
	private static final int GW_WAN_STATE_CONNECTING = 1;
	private static final int GW_WAN_STATE_CONNECTING_ERROR = 4;
	private static final int GW_WAN_STATE_CONNECTING_ERROR_UNAUTHORIZED = 5;
	private static final int GW_WAN_STATE_CONNECTED = 2;
	private static final int GW_WAN_STATE_DISCONNECTING = 3;
	private static final int GW_WAN_STATE_UNRECOVERABLE_ERROR = 6;
	private static final int GW_WAN_STATE_IDLE = 0;
	private static final int GW_WAN_STATE_ERROR = -1;
	private static final int GW_WAN_STATE_INVALID_CREDENTIALS = -2;
	private static final int GW_WAN_STATE_REESTABLISHING = 7;
	private static final int GW_WAN_STATE_UNKNOWN = 8;

	private static final int unknownState = -1;
	
	/**
	 * Values returned by router.getFirewallSetting(), switched on in setFilters.
	 */
	private static final int IRIWIFI_FIREWALL_NA = 0;
	private static final int IRIWIFI_FIREWALL_DEFAULT = 1;
	private static final int IRIWIFI_FIREWALL_BLOCKALL = 2;
	private static final int IRIWIFI_FIREWALL_ALLOWALL = 3;

	/**
	 * Action taken after the next getConnectionState reply; handleServerResponse treats null there
	 * as a bad state and hangs up.
	 */
	SelectorToFire nextSelectorToFire = SelectorToFire.none;
	String macAddr = null;
	/**
	 * Set from the first comma-separated field of First in processAuthResponse; it decides between
	 * dialing and first sending the kill-other-connections request.
	 */
	boolean isFirst = false;
	/**
	 * Set from RebootNeeded in parseConnectionState and acted on by checkForReboot.
	 */
	boolean needsReboot = false;

	boolean hasDevice = false;

	// whether the connection phase is getting started
	boolean bConnecting = false;
	boolean isConnected = false;	// whether the connection is active from the user's point of view
	/**
	 * Reset to 0 when the connect command succeeds and incremented on each poll in
	 * waitForConnection; polling stops once it passes 9.
	 */
	int connectionAttempts; // how many passes through connection? 
	int signal;	// phone's signal strength
	/**
	 * Last ConnState value; parseConnectionState sets it to GW_WAN_STATE_UNKNOWN before parsing,
	 * so a failed parse leaves UNKNOWN behind.
	 */
	int connectionState;
	/**
	 * Counts status polls: idle polls in waitForConnection and still-up polls in
	 * waitForDisconnect, which share the same counter.
	 */
	int idleCount;
	/**
	 * 0 when the diagnostics CS value is exactly "UP", 1 for anything else.
	 */
	int carrier_status;
	
	// indicates what step in handling the return response from the server
	// this is used to differentiate between different commands that are returned with a "req" of get (response)
	int socketState;

	/**
	 * Creates the dialer and sets the inherited encoder to US-ASCII, matching the ASCII bodies
	 * this class sends.
	 */
	public IpDialCCP(NetworkManager commander, XGateRouter router)
	{
		super(commander, router);

		enc = Charset.forName("US-ASCII").newEncoder();
	}

	/**
	 * Later calls do not construct a new instance; they rebind commander and router on the
	 * existing one and call init() to reset its inherited state.
	 */
	public static IpDialCCP getIpDialCCPSingleton(NetworkManager mCommander, XGateRouter router)
	{
		if (null == CCP_DIALER)
		{
			CCP_DIALER = new IpDialCCP(mCommander, router);
		}
		else
		{
			CCP_DIALER.commander = mCommander;
			CCP_DIALER.router = router;
			CCP_DIALER.init();
		}
		return CCP_DIALER;
	}

	/**
	 * Starts a dial session (getConnectionStatus false). Because sendRequest reads and handles
	 * each reply itself, the whole protocol exchange runs before this method returns.
	 */
	@Override
	public void logon() throws IOException, SAXException, ParserConfigurationException
	{
		String hostname = router.getIpdialno();
		int port = router.getIpdialport();

		// toss all old connections
		isConnected = false;
		getConnectionStatus = false;
		isDisconnecting = false;
		// Cleared so that no action left over from an earlier session fires after a status reply.
		nextSelectorToFire = null;
		
		selector = Selector.open();
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		// Registered for all valid operations, but only connect readiness is checked below;
		// sendRequest later re-registers for reads.
		socketChannel.register(selector, socketChannel.validOps());
		socketChannel.connect(new InetSocketAddress(hostname, port));

		try
		{
			// Waits once, up to connect_timeout. If the connect is not ready by then there are no
			// selected keys, didConnect stays false, and errorConnect is reported.
			selector.select(connect_timeout);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		boolean didConnect = false;

		Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
		while (keys.hasNext())
		{
			SelectionKey key = keys.next();
			keys.remove();
			boolean connected = false;
			try
			{
				if (key.isValid() && key.isConnectable())
				{
					// Get channel with connection request
					SocketChannel sChannel = (SocketChannel) key.channel();

					// Finish the connection. If the connection
					// operation failed
					// this will raise an IOException.
					connected = sChannel.finishConnect();

					if (connected)
					{
						didConnect = true;

						// whenever there is valid communication flag it
						deviceState = 1;

						commander.appendLog(String.format("connected to %s", hostname));

						// Asks for router and interface information; processAuthResponse reads the
						// Salt, HWAddr and First elements from the reply under the authStart step.
						String getInfoCmd = "<Info>" + "<Router/>" + "<Interface name=\"all\" refresh=\"1\"/>"
								+ "</Info>";

						ReqRespHeader infoHeader = new ReqRespHeader(req_get, op_info);
						sendRequest(getInfoCmd, infoHeader, authStart);
					}
					else
					{
						commander.appendLog("can't connect to host " + hostname);
						key.cancel();
					}
				}
			}
			catch (Exception e)
			{
				// if there was an exception cancel the key and report the failure
				key.cancel();
				disconnect();
				didConnect = false;
			}
		}

		if (!didConnect)
			commander.errorConnect();
	}

	/**
	 * Works like logon but with getConnectionStatus true, so the chain ends in
	 * sendStatusToCommander with the router's state rather than dialing. It also waits up to
	 * logon_timeout and turns on TCP no-delay.
	 */
	@Override
	public void getStatus() throws IOException, SAXException, ParserConfigurationException
	{Log.d("@@@@@@@@@@@@", "@@@@@@@@@@@ IN getStatus");
		isConnected = false;
		String hostname = router.getIpdialno();
		int port = router.getIpdialport();
		if (showDiagnostics) commander.appendLog(String.format("created socket for connection status check at %s", hostname));

		// toss all old connections
		getConnectionStatus = true;
		isDisconnecting = false;
		selector = Selector.open();
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.socket().setTcpNoDelay(true);
		socketChannel.register(selector, socketChannel.validOps());
Log.d("@@@@@@@@@@@@", "@@@@@@@@@@@ BEFORE CONNECT");		
		socketState = authStart;
		socketChannel.connect(new InetSocketAddress(hostname, port));
Log.d("@@@@@@@@@@@@", "@@@@@@@@@@@ AFTER CONNECT");		
		try
		{
			selector.select(logon_timeout);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		// A cancellation that arrives during the connect wait is handled before any key is
		// processed; HangUp tries an end request and then closes the channel.
		if (commander.isCancelled() && !isDisconnecting)
		{
			HangUp();
			return;
		}

		boolean didConnect = false;
		Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
		while (keys.hasNext())
		{
			SelectionKey key = keys.next();
			Log.d("@@@", "GOT SELECT KEY -->" + key);
			keys.remove();
			boolean connected = false;
			try
			{
				if (key.isValid() && key.isConnectable())
				{
					// Get channel with connection request
					SocketChannel sChannel = (SocketChannel) key.channel();

					// Finish the connection. If the connection
					// operation failed
					// this will raise an IOException.
					connected = sChannel.finishConnect();

					if (connected)
					{
						didConnect = true;

						commander.appendLog(String.format("connected to %s", hostname));

						String getInfoCmd = "<Info>" + "<Router/>" + "<Interface name=\"all\" refresh=\"1\"/>"
								+ "</Info>";

						ReqRespHeader infoHeader = new ReqRespHeader(req_get, op_info);
						sendRequest(getInfoCmd, infoHeader, authStart);
					}
					else
					{
Log.d("@@@", "NO CONNECT");
						if (showDiagnostics) commander.appendLog(String.format("can't connect to device at %s", hostname));
						key.cancel();
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// if there was an exception cancel the key and report the failure
				key.cancel();
				didConnect = false;
			}
		}

		if (!didConnect)
			commander.errorConnect();
	}

	@Override
	public boolean isConnected()
	{
		return isConnected;
	}

	// from IpDialBase
	@Override
	public void doDisconnect()
	{
		// Any exception from the hang-up chain is printed and swallowed, so callers of
		// doDisconnect see no failure.
		try
		{
			Log.d("@@@", "###### DO HANGUP");
			hangUpThePhone();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Asks the router to end the phone connection; the socket itself is left open.
	 */
	private void hangUpThePhone() throws IOException, SAXException, ParserConfigurationException
	{
		// Guards against a second hang-up within one session; logon and getStatus clear the flag
		// at the start of the next.
		if (isDisconnecting)
		{
			Log.d("@@@", "calling HangUpThePhone when we are already trying, probably from multiple threads");
			return;
		}
		isDisconnecting = true;
		Log.d("@@@", "in hangUpThePhone");
		if (showDiagnostics) commander.appendLog("Hanging up the phone now");

		// In the idle state (0, which is also the field's initial value) no end request is sent,
		// and only the commander is notified.
		if (connectionState == GW_WAN_STATE_IDLE)
		{
			Log.d("@@@", "phone is not active?");
			if (showDiagnostics) commander.appendLog("in hang up but the phone is not active?");
			commander.notificationOfHangUp();
			return;
		}

		String ifSet = "<Interface name=\"USB1\"/>";

		// The reply to this end request is handled under startDisconnecting, which then polls
		// status through waitForDisconnect.
		ReqRespHeader logoff = new ReqRespHeader(req_end, op_connect);
		sendRequest(ifSet, logoff, startDisconnecting);
    }
	
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	public static void longLongString(String m)
	{
		// Logs in 4000-character pieces because the Android log drops text beyond a per-entry
		// limit; for example, 9000 characters are logged as 4000, 4000 and 1000.
		if (m.length() > 4000)
		{
			Log.d("@@@", m.substring(0, 4000));
			longLongString(m.substring(4000));
		}
		else
			Log.d("@@@", m);
	}

	/**
	 * Sets socketState before writing so that the reply, read synchronously in
	 * handleServerResponse, is dispatched to the right step. Any request made from a handler nests
	 * deeper, so this call returns only after the whole following chain ends.
	 */
	private void sendRequest(String request, ReqRespHeader header, int nextSocketState) throws IOException,
			SAXException, ParserConfigurationException
	{
		socketState = nextSocketState;
		header.resultcode = 0; // indicating client to server command
		header.version = CCP_CURVERSION;
		// Counts characters, which equals the byte count only for ASCII bodies such as the XML
		// built here.
		header.datalength = request.length();
		Log.d("@@@", String.format("sending request (%d %d %d %d %d)", header.req, header.opcode, header.version,
				header.resultcode, header.datalength));

		longLongString("@@@ request -->" + request + "<--");

		// 20 bytes cover the five 4-byte header ints, in the same order that handleServerResponse
		// reads them back.
		ByteBuffer buf = ByteBuffer.allocate(20 + request.length());
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(header.req);
		buf.putInt(header.opcode);
		buf.putInt(header.version);
		buf.putInt(header.resultcode);
		buf.putInt(header.datalength);
		try
		{
			// short pause before each request
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		buf.put(request.getBytes());
		Util.dumpBytes(buf.array());
		buf.flip();
		// Re-registers for reads only, so the selects in handleServerResponse wake on reply data.
		socketChannel.register(selector, SelectionKey.OP_READ);
		int didwrite = socketChannel.write(buf);
		Log.d("@@@", "WROTE -->" + didwrite + "<--");
		handleServerResponse();
	}

	/**
	 * Reads one reply frame and parses its header, then collects the body until it is complete.
	 * For most steps that means the decoded character count equals datalength; for the firewall
	 * config steps it means a "</Config>" tag appears. It then checks the result code and
	 * cancellation and dispatches on socketState, usually ending in another sendRequest.
	 */
	private void handleServerResponse() throws IOException, SAXException, ParserConfigurationException
	{
		Charset charset = Charset.forName("US-ASCII");
		CharsetDecoder decoder = charset.newDecoder();
		// Malformed bytes are dropped instead of raising an error, so the character count can fall
		// short of datalength when bytes are dropped.
		decoder.onMalformedInput(CodingErrorAction.IGNORE);
		int bytes_read = 0;
		boolean didreadheader = false;
		ByteBuffer tmpbuf = ByteBuffer.allocate(2048);
		StringBuilder commandHolder = new StringBuilder();
		tmpbuf.order(ByteOrder.BIG_ENDIAN);
		ReqRespHeader responseheader = new ReqRespHeader(req_none, op_none);
		// Decoded characters seen so far, compared with the header's datalength to decide when the
		// body is complete.
		int commandBytesRead = 0;
		// Set in the config steps so that later passes read straight from the channel without
		// waiting on the selector.
		boolean skipSelect = false;
		for (;;)
		{
			Log.d("@@@", "START LOOP");
			// Cancellation is checked both before and after the select wait, so a cancel during
			// the wait ends the read promptly.
			if (commander.isCancelled())
			{
				if (!isDisconnecting)
				{
					// toss the connection
					HangUp();
					return;
				}
			}

			// check if our socket has frobbed
			SelectionKey key = null;

			if (skipSelect == false)
			{
				Log.d("@@@", "1 BEFORE SELECT");
				// Waits up to connect_timeout; an empty selected set afterwards is treated as a
				// timeout.
				selector.select(connect_timeout);
				Log.d("@@@", "1 AFTER SELECT cancelled -->" + commander.isCancelled());
			}

			if (commander.isCancelled())
			{
				if (!isDisconnecting)
				{
					// toss the connection
					HangUp();
					return;
				}
			}

			Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
			if (skipSelect == false)
			{
				if (!keys.hasNext())
				{
					commander.appendLog("connection timed out");
					HangUp();
					return;
				}
				key = keys.next();
				keys.remove();
			}
			try
			{
				// When skipSelect is set the key stays null and this check is bypassed, so the
				// non-blocking read may return 0 bytes.
				if (key != null && (!key.isValid() || !key.isReadable()))
				{
					continue;
				}

				int numBytesRead = socketChannel.read(tmpbuf);
				Log.d("@@@", "1 READ BYTES -->" + numBytesRead);

				// -1 means the peer closed the stream, so the channel is closed and the session
				// ends.
				if (numBytesRead == -1)
				{
					socketChannel.close();
					commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?",
							connectionState));
					Log.d("@@@", "at read timeout!");
					if (!isDisconnecting) HangUp();
					return;
				}
				Log.d("@@@", "HERE 1");
				// bytes_read accumulates across reads into the same buffer until a full header is
				// present; for example, reads of 12 and then 30 bytes give 42, and the buffer then
				// holds the header plus 22 body bytes.
				bytes_read += numBytesRead;
				if (didreadheader == false)
				{
					Log.d("@@@", "HERE 2");
					// track how many bytes we need to read!
					if (bytes_read < 20)
					{
						// we haven't read the full header, continue
						Log.d("@@@", "HERE 8");
						// reregister that we are interested in reads
						socketChannel.register(selector, SelectionKey.OP_READ);
						continue;
					}
					Log.d("@@@", "HERE 3");
					tmpbuf.flip();
					// The five header ints are taken in wire order: req, opcode, version, result
					// code and data length.
					int datatoread = 0;

					// 5 fields = req, opcode, version, result,
					// datalength
					for (int i = 0; i < 5; i++)
					{
						datatoread = tmpbuf.getInt();
						switch (i)
						{
						case 0:
							responseheader.req = datatoread;
							break;
						case 1:
							responseheader.opcode = datatoread;
							break;
						case 2:
							responseheader.version = datatoread;
							break;
						case 3:
							responseheader.resultcode = datatoread;
							break;
						case 4:
							responseheader.datalength = datatoread;
						}
						Log.d("@@@", "GOT CODE (" + i + ") =" + datatoread);
					}
					didreadheader = true;

					String line = null;
					// The tmpbuf has not been cleared; the 20 header bytes
					// have been consumed and the position is pointing to
					// the data area

					// find out how much of the first buffer still has
					// command left in it
					int bytesLeftInBuffer = numBytesRead - 20;
					Log.d("@@@", "ZZZ BYTES left =" + bytesLeftInBuffer);

					try
					{
						// Decodes whatever follows the 20 header bytes in this first buffer as the
						// start of the body.
						line = decoder.decode(tmpbuf).toString();
						System.out.println("@@@ 1 GOT LINE -->" + line + "<--");
						commandHolder.append(line);
						commandBytesRead += line.length();
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}

					Log.d("@@@", "1 commandBytesRead =" + commandBytesRead);
					Log.d("@@@", "1 total needed =" + responseheader.datalength);

					// We had a cfg command set to the router
					if ((socketState == getFirewallRules) || (socketState == setFirewallRules))
					{
						// Config replies are not length-checked; reading stops once a chunk
						// contains "</Config>", otherwise another read follows after a one-second
						// pause.
						Log.d("@@@", "HERE 4");
						if (line.contains("</Config>"))
						{
							Log.d("@@@", "HERE 5");
							break;
						}
						else
						{
							// continue
							Log.d("@@@", "SHOULD READ MORE FOR STATE=" + socketState);
							tmpbuf = ByteBuffer.allocate(2048);
							skipSelect = true;

							try
							{
								Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							continue;
						}
					}
					else
					// not cfg or set
					{
						Log.d("@@@", "HERE 6");
						// For example, with datalength 300, a first read of 220 bytes gives 200
						// body characters and loops; a second read of 100 reaches 300 and breaks.
						if (commandBytesRead == responseheader.datalength)
						{
							Log.d("@@@", "HERE 7");
							break;
						}
						else
						{
							// reset buffer
							tmpbuf = ByteBuffer.allocate(2048);
							Log.d("@@@", "HERE 13");
							continue;
						}
					}
				}
				else
				{
					Log.d("@@@", "HERE 9");
					String tline = "";

					// try and parse the header
					tmpbuf.flip();
					// A later chunk of 20 or more bytes is probed as a possible header by reading
					// five ints. If none exceeds 10000 those 20 bytes are skipped as a header;
					// otherwise the position is reset and the whole chunk is decoded as body.
					if (numBytesRead >= 20)
					{
						int datatoread = 0;
						boolean overflow = false;
						// 5 fields = req, opcode, version, result,
						// datalength
						for (int i = 0; i < 5; i++)
						{
							datatoread = tmpbuf.getInt();
							Log.d("@@@", "2 GOT CODE (" + i + ") =" + datatoread);
							if (datatoread > 10000) overflow = true;
						}
						// not a header after all, decode the whole read as data
						if (overflow)
						{
							Log.d("@@@", "OVERFLOW CONDITION");
							tmpbuf.clear();
							tmpbuf.limit(numBytesRead);
						}
					} // if (numBytesRead >= 20)
					try
					{
						tline = decoder.decode(tmpbuf).toString();
						System.out.println("@@@ 2 GOT LINE -->" + tline + "<--");
						commandHolder.append(tline);
						commandBytesRead += tline.length();
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}

					Log.d("@@@", "2 commandBytesRead =" + commandBytesRead);
					Log.d("@@@", "2 total needed =" + responseheader.datalength);

					// Same completion rule as the first chunk for every step except the two
					// firewall config steps.
					if ((socketState != getFirewallRules) && (socketState != setFirewallRules))
					{
						if (commandBytesRead == responseheader.datalength)
						{
							break;
						}
						// reset buffer
						tmpbuf = ByteBuffer.allocate(2048);
						Log.d("@@@", "HERE 12");
						Log.d("@@@", "HERE 13");
						continue;
					}

					Log.d("@@@", "HERE 10");
					// Config steps end only on the closing tag; otherwise reading continues
					// without a select, after a one-second pause.
					if (tline.contains("</Config>"))
					{
						Log.d("@@@", "HERE 11");
						break;
					}

					Log.d("@@@", "2 SHOULD READ MORE FOR STATE=" + socketState);
					// reset buffer
					tmpbuf = ByteBuffer.allocate(2048);
					skipSelect = true;
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}
			}
			catch (Exception e)
			{
				if (key != null) key.cancel();
				commander.appendLog("failed to read data from the device");
				HangUp();
				return;
			}
		}

		String result = commandHolder.toString();
		longLongString("@@@ GOT COMMAND FROM SERVER -->" + result);

		//the response is always a 0 if a command succeeded
		if (responseheader.resultcode != ok)
		{
			// A failed result code hangs up right away unless a disconnect is already under way;
			// in that case control reaches the switch, where each step checks resultcode itself.
			if (!isDisconnecting)
			{
				// the response is invalid! Ie. username and password was bad
				Log.d("@@@", "response resultcode is " + responseheader.resultcode);
				commander.appendLog("invalid response, closing down the phone");
				HangUp();
				return;
			}
		}

		if (commander.isCancelled())
		{
			if (!isDisconnecting)
			{
				// toss the connection
				HangUp();
				return;
			}
		}

		// lookup handler for result
		Log.d("@@@", "PROCESS SOCKET STATE -->" + socketState);
		// Each case handles the reply to the step recorded in socketState and either finishes the
		// session or sends the next request.
		switch (socketState)
		{
		// Reply to the Info request; processAuthResponse computes the credentials and sends them
		// under authCredentials.
		case authStart:
			{
				if (responseheader.resultcode != ok)
				{
					Log.d("@@@", "did not get valid authorization response");
					commander.appendLog("failed to authorize with the AxcessPoint Wi-Fi");
					commander.notificationOfHangUp();
					return;
				}
				try
				{
					processAuthResponse(result);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Log.d("@@@", "did not get valid authorization response");
					commander.appendLog("failed to authorize with the AxcessPoint Wi-Fi");
					commander.notificationOfHangUp();
				}
			}
			break;
			
		// A rejected credential reply is reported to the commander as invalid credentials with
		// device state 0. When accepted, a first controller dials directly; otherwise it first
		// asks the router to drop other connections.
		case authCredentials:
			{
				if (responseheader.resultcode != ok)
				{
					Log.d("@@@", "did not get valid credentials response");
					commander.appendLog("failed to authorize with the AxcessPoint Wi-Fi, invalid credentials?");
					connectionState = GW_WAN_STATE_INVALID_CREDENTIALS;
					deviceState = 0;
					sendStatusToCommander();
					return;
				}
				if (isFirst)
				{
					Log.d("@@@", "did authenticate");
					commander.appendLog("We have connected to the AxcessPoint Wi-Fi.");
					// shutdownConnection picks the hang-up chat instead of dialing.
					doChat(ipdialchat, shutdownConnection ? DialChatDirection.IPDIAL_HANGUP
							: DialChatDirection.IPDIAL_DIAL);
				}
				else
				{
					Log.d("@@@", "did not authenticate? Result code is " + responseheader.resultcode);
					commander.appendLog("We have to take control of the AxcessPoint Wi-Fi");
					ReqRespHeader killFirstHeader = new ReqRespHeader(req_set, op_KillFirst);
					sendRequest("", killFirstHeader, killOtherConnections);
				}
			}
			break;
			
		// Reply to the kill-other-connections request; on success the flow continues exactly as
		// for a first controller.
		case killOtherConnections:
			{
				if (responseheader.resultcode != ok)
				{
					Log.d("@@@", "unable to kill other connections");
					commander.appendLog("unable to take control of the AxcessPoint Wi-Fi");
					commander.notificationOfHangUp();
					return;
				}
				Log.d("@@@", "did kill other connections");
				commander.appendLog("We have connected to the AxcessPoint Wi-Fi, after terminating other connections.");
				doChat(ipdialchat, shutdownConnection ? DialChatDirection.IPDIAL_HANGUP : DialChatDirection.IPDIAL_DIAL);
			}
			break;
			
		case getConnectionState:
			{
				// Besides the result code, the reply must echo req_get.
				if (responseheader.resultcode != ok || responseheader.req != req_get)
				{
					Log.d("@@@", "did not get valid connection state response");
					commander.appendLog("failed to get the connection state");
					commander.notificationOfHangUp();
					return;
				}

				// parseConnectionState already notifies the commander on its own failure paths
				// before this handles a false result.
				boolean parsed = parseConnectionState(result);
				if (!parsed)
				{
					Log.d("@@@", "can't get connection status");
					if (showDiagnostics) commander.appendLog("can't get connection state information");
					if (getConnectionStatus)
					{
						sendStatusToCommander();
					}
					else
					{
						Log.d("@@@", "conn state unknown");
					}
					return;
				}

				// we have connection state value
				// also see if we need to "perform" another operation based
				// on the connection state
				if (nextSelectorToFire != null)
				{
					// Continues with the action that was queued before the status request was
					// sent.
					performSelector(nextSelectorToFire);
				}
				else
				{
					Log.d("@@@", "!!! no selector to fire for connection state?");
					commander.appendLog("--> We're in a bad state and I don't know what to do!");
					commander.notificationOfHangUp();
				}
				return;
			}
			
		// A failed diagnostics reply returns without notifying the commander.
		case getDiagnostics:
			{
				if (responseheader.resultcode != ok)
				{
					return;
				}
				boolean parsed = parseDiagnostics(result);
				if (!parsed)
				{
					Log.d("@@@", "failed to get diagnostics");
					commander.appendLog("an error occurred when getting diagnostic information; try power cycling the phone to get it to response to us again.");
					commander.notificationOfHangUp();
					return;
				}
				// dialStateB uses the signal value just parsed to decide whether to send the dial
				// configuration.
				dialStateB();
				return;
			}
			
		case doDialScript:
			{
				if (responseheader.resultcode != ok)
				{
					Log.d("@@@", "failed to complete the dial script");
					commander.appendLog("an error occurred when setting the AxcessPoint Wi-Fi parameters");
					commander.notificationOfHangUp();
					return;
				}

				// parseDialScript notifies the commander itself when a Var is not "ok", so only
				// success needs handling here.
				if (parseDialScript(result))
				{
					setFilters();
				}
				return;
			}
			
		// A failed reply is treated as having no filters, and the rules are written afresh.
		case getFirewallRules:
			{
				if (responseheader.resultcode != ok)
				{
					// there are no filters
					Log.d("@@@", "invalid response");
					setFilters();
					return;
				}
	
				Log.d("@@@", "firewall config is " + result);
				// On success, queues checkForReboot and asks for status.
				if (verifyFirewallRules(result))
				{
					nextSelectorToFire = SelectorToFire.checkForReboot;
					String getStatus = "<Status>" + "<Router/>" + "<Interface name=\"USB1\"/>" + "</Status>";
					ReqRespHeader getconnectstateheader = new ReqRespHeader(req_get, op_status);
					sendRequest(getStatus, getconnectstateheader, getConnectionState);
				}
				else
				{
					setFilters();
				}
			}
			break;
			
		case setFirewallRules:
			{
				if (responseheader.resultcode != ok)
				{
					Log.d("@@@", "firewall error code " + responseheader.resultcode);
					commander.appendLog("an error occurred while setting firewall parameters.");
					commander.notificationOfHangUp();
					return;
				}
				Log.d("@@@", "initing firewall");
				commander.appendLog("initializing the firewall");
				// Writing the rules is followed by a separate init request that applies them.
				ReqRespHeader filternit = new ReqRespHeader(req_set, op_filterinit);
				sendRequest("", filternit, initFireWall);
			}
			break;
			
		case initFireWall:
			{
				if (responseheader.resultcode != ok)
				{
					Log.d("@@@", "firewall init error " + responseheader.resultcode);
					commander.appendLog("An error occurred while initializing the firewall.");
					commander.notificationOfHangUp();
					return;
				}
				Log.d("@@@", "firewall running with new settings");
				if (showDiagnostics) commander.appendLog("firewall running with new settings");
				// Application-wide flag; setFilters skips the firewall in later sessions while it
				// is set.
				XGateApplication.firewallIsSet = true;
				nextSelectorToFire = SelectorToFire.checkForReboot;
				String getStatus = "<Status>" + "<Router/>" + "<Interface name=\"USB1\"/>" + "</Status>";
				ReqRespHeader getconnectstateheader = new ReqRespHeader(req_get, op_status);
				sendRequest(getStatus, getconnectstateheader, getConnectionState);
			}
			break;
			
		// After the reboot request the session just ends; the user must reconnect once the router
		// is back.
		case doReboot:
			{
				Log.d("@@@", "doing reboot");
				commander.appendLog("Reboot command sent, closing the connection; please try again in a minute");
				commander.notificationOfHangUp();
			}
			break;

		// Sends the same connect request as the non-reboot branch of checkForReboot.
		case didSendRebootCommand:
			{
				Log.d("@@@", "Configuring the AxcessPoint Wi-Fi after reboot...");
				commander.appendLog("Configuring the AxcessPoint Wi-Fi, after reboot");
				bConnecting = true;
				String ifSet = "<Interface name=\"USB1\"/>";
				ReqRespHeader connectHeader = new ReqRespHeader(req_start, op_connect);
				sendRequest(ifSet, connectHeader, connectToNet);
			}
			break;
			
		case connectToNet:
			{
				if (responseheader.resultcode != ok)
				{
					Log.d("@@@", "error during connection: " + responseheader.resultcode);
					commander.appendLog("An error occurred while trying to connect to the network");
					commander.notificationOfHangUp();
					return;
				}

				// On success the counters are reset and status is polled, with waitForConnection
				// queued to judge each reply.
				if (parseConnectingCommand(result))
				{
					idleCount = 0;
					nextSelectorToFire = SelectorToFire.waitForConnection;
					connectionAttempts = 0;
					commander.appendLog("Attempting to connect to the network...");
					String getStatus = "<Status>" + "<Router/>" + "<Interface name=\"USB1\"/>" + "</Status>";
					ReqRespHeader getconnectstateheader = new ReqRespHeader(req_get, op_status);
					sendRequest(getStatus, getconnectstateheader, getConnectionState);
				}
			}
			break;
			
		// On success the disconnect is confirmed by polling status through waitForDisconnect until
		// the state leaves connected or disconnecting.
		case startDisconnecting:
			{
				if (responseheader.resultcode != ok)
				{
					Log.d("@@@", "error during disconnecting: " + responseheader.resultcode);
					commander.appendLog("An error occurred while trying to hang up the phone; you should do this manually!");
					disconnect();
					commander.notificationOfHangUp();
					return;
				}
				commander.appendLog("Shutting down the satellite phone, stand by...");
				
				nextSelectorToFire = SelectorToFire.waitForDisconnect;
				waitForDisconnect();
			}
			break;
			
		// Any step value without a case ends the session.
		default:
			{
				Log.d("@@@", String.format("ccp tag %d not handled", socketState));
				commander.appendLog("an unknown error has occurred, cancelling connection...");
				commander.notificationOfHangUp();
			}
			break;
		}		
	}

	/**
	 * Called after each status reply during hang-up. It pauses a second, then stops on a hopeless
	 * state, polls again while the link is still up, and otherwise reports the phone as
	 * disconnected and closes the channel.
	 */
	private void waitForDisconnect() throws IOException, SAXException, ParserConfigurationException
	{
		Log.d("@@@", "waitfordisconnect, status is " + connectionState);
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		if (showDiagnostics) commander.appendLog("waiting for disconnect to occur");

		// States above 3 (connecting error, unauthorized, unrecoverable, reestablishing or
		// unknown) end the wait. So does idleCount above 10: starting from 0, up to 11 polls
		// happen before the twelfth call gives up.
		if (connectionState > GW_WAN_STATE_DISCONNECTING || idleCount > 10)
		{
			Log.d("@@@", "can't complete the disconnect?");
			commander.appendLog("--> Error during disconnect; turn off the phone manually!");
			commander.notificationOfCompletedTransfer();
			return;
		}

		// The poll keeps nextSelectorToFire as waitForDisconnect, so the reply comes back here
		// through performSelector.
		if (connectionState == GW_WAN_STATE_CONNECTED || connectionState == GW_WAN_STATE_DISCONNECTING)
		{
			idleCount++;
			Log.d("@@@", "waiting for disconnect");
			String getStatus = "<Status>" + "<Router/>" + "<Interface name=\"USB1\"/>" + "</Status>";
			ReqRespHeader getconnectstateheader = new ReqRespHeader(req_get, op_status);
			sendRequest(getStatus, getconnectstateheader, getConnectionState);
			return;
		}

		// Any other state at or below 3 (idle, connecting or the negative error values) is treated
		// as disconnected.
		if (connectionState == GW_WAN_STATE_IDLE)
		{
			Log.d("@@@", "wan state is idle");
		}
		Log.d("@@@", "disconnected");
		commander.appendLog("satellite phone is disconnected");
		// reset and go back to the ready state
		isConnected = false;
		if (socketChannel.isConnected()) disconnect();
		commander.notificationOfHangUp();
	}

	boolean verifyFirewallRules(String data)
	{
		return true;
	}

	private void setFilters() throws IOException, SAXException, ParserConfigurationException
	{
		// Cancellation ends the session before anything is sent to the router.
		if (commander.isCancelled())
		{
			Log.d("@@@", "canceling in setFilters");
			commander.notificationOfHangUp();
			return;
		}

		if (showDiagnostics)
			commander.appendLog("setting filters");

		int firewallSetting = router.getFirewallSetting();
		
		// the firewall only needs to be set once
		if (XGateApplication.firewallIsSet)
		{
			// Forcing the not-applicable value routes to the default case, which goes straight to
			// the status check.
			firewallSetting = IRIWIFI_FIREWALL_NA;
			if (showDiagnostics)
				commander.appendLog("firewall was already set");
		}
		
		switch (firewallSetting)
		{
		// Block-all uses the default template with its enabled rules turned off.
		case IRIWIFI_FIREWALL_BLOCKALL:
		{
			if (showDiagnostics)
				commander.appendLog("set firewall to block all");

			// set the filter to block all
			setFirewallRulesBlocking(true);
			break;
		}
		// Allow-all and default both send the unmodified template, apart from the rule edits in
		// setFirewallRulesBlocking.
		case IRIWIFI_FIREWALL_ALLOWALL:
		case IRIWIFI_FIREWALL_DEFAULT:
		{
			if (showDiagnostics)
				commander.appendLog("set firewall to default");
			setFirewallRulesBlocking(false);
			break;
		}
		// Reached for the not-applicable value and any unrecognized setting; the firewall is left
		// as it is.
		default:
		{
			if (showDiagnostics)
				commander.appendLog("firewall not applicable");

			nextSelectorToFire = SelectorToFire.checkForReboot;
			String getStatus = "<Status>" + "<Router/>" + "<Interface name=\"USB1\"/>" + "</Status>";
			ReqRespHeader getconnectstateheader = new ReqRespHeader(req_get, op_status);
			sendRequest(getStatus, getconnectstateheader, getConnectionState);
			break;
		}
		}
	}

	/**
	 * Builds the firewall config from the firewall_default_config.txt asset and sends it as a
	 * config set, whose reply is collected until "</Config>" under setFirewallRules.
	 */
	private void setFirewallRulesBlocking(boolean isBlocking) throws IOException, SAXException,
			ParserConfigurationException
	{
		if (commander.isCancelled())
		{
			Log.d("@@@", "canceling in setFirewallRules");
			commander.notificationOfHangUp();
			return;
		}

		InputStream ins = XGateApplication.CONTEXT.getAssets().open("firewall_default_config.txt");
		String firewall_rules = Util.convertStreamToString(ins);
		if (isBlocking)
		{
			// The leading "." is a regex wildcard, so any character before "enabled">True"
			// matches; every enabled rule is turned off.
			firewall_rules = firewall_rules.replaceAll(".enabled\">True", ".enabled\">False");
		}
		
		UserAccount account = new UserAccount();
		int smtpPort = account.getPort();
		Log.d("@@@", "setting firewall rules mailPort=" + smtpPort);
		// Rule 11 is enabled and its start and end destination ports change from 9999 to the
		// account's port, for example 587 gives dest_port_start">587. This runs after the
		// block-all edit, so rules 11 and 22 end up enabled even in block-all mode.
		String firewall_rules11 = firewall_rules.replaceAll("filterRule\\[11\\].enabled\">False",
				"filterRule[11].enabled\">True");
		firewall_rules11 = firewall_rules11.replaceAll("filterRule\\[11\\].dest_port_start\">9999",
				String.format("filterRule[11].dest_port_start\">%d", smtpPort));
		firewall_rules11 = firewall_rules11.replaceAll("filterRule\\[11\\].dest_port_end\">9999",
				String.format("filterRule[11].dest_port_end\">%d", smtpPort));

		firewall_rules11 = firewall_rules11.replaceAll("filterRule\\[22\\].enabled\">False",
				"filterRule[22].enabled\">True");

		// remove newlines if exist
		firewall_rules11 = firewall_rules11.replaceAll("\r", "");
		// The body goes out on one line; datalength is its character count after this stripping.
		firewall_rules11 = firewall_rules11.replaceAll("\n", "");
		ReqRespHeader firewallHeader = new ReqRespHeader(req_set, op_config);
		sendRequest(firewall_rules11, firewallHeader, setFirewallRules);
	}

	/**
	 * Runs the action queued in nextSelectorToFire; the none value matches no branch and does
	 * nothing.
	 */
	private void performSelector(SelectorToFire selector) throws IOException, SAXException, ParserConfigurationException
	{
		if (selector == SelectorToFire.sendStatusToCommander)
		{
			sendStatusToCommander();
		}
		else if (selector == SelectorToFire.dialStateA)
		{
			dialStateA();
		}
		else if (selector == SelectorToFire.waitForConnection)
		{
			waitForConnection();
		}
		else if (selector == SelectorToFire.waitForDisconnect)
		{
			waitForDisconnect();
		}
		else if (selector == SelectorToFire.checkForReboot)
		{
			checkForReboot();
		}
	}

	private void dialStateA() throws IOException, SAXException, ParserConfigurationException
	{
		// Cleared so a later status reply with no new action queued is reported as a bad state.
		nextSelectorToFire = null;
		if (connectionState == GW_WAN_STATE_CONNECTED)
		{
			Log.d("@@@", "Already connected. Telling commander to start the background process, whichever it may be.");

			if (showDiagnostics) commander.appendLog("!!! We are already connected; will set firewall rules for proper mail/web access.");

			// When already connected and the firewall was set in an earlier session, the
			// configuration steps are skipped and the background process starts.
			if (XGateApplication.firewallIsSet == true)
			{
				Log.d("@@@", "spawning process");
				spawnProcess();
			}
			else
			{
				Log.d("@@@", "setting filters");
				// already connected, so the signal check in dialStateB must pass
				signal = CONNECTED_SIGNAL_VALUE;
				// Goes through the dial configuration and then setFilters, which sets the firewall
				// and reaches checkForReboot.
				dialStateB();
			}
		}
		else if (connectionState == GW_WAN_STATE_UNKNOWN)
		{
			Log.d("@@@", "connection state is unknown.");
			commander.appendLog("Connection state is unknown?");
			commander.notificationOfHangUp();
		}
		else
		{
			// Requests the SS and CS variables in that order; parseDiagnostics relies on that
			// order when it reads the first two Var elements.
			String getDiagnosticsStr = "<Diag>" + "<Interface name=\"USB1\" refresh=\"1\"><var name=\"SS\"/><var name=\"CS\"/></Interface>" + "</Diag>";
			ReqRespHeader diagHeader = new ReqRespHeader(req_get, op_diag);
			sendRequest(getDiagnosticsStr, diagHeader, getDiagnostics);
		}
	}

	/**
	 * Judges each status poll after the connect command, repeating the poll every four seconds
	 * until the state reaches connected, an attempt or idle limit is hit, or the state goes above
	 * connected.
	 */
	private void waitForConnection() throws IOException, SAXException, ParserConfigurationException
	{
		Log.d("@@@", "wait for connection, conn state " + connectionState);
		if (showDiagnostics) commander.appendLog("waiting for the connection to come up");
		
		// Once connecting has been seen (or was set by checkForReboot), a later idle state counts
		// toward the idle limit.
		if (connectionState == GW_WAN_STATE_CONNECTING)
		{
			bConnecting = true;
		}
		if (connectionState == GW_WAN_STATE_IDLE)
		{
			idleCount++;
		}
		// Polling continues while attempts are at most 9, the state is at most connected (negative
		// states included), and this is not the case of 10 or more idle polls during connecting.
		// For example, ten polls that all return connecting raise attempts to 10, and the eleventh
		// call gives up.
		if ((connectionAttempts <= 9) && (connectionState <= GW_WAN_STATE_CONNECTED) && (!(bConnecting && (connectionState == GW_WAN_STATE_IDLE) && (idleCount > 9))))
		{
			if (connectionState != GW_WAN_STATE_CONNECTED)
			{
			Log.d("@@@", "dispatching delayed getConnectionStatus");
				if (showDiagnostics) commander.appendLog("not yet connected, still waiting");
				connectionAttempts++;
				commander.appendLog("waiting for connection to go live, attempts to connect is " + connectionAttempts);
	
				Log.d("@@@", "pausing 4 seconds while getting conn state for net connection");
				try
				{
					// Blocks the calling thread; with the one-second pause in sendRequest each
					// poll takes about five seconds.
					Thread.sleep(4000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				String getinfo = "<Status>" + "<Router/>" + "<Interface name=\"USB1\"/>" + "</Status>";
				ReqRespHeader getconnectstateheader = new ReqRespHeader(req_get, op_status);
				sendRequest(getinfo, getconnectstateheader, getConnectionState);
			}
			else
			{
				// Connected: clearing the queued action ends the poll chain before the session is
				// either cancelled or handed to spawnProcess.
				nextSelectorToFire = null;
				bConnecting = false;
				if (commander.isCancelled())
				{
					commander.appendLog("Cancelling connection...");
					Log.d("@@@", "commander is canceled, hanging up the phone");
					HangUp();
				}
				else
				{
				commander.appendLog("connected to the net");
				isConnected = true;
				Log.d("@@@", "connected to the net.");
				spawnProcess();
				}
				return;
			}

		}
		else
		{
			Log.d("@@@", "unable to connect to the net");
			bConnecting = false;
			commander.appendLog("Unable to connect to the network, hanging up now!");
			commander.notificationOfHangUp();
		}
	}
	
	/**
	 * Reboots the AxcessPoint Wi-Fi if it reports that a reboot is needed, otherwise starts the connection.
	 */
	private void checkForReboot() throws IOException, SAXException, ParserConfigurationException
	{
		// Cancellation ends the session before a reboot or connect request is sent.
		if (commander.isCancelled())
		{
			Log.d("@@@", "canceling in checkForReboot");
			commander.notificationOfHangUp();
			return;
		}
	
		// The reboot reply is handled by the doReboot case, which only notifies the commander.
		if (needsReboot)
		{
			Log.d("@@@", "AxcessPoint Wi-Fi is rebooting");
			commander.appendLog("--> The AxcessPoint Wi-Fi is rebooting. Please try connecting again in one minute.");
			commander.appendLog("--> Note that connection to the AxcessPoint Wi-Fi hotspot will be lost which may require you to manually reconnect before attempting to dial");
			ReqRespHeader rebootHeader = new ReqRespHeader(req_set, op_reboot);
			sendRequest("", rebootHeader, doReboot);
		}
		else
		{
			Log.d("@@@", "Configuring the AxcessPoint Wi-Fi...");
			commander.appendLog("Configuring the AxcessPoint Wi-Fi");
			// Arms the idle limit in waitForConnection before the connect request goes out.
			bConnecting = true;
			String ifSet = "<Interface name=\"USB1\"/>";
			ReqRespHeader connectHeader = new ReqRespHeader(req_start, op_connect);
			sendRequest(ifSet, connectHeader, connectToNet);
		}
	}
	
	private void dialStateB() throws IOException, SAXException, ParserConfigurationException
	{
		// Connecting error (4) means the phone did not respond, so the session closes before any
		// configuration is sent.
		if (connectionState == GW_WAN_STATE_CONNECTING_ERROR)
		{
			Log.d("@@@", "The satellite phone is not responding.");
			commander.appendLog("\nThe satellite phone is not responding. Power the phone off and then on, and try again.");
			commander.notificationOfHangUp();
			disconnect();
			return;
		}
		else if ((signal) <= LOW_SIGNAL_CUTOFF_VALUE)
		{
			// Signal at or below 50 stops the session; for example 50 fails and 51 passes.
			Log.d("@@@", "low signal, " + this.signal);
			commander.appendLog("--> Signal strength of " + this.signal + " is not sufficient to sustain the connection, try again later.");
			commander.notificationOfHangUp();
			disconnect();
			return;
		}
		else
		{
			commander.appendLog("satellite phone signal level is " + this.signal);
			commander.appendLog("connecting to the phone");
			StringBuilder config = new StringBuilder();
			config.append("<Config>");
			// A dial script is included only for this app type; without an override the dialScript
			// variable is sent empty.
			if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM)
			{
				if (dialNumberOverridden)
				{
					// "&amp;" keeps the ampersand valid inside the XML body.
					config.append(String.format("<var name=\"dialScript\">AT\r\nAT &amp;F +CBST=71,0,1\r\nATDT%s\r\n</var>",dialno));
				}
				else
				{
					config.append("<var name=\"dialScript\"></var>");
				}
			}
			// Reconnect mode and login requirement come from application-wide settings.
			config.append(String.format("<var name=\"connectMode\">%d</var>", XGateApplication.IridiumWiFiReconnectMode));
			config.append(String.format("<var name=\"userLogin\">%s</var>", XGateApplication.IridiumWiFiRequireLogin ? "true" : "false"));
			config.append("</Config>");
			
			Log.d("@@@", "sending " + config);
			ReqRespHeader configHeader = new ReqRespHeader(req_set, op_config);
			sendRequest(config.toString(), configHeader, doDialScript);			
		}
	}
	
	// Checks that every Var in the dial script response reports "ok"
	private boolean parseDialScript(String data) throws ParserConfigurationException, IOException, SAXException
	{
		// Checks the reply to the dial configuration. Each Var's text is lowercased and compared
		// with "ok", so "OK" passes; a reply with no Var elements is accepted.
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));

		Document doc = db.parse(is);

		if (doc != null)
		{
			NodeList nl;
			nl = doc.getElementsByTagName("Var");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Node n = nl.item(i);
				// value is the result of the call
				// tag is the same string from the original call (path)
				String tag = n.getAttributes().getNamedItem("Name").getTextContent();
				String value = n.getTextContent().toLowerCase();
				if (!value.equals("ok"))
				{
					commander.appendLog(String.format("%s is not correct, error is '%s'", tag, value));
					commander.appendLog("closing connection; please try again as something is wrong but I don't know what!");
					Log.d("@@@", "value is not ok");
					commander.notificationOfHangUp();
					return false;
				}
			}
		}
		return true;
	}

	// Checks that every Var in the connect response reports "ok"; an empty response is accepted
	private boolean parseConnectingCommand(String data) throws ParserConfigurationException, IOException, SAXException
	{
		// An empty reply to the connect command counts as success without any XML parsing.
		if (StringUtils.isEmpty(data)) return true;
		
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));

		Document doc = db.parse(is);

		if (doc != null)
		{
			NodeList nl;
			nl = doc.getElementsByTagName("Var");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Node n = nl.item(i);
				// value is the result of the call
				// tag is the same string from the original call (path)
				String tag = n.getAttributes().getNamedItem("Name").getTextContent();
				String value = n.getTextContent().toLowerCase();
				if (!value.equals("ok"))
				{
					commander.appendLog(String.format("%s is not correct, error is '%s'", tag, value));
					commander.appendLog("closing connection; please try again as something is wrong but I don't know what!");
					Log.d("@@@", "value is not ok");
					commander.notificationOfHangUp();
					return false;
				}
			}
		}
		return true;
	}

	// Updates reboot, conn / dev state in the object so the UI can refresh
	private boolean parseConnectionState(String data) throws ParserConfigurationException, IOException, SAXException
	{
		// Resetting first ensures a failed parse never leaves the previous poll's reboot flag or
		// state in place.
		needsReboot = false;
		connectionState = GW_WAN_STATE_UNKNOWN;
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));

		Document doc = db.parse(is);

		String RebootNeededVal = null;
		String connectionStateVal = null;
		String DevStateVal = null;

		if (doc != null)
		{
			NodeList nl;
			// Only the first occurrence of RebootNeeded, ConnState and DevState is read.
			nl = doc.getElementsByTagName("RebootNeeded");
			if (nl.getLength() > 0)
			{
				Node n = nl.item(0);
				RebootNeededVal = n.getTextContent();
			}

			nl = doc.getElementsByTagName("ConnState");
			if (nl.getLength() > 0)
			{
				Node n = nl.item(0);
				connectionStateVal = n.getTextContent();
			}

			nl = doc.getElementsByTagName("DevState");
			if (nl.getLength() > 0)
			{
				Node n = nl.item(0);
				DevStateVal = n.getTextContent();
			}

		}

		Log.d("@@@", "RebootNeededVal=" + RebootNeededVal);
		Log.d("@@@", "connectionStateVal=" + connectionStateVal);
		Log.d("@@@", "DevStateVal=" + DevStateVal);
		// A missing RebootNeeded reports the state in status mode or hangs up in dial mode, then
		// closes the channel.
		if (RebootNeededVal == null)
		{
			Log.d("@@@", "Unable to get connection status");
			commander.appendLog("Can't get the connection state");
			if (getConnectionStatus)
			{
				sendStatusToCommander();
			}
			else
			{
				Log.d("@@@", "reboot is nil and !getConnectionStatus");
				commander.appendLog("closing connection; please try again");
				commander.notificationOfHangUp();
			}
			disconnect();
			return false;
		}
		if (connectionStateVal == null)
		{
			Log.d("@@@", "Unable to validate the connection status");
			if (showDiagnostics) commander.appendLog("unable to validate the connection state");
			commander.appendLog("Unable to check the connection state");
			commander.notificationOfHangUp();
			return false;
		}
		// Any value above 0 requests a reboot; for example "1" sets needsReboot and "0" clears it.
		needsReboot = Integer.parseInt(RebootNeededVal) > 0;
		connectionState = Integer.parseInt(connectionStateVal);
		deviceState = Integer.parseInt(DevStateVal);
		Log.d("@@@", "needsReboot=" + needsReboot + " connectionState =" + connectionState + " deviceState ="
				+ deviceState);
		if (showDiagnostics) commander.appendLog("device state is " + deviceState + ", conn state is " + connectionState + ", reboot state is " + needsReboot);
		// Device state 0 means no phone is attached, which ends the session even though the parse
		// succeeded.
		if (deviceState == 0)
		{
			Log.d("@@@", "no device connected?");
			commander.appendLog("There is no phone connected to the AxcessPoint Wi-Fi");
			commander.notificationOfHangUp();
			return false;
		}
		return true;
	}

	// Parse the diagnostics response: SS is the signal strength, CS the carrier status
	// Updates signal and carrier status in the object so the UI can refresh
	private boolean parseDiagnostics(String data) throws ParserConfigurationException, IOException, SAXException
	{
		// Reads signal and carrier from the first two Var elements of the diagnostics reply, in
		// the order dialStateA requested them.
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));

		Document doc = db.parse(is);

		String s_signal = null;
		String s_carrier = null;

		if (doc != null)
		{
			NodeList nl = doc.getElementsByTagName("Var");
			if (nl.getLength() > 0)
			{
				Node n = nl.item(0);
				s_signal = n.getTextContent();
				n = nl.item(1);
				s_carrier = n.getTextContent();
			}
		}

		if (s_signal == null || s_carrier == null)
		{
			if (showDiagnostics) commander.appendLog("diagnostics can't be retrieved, " + (s_signal == null ? "ss is nil" : "cs is nil"));
			return false;
		}

		// "invalid" signal text fails the parse before the integer conversion.
		if (s_signal.equals("invalid"))
		{
			if (showDiagnostics) commander.appendLog("cs is invalid");
			return false;
		}

		// For example, "UP" gives 0 and "DOWN" gives 1.
		carrier_status = !s_carrier.equals("UP") ? 1 : 0;
		signal = Integer.parseInt(s_signal);
		Log.d("@@@", String.format("signal value is %d, carrier state is %s", signal, s_carrier));
		if (showDiagnostics) commander.appendLog(String.format("signal value is %d, carrier state is %s", signal, s_carrier));
		return true;
	}

	/**
	 * Handles the Info reply. It extracts the salt, hardware address and First fields, builds the
	 * credential string, and sends it as the auth request whose reply is handled under
	 * authCredentials.
	 */
	void processAuthResponse(String data) throws ParserConfigurationException, IOException, SAXException
	{
		Log.d("@@@", "############# IN processAuthResponse");
		if (commander.isCancelled())
		{
			Log.d("@@@", "canceling in processAuthResponse");
			commander.notificationOfHangUp();
			return;
		}

		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));
		Document doc = db.parse(is);

		String Salt = null;
		String HWAddr = null;
		String First = null;

		if (doc != null)
		{
			NodeList nl;
			nl = doc.getElementsByTagName("Salt");
			if (nl.getLength() > 0)
			{
				Node n = nl.item(0);
				Salt = n.getTextContent();
			}

			nl = doc.getElementsByTagName("HWAddr");
			if (nl.getLength() > 0)
			{
				Node n = nl.item(0);
				HWAddr = n.getTextContent();
			}

			nl = doc.getElementsByTagName("First");
			if (nl.getLength() > 0)
			{
				Node n = nl.item(0);
				First = n.getTextContent();
			}
		}

		Log.d("@@@", "Salt=" + Salt);
		Log.d("@@@", "HWAddr=" + HWAddr);
		Log.d("@@@", "First=" + First);

		// All three fields are required; the log names the first missing one, checked in the order
		// Salt, HWAddr, First.
		if (Salt == null || HWAddr == null || First == null)
		{
			commander.appendLog("failed to get router information, " + (Salt==null ? "Salt is nil" : (HWAddr==null ? "HWAddr is nil" : "First is nil")));
			Log.d("@@@", "Failed to get router info");
			commander.notificationOfHangUp();
			disconnect();
			return;
		}

		// The router's own device password replaces the hardware-address default when one is set.
		macAddr = HWAddr;
		// default device password is the last six characters of the hardware address
		String password = HWAddr.substring(HWAddr.length() - 6);
		if (router.getDevicePassword() != null) password = router.getDevicePassword();

		// First holds three comma-separated integers: a flag (above 0 means first) followed by two
		// times. When dialing as a non-first client, a difference under 900 between the second and
		// third ends the session.
		String[] items = First.split(",");
		isFirst = Integer.parseInt(items[0]) > 0;
		int time2 = Integer.parseInt(items[1]);
		int time1 = Integer.parseInt(items[2]);
		// only validate this if we are about to fire a connection
		if (!getConnectionStatus && !isFirst && (time2 - time1) < 900)
		{
			commander.appendLog("Another device has control of the router");
			Log.d("@@@", "Another device has control of the router, time interval is " + (time2 - time1));
			commander.notificationOfHangUp();
			return;
		}

		String s = Salt + password;
		// The salt plus password is right-padded to 64 characters with character code 1; for
		// example a 4-character salt and 6-character password get 54 padding characters. Longer
		// strings are left unpadded, then hashed by Util.md5.
		s = StringUtils.rightPad(s, 64, (char) 1);
		String digeststr = Util.md5(s);
		// Credentials are the salt followed directly by the digest.
		String authArgs = "<Auth>" + "<Credentials>" + Salt + digeststr + "</Credentials>" + "</Auth>";
		ReqRespHeader authHeader = new ReqRespHeader(req_auth, op_none);
		sendRequest(authArgs, authHeader, authCredentials);
	}

	/**
	 * The dial direction starts the status-driven sequence through dial; any other direction goes
	 * straight to HangUp.
	 */
	private void doChat(String chat, DialChatDirection direction) throws IOException, SAXException,
			ParserConfigurationException
	{
		if (direction == DialChatDirection.IPDIAL_DIAL)
		{
			if (commander.isCancelled())
			{
				Log.d("@@@", "canceling in doChat");
				commander.notificationOfHangUp();
			}
			else
			{
				if (showDiagnostics) commander.appendLog("doing dial chat");
				Log.d("@@@", "doing chat");
				dial(chat);
			}
		}
		else
		{
			if (showDiagnostics) commander.appendLog("doing disconnect chat");
			HangUp();
		}
	}

	/**
	 * Queues the action for the status reply: status mode reports to the commander, dial mode
	 * continues in dialStateA.
	 */
	private void dial(String chatString) throws IOException, SAXException, ParserConfigurationException
	{
		if (getConnectionStatus)
		{
			nextSelectorToFire = SelectorToFire.sendStatusToCommander;
		}
		else
		{
			nextSelectorToFire = SelectorToFire.dialStateA;
		}

		String getStatus = "<Status>" + "<Router/>" + "<Interface name=\"USB1\"/>" + "</Status>";
		ReqRespHeader statusHeader = new ReqRespHeader(req_get, op_status);
		sendRequest(getStatus, statusHeader, getConnectionState);
	}

	/**
	 * The end request and its disconnect polling run first; the channel is then closed in the
	 * finally block, even if an IOException escapes.
	 */
	@Override
	public void HangUp() throws IOException
	{
		Log.d("@@@", "HANGING UP");
		try
		{
			hangUpThePhone();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		finally
		{
			disconnect();
		}
	}

	/**
	 * Reports state and device state to the commander and ends the session by closing the channel;
	 * this is the normal end of a getStatus chain.
	 */
	protected void sendStatusToCommander() throws IOException
	{
		commander.setStatus(connectionState, deviceState);
		disconnect();
	}

    /**
     * Closes the channel and selector and nulls both, so a second call only prints the stack
     * trace.
     */
    public void disconnect() throws IOException
    {
	   	// Prints the current call stack to standard error on every call.
	   	Thread.dumpStack();
    	if (socketChannel != null) socketChannel.close();
	  	if (selector != null) selector.close();
    	socketChannel = null;
    	selector=null;
    }
    
    /**
     * Actions that can follow a status reply, dispatched by performSelector.
     */
    private enum SelectorToFire
    {
        none,
        sendStatusToCommander,
        dialStateA,
        checkForReboot,
        waitForConnection,
        waitForDisconnect
    }
    
	/**
	 * Header of one message; sendRequest overwrites version, resultcode and datalength before
	 * writing, and the read loop fills all five fields in wire order.
	 */
	class ReqRespHeader
	{
		public int req;
		public int opcode;
		public int version;
		public int resultcode;
		public int datalength;

		ReqRespHeader(int r, int o)
		{
			version = 0;
			resultcode = 0;
			datalength = 0;
			req = r;
			opcode = o;
		}
	}
}
