/*
 * Brings a remote device's connection up or down by running a chat of text commands over a
 * non-blocking TCP channel to the router's ipdial host and port. logon and getStatus each open the
 * shared selector and socketChannel. logon then runs the dial chat (or the hang-up chat) on the
 * calling thread, while getStatus only reports status. doChat sends one command per line and
 * advances on each OK reply. On success it either spawns the session or, when a status check was
 * requested, starts a thread that confirms the mail server can be reached. Status goes to the
 * commander as connectionState and deviceState through sendStatusToCommander, which also closes
 * the channel and selector, so nothing may use them after that call.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class IpDialHayes extends IpDialBase {

	String connectionName = null;
	/**
	 * Commands of the chat in progress, in send order; doChat rebuilds the list on each call.
	 */
	ArrayList<String> currentChatSequence = new ArrayList<>();

	/**
	 * state_index is the position of the command now awaiting OK, and state_count is the number of
	 * commands; the chat ends when state_index reaches state_count.
	 */
	int state_index, state_count;

	public IpDialHayes(NetworkManager inCommander, XGateRouter inRouter) {
        super(inCommander, inRouter);
	}

    /**
     * Becomes true when a dial chat finishes, when the device reports a session already in
     * progress, or when the heartbeat reaches the mail server; HangUp uses it to choose between
     * running the hang-up chat and just closing.
     */
    boolean isConnected;
	Socket heartbeatSocket=null;

    @Override
    public boolean isConnected() {
        return isConnected;
    }

	/**
	 * Assigned only once, so sendHeartbeat starts at most one heartbeat thread per instance.
	 */
	HeartbeatThread heartbeatThread=null;

	@Override
	public void doDisconnect() {
		try {
			HangUp();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logon() throws IOException{
		String hostname = router.getIpdialno();
		int port = router.getIpdialport();

		if(showDiagnostics)
			commander.appendLog(String.format("logging into %s, port %d", hostname, port));

		// Clearing both flags makes doAfterLogon take the dial or hang-up path rather than the
		// heartbeat path.
		getConnectionStatus = false;
        isDisconnecting = false;
		selector = Selector.open();
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		// Registering for every valid op includes OP_CONNECT, so select can wake when the
		// non-blocking connect completes.
		socketChannel.register(selector, socketChannel.validOps());
		socketChannel.connect(new InetSocketAddress(hostname, port));

		long startTime = new Date().getTime();
		try {
			// Waits at most connect_timeout ms; if nothing becomes ready the selected-key set is
			// empty, didConnect stays false, and a select exception is only printed and ends the
			// same way.
			selector.select(connect_timeout);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("@@@", "TIME TO CONNECT -->" + (new Date().getTime()-startTime));

		Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		boolean didConnect = false;
		while (it.hasNext()) {
			SelectionKey selKey = it.next();
			// Remove key from set so we don't process it twice
			it.remove();

			try {
				// A finishConnect that throws (for example on a refused connection) cancels the
				// key in the catch, leaving didConnect false.
				if (selKey.isValid() && selKey.isConnectable()) {
					SocketChannel sChannel =  (SocketChannel) selKey.channel();

					//Complete the connection
					boolean success = sChannel.finishConnect();

					if (!success) {
						commander.appendLog("can't connect to host " + hostname);
						selKey.cancel();
						continue;
					}
					didConnect = true;
					deviceState = 1;
					commander.appendLog(String.format("connected to %s", hostname));			
                    // The chat runs synchronously here, so logon returns only after the dial or
                    // hang-up chat has ended.
                    doAfterLogon();
				}
			} catch (java.io.IOException e) {
                selKey.cancel();
			}
		}

		// If no key completed the connection, the channel and selector are closed before the error
		// is reported.
		if(!didConnect) {
			disconnect();
			commander.errorConnect();
			return;
		}
	}

    /**
     * Runs a heartbeat when a status check was requested, the hang-up chat when shutdownConnection
     * is set, and the dial chat otherwise.
     */
    protected void doAfterLogon() throws IOException {
        if (getConnectionStatus)
            sendHeartbeat();
        else if (shutdownConnection)
            doChat(DialChatDirection.IPDIAL_HANGUP);
        else
            doChat(DialChatDirection.IPDIAL_DIAL);
    }

	@Override
	public void getStatus() throws IOException{
		String hostname = router.getIpdialno();
		int port = router.getIpdialport();
		Log.d("@@@", "getting status for AT device");
		if(showDiagnostics)
			commander.appendLog(String.format("getting status for AT type device at %s", hostname));

		// Setting this makes a finished dial chat start the heartbeat instead of spawnProcess.
		getConnectionStatus = true;
		isDisconnecting = false;
		selector = Selector.open();
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.register(selector, socketChannel.validOps());
		socketChannel.connect(new InetSocketAddress(hostname, port));
		
		try {
			Log.d("@@@", "BEFORE SELECT");
			long startTime = new Date().getTime();
			selector.select(connect_timeout);
			Log.d("@@@", "TIME TO CONNECT -->" + (new Date().getTime()-startTime));
			Log.d("@@@", "2 AFTER SELECT cancelled -->" + commander.isCancelled());
		} catch (IOException e) {
			Log.d("@@@", "ERROR SELECT");
			e.printStackTrace();
		}

		// If the user cancelled during the connect wait and no hang-up is underway, hang up and
		// skip the rest.
		if(commander.isCancelled() &! isDisconnecting){
			HangUp();
			return;
		}
		Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		while (it.hasNext()) {
			SelectionKey selKey = it.next();
			Log.d("@@@", "GOT SELECT KEY -->" + selKey);
			// Remove key from set so we don't process it twice
			it.remove();

			try {
				if (selKey.isValid() && selKey.isConnectable()) {
					SocketChannel sChannel =  (SocketChannel) selKey.channel();

					//Complete the connection
					boolean success = sChannel.finishConnect();

					if (!success) {
						Log.d("@@@", "NO CONNECT");

						if(showDiagnostics)
							commander.appendLog(String.format("can't connect to device at %s", hostname));
						selKey.cancel();
						continue;
					}
					// Unlike logon, no chat is run here; status is reported next whether or not
					// the connect succeeded.
					commander.appendLog(String.format("connected to %s", hostname));			
				}
			} catch (java.io.IOException e) {
				e.printStackTrace();
				selKey.cancel();
			}
		}
	
		try{
			// The default hook sends the status and then closes the channel; any exception is only
			// logged.
			doPostConnectGetStatus();
		}catch(Exception e){
			e.printStackTrace();
			if(showDiagnostics)
				commander.appendLog(String.format("can't connect to device at %s", hostname));
        }
	}

	protected void doPostConnectGetStatus() throws IOException {
		sendStatusToCommander();
	}

	protected void sendHeartbeat() throws IOException {
		if (heartbeatThread==null) {
			heartbeatThread = new HeartbeatThread();
			heartbeatThread.start();
		}
	}

	protected class HeartbeatThread extends Thread {
		@Override
		public void run() {
			super.run();

			try {
				if(showDiagnostics)
					commander.appendLog("creating socket to mail server");

				UserAccount userAccount = new UserAccount();
				String hostname = userAccount.getServerName();
				int port = userAccount.getPort();

				if(showDiagnostics) 
					commander.appendLog(String.format("socketCommander logging onto server %s", hostname));

				connectionState = 1;

                sendStatusToCommander();
				if (heartbeatSocket == null) {
					heartbeatSocket = new Socket();
				} else {
					Log.d("@@@", "heartbeat socket exists?");
				}
				heartbeatSocket.connect(new InetSocketAddress(hostname, port), connect_timeout);

				if(!heartbeatSocket.isConnected()){
					commander.appendLog("can't connect to the mail server");
					connectionState = 0;

                    sendStatusToCommander();
                }else{
					connectionState = 2;
					isConnected=true;

					sendStatusToCommander();
					heartbeatSocket.close();
					heartbeatSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void HangUp() throws IOException {
		isDisconnecting = true;
		if(showDiagnostics)
			commander.appendLog(String.format("hanging up now"));

		Log.d("@@@@", "socketChannel.isConnected -->" + (socketChannel != null && socketChannel.isConnected()) + "<--");
		if(socketChannel != null && socketChannel.isConnected() && isConnected) {
			doChat(DialChatDirection.IPDIAL_HANGUP);
		}else if(socketChannel != null && socketChannel.isConnected())
			disconnect();
		
		else
			commander.notificationOfHangUp();
			
		Log.d("@@@", "DONE HANGUP !!!");

	}
	
	/**
	 * Value sent to commander.setStatus; this class sets 0, 1, 2 and 6.
	 */
	int connectionState;

	// Sends the space-separated chat commands one at a time, moving on after each OK
	public void doChat(DialChatDirection which) throws IOException{
		// ISO-8859-1 decodes each byte as one char, so a reply split across reads cannot break a
		// character.
		Charset charset = Charset.forName("ISO-8859-1");
		CharsetDecoder decoder = charset.newDecoder();

		if(showDiagnostics)
			commander.appendLog("starting chat (this may take a while)");

		String chat;
		if (which==DialChatDirection.IPDIAL_DIAL) {
			chat = router.getIpdialchat();
		} else {
			chat = router.getIpdischat();
			isDisconnecting = true;
		}

		if(chat.contains("$dialno")){
			if(showDiagnostics)
				commander.appendLog(String.format("replaced $dialno with %s", dialno));
			// For example, a chat of "DIAL$dialno" with dialno "5551234" becomes "DIAL5551234".
			chat = chat.replace("$dialno", dialno);
		}
		if(chat.contains("$localip")){
			String ipaddress = getIPAddress();
			if(showDiagnostics)
				commander.appendLog(String.format("replaced $localip with %s", ipaddress));
			chat = chat.replace("$localip", ipaddress);
		}
		
		Log.d("@@@@", "CHAR STR -->" + chat + "<--");
		
		// Commands are separated by single spaces, so "A B C" gives three commands, sent in order.
		String[] components = chat.split(" ");
		currentChatSequence = new ArrayList<>();
		for(String component: components)
			currentChatSequence.add(component);

		state_count = currentChatSequence.size();
		state_index = 0;
		// Only the first command is sent here; each later one is sent inside the loop once the
		// previous one gets OK.
		String cmd = currentChatSequence.get(state_index) + "\r\n";
		if(showDiagnostics)
			commander.appendLog(String.format("sent %s", currentChatSequence.get(state_index)));

		// Read-only interest makes select wake only when the device replies.
		socketChannel.register(selector, SelectionKey.OP_READ);
		socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));

		boolean needMore = false;
		String response=null;
		// The loop stops on cancel, except while disconnecting, so a hang-up chat still completes
		// after the user cancels.
		while(!commander.isCancelled() || isDisconnecting){
			Log.d("@@@", "BEFORE SELECT");
			selector.select(connect_timeout);

			Log.d("@@@", "3 AFTER SELECT cancelled -->" + commander.isCancelled());
			if(commander.isCancelled() &! isDisconnecting){
				HangUp();
				return;
			}
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			// An empty selected set means connect_timeout passed with no reply.
			if (!it.hasNext()){
				commander.appendLog("connection timed out");
				if(!isDisconnecting)
					HangUp();
				return;
			}
			SelectionKey selKey = it.next();
			// Remove key from set so we don't process it twice
			it.remove();
			ByteBuffer tmpbuf;
			String line=null;
			try {
				if (!selKey.isValid() || !selKey.isReadable()){}
				else{
					// At most 2048 bytes are read per wake-up; longer replies arrive over several
					// passes and are joined through needMore.
					tmpbuf = ByteBuffer.allocateDirect(2048);
					
					int numBytesRead = socketChannel.read(tmpbuf);
					// A read of -1 means the device closed the connection: close the channel, and
					// hang up unless a hang-up is already running.
					if(numBytesRead != -1){
						tmpbuf.flip();
						line = decoder.decode(tmpbuf).toString();				
					}else {
						try {
							socketChannel.close();
							commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?", state_index));
							Log.d("@@@", "at read timeout!");
							if(!isDisconnecting){
								HangUp();
							}
							return;
						} catch (Exception e) {						
							selKey.cancel();
							line = null;
						}
					}
				}
			} catch (Exception e) {
				selKey.cancel();
				line = null;
			}

			if(line!=null){
				// Trailing whitespace and formatting characters are removed before the reply is
				// checked for ERROR or OK.
				line = line.replaceAll("\\s+$", "");
				line = Util.removeFormattingCharacters(line);
				
				// needMore means the last fragment held neither OK nor ERROR, so fragments join;
				// for example "O" and then "K" give "OK".
				if(needMore)
					response = response + line;
				else
					response = line;
				needMore = false;
				
				if(showDiagnostics)
					commander.appendLog(String.format("got a response of -->%s<--", line));
				Log.d("@@@", "incoming response is " + response);

				// ERROR is checked first, so a reply holding both words counts as an error. A
				// "Session in progress" error is treated as already connected; any other error
				// hangs up a live session or else reports state 6.
				if(response.contains("ERROR")){
					if(response.contains("Session in progress")){
						commander.appendLog("The phone already is active.");
						connectionState = 2;
						isConnected=true;
						spawnProcess();
					}else {
						commander.appendLog("Recieved an error from the device");
						if(isConnected && !isDisconnecting)
							HangUp();
						else{
							connectionState = 6;
							sendStatusToCommander();
							commander.notificationOfHangUp();
						}
					}

					return;
				}else if(response.contains("OK")){
					
					// With three commands, OK to the first sends the second, OK to the second
					// sends the third with the waiting message, and OK to the third finishes the
					// chat.
					state_index++;					
					if(state_index<state_count){
						cmd = currentChatSequence.get(state_index) + "\r\n";
						if(showDiagnostics)
							commander.appendLog(String.format("sending %s", currentChatSequence.get(state_index)));

						socketChannel.register(selector, SelectionKey.OP_READ);
						socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
						
						if(state_index==state_count-1)
							commander.appendLog("waiting for the connection to go live");
					}else{
						
						// The end of a hang-up chat closes the channel and selector; the end of a
						// dial chat marks the line connected and then starts the heartbeat or the
						// session.
						if(isDisconnecting){
							if(showDiagnostics)
								commander.appendLog("disconnected");
							socketChannel.close();
							selector.close();
							socketChannel = null;
							
							commander.notificationOfHangUp();
						}else{
							commander.appendLog("connected to the device");
							isConnected = true;

							if (getConnectionStatus)
								sendHeartbeat();
							else
								spawnProcess();

						}
						Log.d("@@@@", "DONE DO CHAT");
						return;
					}					
				}else
					needMore = true;
			}
		}
		// Reached when the loop condition sees a cancel with no hang-up underway.
		HangUp();
	}

	
	/**
	 * Every status report also closes the channel and selector.
	 */
	protected void sendStatusToCommander() throws IOException {
		commander.setStatus(connectionState, deviceState);
		disconnect();
	}

	/**
	 * Prints the current stack trace to stderr, then closes and nulls the channel and selector, so
	 * the null checks in HangUp see no channel afterwards.
	 */
	private void disconnect() throws IOException{
		Thread.dumpStack();
		if (socketChannel != null) socketChannel.close();
		if (selector != null) selector.close();
		socketChannel = null;
		selector = null;
	}

}
