/*
 * Runs one client session with the gateway server over a non-blocking TCP socket, either for a
 * mail exchange or for a weather request, and moves compressed files in both directions. logon
 * connects and sends the login line. From then on, sendToServer stores the expected reply kind in
 * tag, and handleServerResponse reads one reply and dispatches on that tag, which itself calls the
 * next step (INI check and download, bundle upload, acknowledgement, second login, mail download
 * and import, weather download), so the whole session runs as one nested call chain. The chain
 * normally ends when the reply to BYE throws CompletedException, which unwinds back to logon. The
 * socket, selector, tag, bz2Files, transferFileSize and the checkpoints parsed from the login
 * reply are fields shared along this chain, while partial .bz2 files on disk carry restart state
 * between sessions.
 */
package com.zalvania.xgate.network;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropAppender;
import mireka.pop.store.MaildropRepository;
import mireka.transmission.LocalMailSystemException;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

public class SocketCommander
{
    /**
     * Progress marker kept in the public status field. Within this class only postingToServer
     * (sendFiles), fetchingFromServer (receiveMail) and loggingOff (goodBye, disconnect) are
     * assigned. receiveMail reads loggingOff to skip the xget request once the connection has been
     * torn down.
     */
    public enum ConnectionStatus
    {
        noStatus,
        loggingOn,
        postingToServer,
        fetchingFromServer,
        loggingOff
    }
    
    //tags telling handleServerResponse which reply is expected
    private final static int noResponseNeeded = 0;
    /**
     * handleServerResponse has cases for logon, logoff, logoffAck, sentFile, ackSend, repeatLogon,
     * downloadingNetINI and serverCommandReceive. Any other tag, such as serverReset sent by
     * StartConnection, reaches the default case, where the reply is read and only logged.
     * noResponseNeeded tells sendToServer not to read a reply at all.
     */
    private final static int unconnected = 10;
    private final static int logon = 11;
    private final static int serverCommandSend = 12;
    private final static int sentFile = 13;
    private final static int ackSend = 14;
    private final static int repeatLogon = 15;
    private final static int serverCommandReceive = 16;
    private final static int receivingFile = 17;
    private final static int ackReceived = 18;
    private final static int logoff = 19;
    private final static int logoffAck = 20;
    private final static int requestNetINI = 100;
    private final static int downloadingNetINISize = 101;
    private final static int downloadingNetINI = 102;
    private final static int serverReset = 200;
    private final static int serverResetACK = 201;
    private final static int moveToBigMail = 300;
    
    /**
     * Callback target for log lines, progress fractions and completion notices. It is also the
     * source of the mode (mail, weather, web) and of the cancellation flag that steer the chain.
     */
    private NetworkManager commander;
    public ConnectionStatus status;
    private XGateRouter router = null;
    private SocketChannel socketChannel = null;
    /**
     * One selector serves connect, read and write readiness. Registering the same channel with it
     * again only replaces the interest set of the existing key, so steps re-register for the event
     * they wait on next.
     */
    private Selector selector = null;
    /**
     * Encodes the command lines written to the socket. CharsetEncoder.encode reports unmappable
     * characters by throwing, so a user name or password outside ISO-8859-1 makes the write fail
     * with a CharacterCodingException.
     */
    private CharsetEncoder enc = Charset.forName("ISO-8859-1").newEncoder();
    
    private String userName = null;
    private String userPassword = null;
    private UserAccount userAccount = null;
    /**
     * The reply kind expected next. sendToServer and beginSendingFile write it, and only the
     * switch in handleServerResponse reads it, so it must be set before the read that it labels.
     */
    private int tag = 0;
    /**
     * Outbound .bz2 files listed by sendFiles. Only element 0 is uploaded, and the ackSend handler
     * names it in its log lines, so the list must not be empty when that reply arrives.
     */
    private ArrayList<File> bz2Files=null;
    /**
     * Byte count of the current transfer, reused in both directions. It holds the outbound file
     * length in sendFile, the size field of the download header in parseIncomingHeader, or the
     * number after wx_data in the weather reply.
     */
    private int transferFileSize = 0;
    private int lastByteCountReceived;
    private int runningTransferTotal = 0;
    private boolean ignoreError;
    private boolean webMode = false;
    /**
     * Set only by processWeatherOutputFile once the weather output has been decompressed, and
     * passed to the completion callback by doHandleSendReceiveWeather.
     */
    private boolean weatherRequestSuccess = false;
    private boolean showDiagnostics;
    /**
     * Set by goodBye before BYE is sent, so it is true even if that send then fails.
     */
    private boolean connectionSuccess = false;
    private boolean skipACKCheck;

    //Execution process parameters
    private long m_ServerCheckPoint;
    /**
     * Field 5 of the login reply. getINIFile compares it with csum of the local INI file to decide
     * whether to download a new one.
     */
    private int m_ServerIniCheckSum;
    /**
     * Field 4 of the login reply. sendFile compares it with csum of the pending outbound file, and
     * a match skips the upload as already delivered.
     */
    private int m_ClientPreviousDownloadCheckSum;
    /**
     * Field 3 of the login reply. It decides whether a receive step runs, may be overwritten by
     * the count in the download header, and stretches the wait time during downloads.
     */
    private int m_ServerNumberOfEmails;
    /**
     * Field 2 of the login reply: how many bytes of the outbound file the server already holds.
     * sendFile and beginSendingFile start from this offset, and compressOutgoingMail sets it to 0
     * when it builds a new bundle.
     */
    private int m_ClientCheckPoint;
    
    /**
     * Both timeouts are in milliseconds, converted from the router's seconds in the constructor. A
     * value of 0 makes Selector.select wait without limit.
     */
    private int ipTransferTimeout;
    private int ipConnectionTimeout;
    /**
     * Sent after the version in the login line; web mode replaces the router type with 99.
     */
    private int connectionType;
    /**
     * Chunk size for uploads and the send buffer size requested from the socket. doAfterLogon may
     * replace it with what the system reports, and beginSendingFile falls back to another size
     * when it is 0.
     */
    private int bufLen;
    /**
     * Set after the server acknowledges an upload, so the next logon reply in mail mode goes
     * straight to receiving instead of starting the INI check and upload again.
     */
    private boolean bRepeatedLogin;

    /**
     * Reports false before logon has opened a channel and after disconnect, which sets the channel
     * field to null.
     */
    public boolean isConnected() {
        if (socketChannel == null) {
            return false;
        }
        return socketChannel.isConnected();
    }

    /**
     * Only wakes a blocked select so it returns at once, usually with no ready keys. Whether the
     * session then stops depends on commander.isCancelled, which handleServerResponse, sendFiles,
     * sendFile and compressOutgoingMail check. During an upload wait, the empty key set is treated
     * as a send failure and the connection is closed.
     */
    public void cancel() {
        try {
            if (selector != null) {
                selector.wakeup();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Delete the outbound .bz2 files
     */
    public static void DeleteOutboundRestartFile() {
        ArrayList<File> files = filesByModDate();
        for (File file : files) {
            Log.d("@@@","DELETE BZFILE FILE -->" + file.getName());
            // The result of delete is not checked. A file left behind still counts as a pending
            // bundle, since compressOutgoingMail skips building a new one while any outbound .bz2
            // exists.
            file.delete();
        }
    }

    /**
     * Removes the .bz2 files in the inbound directory, such as the partial inbound.eml.bz2, so
     * receiveMail finds no partial download to resume from. The decompressed inbound.eml is kept.
     */
    public static void DeleteInboundRestartFile() {

        final File folder = new File(Config.MAIL_INBOUND_BZ2_DIR);
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.getName().endsWith(".bz2")) {
                fileEntry.delete();
            }
            
        }
    }
    
    /**
     * delete all the restart files
     */
    public static void DeleteRestartFiles() {
        DeleteInboundRestartFile();
        DeleteOutboundRestartFile();
    }

    //retrieves all bz2 files from the outbound mail directory
    public static ArrayList<File>
    filesByModDate() {
            File dir = new File(Config.MAIL_OUTBOUND_BZ2_DIR);
            ArrayList<File> files = new ArrayList<>();

            for (final File fileEntry : dir.listFiles()) {
                Log.d("@@@","FILE TO SEND -->" + fileEntry.getName() + "<--");
                if (fileEntry.getName().endsWith(".bz2")) {
                    files.add(fileEntry);
                }
            }
            
            return files;
        }

    /**
     * Same .bz2 filter applied to the weather outbound directory. sendFiles treats an empty result
     * as a weather file already received and logs off.
     */
    public static ArrayList<File> weatherFilesByModDate() {
        File dir = new File(Config.WEATHER_OUTBOUND_DIR);
        ArrayList<File> files = new ArrayList<>();

        for (final File fileEntry : dir.listFiles()) {
            Log.d("@@@","FILE TO SEND -->" + fileEntry.getName() + "<--");
            if (fileEntry.getName().endsWith(".bz2")) {
                files.add(fileEntry);
            }

        }

        return files;
    }

    /**
     * Only reads settings; nothing touches the network until a doHandle method runs. Router
     * timeouts are in seconds and become milliseconds, e.g. an ipxferto of 30 gives 30000 ms. Web
     * mode overrides the connection type with 99.
     */
    public SocketCommander(NetworkManager commander, XGateRouter router, boolean web) {
        this.commander = commander;
        this.router = router;
        this.webMode = web;
        this.userAccount = new UserAccount();
        this.showDiagnostics = this.userAccount.isShowDiagnosticMessages();
        this.ipTransferTimeout = router.getIpxferto() * 1000;
        this.ipConnectionTimeout = router.getIpconto() * 1000;
        this.userName = userAccount.getUsername();
        this.userPassword = userAccount.getPassword();
        Log.d("@@@",String.format("connect timeout is %d, transfer timeout is %d", 
                this.ipConnectionTimeout,
                this.ipTransferTimeout));
        connectionType = router.getRouterType();
        if (this.webMode) {
            connectionType = 99;
        }
        this.bufLen = router.getIpbufsz();
        Log.d("@@@","bufLen =" + this.bufLen);
        if (showDiagnostics) {
            commander.appendLog(String.format("ipconto is %d, ipxferto is %d", this.ipConnectionTimeout,this.ipTransferTimeout));
        }
        bRepeatedLogin = false;
    }

    /**
     * Runs the whole mail session synchronously inside logon. An Exception escaping it is printed,
     * and completion is reported with true whether or not one was thrown.
     */
    public void doHandleSendReceiveMail() {
        try {
            logon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        commander.didCompleteSendReceiveMail(true);
    }

    /**
     * Like the mail variant, but the result passed on is weatherRequestSuccess, which stays false
     * unless the weather output was downloaded and decompressed.
     */
    public void doHandleSendReceiveWeather() {
        try {
            logon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        commander.didCompleteSendReceiveWeather(weatherRequestSuccess);
    }

    /**
     * Opens a fresh selector and channel, starts a non-blocking connect and waits up to
     * ipConnectionTimeout for it. When the connect key is ready, finishConnect completes it and
     * doAfterLogon runs the entire session inside this loop; CompletedException from the logoff
     * reply is the normal way out. If no key was ready, or the connect failed, the channel is
     * closed and errorConnect is called.
     */
    private void logon() throws IOException, CompressorException {
        String hostname = Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip();
        Log.d("@@@","hostname -->" + Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip());
        int port = userAccount.getPort();
        
        if (showDiagnostics) {
            commander.appendLog("socketCommander logging onto server "+ hostname + ":" + port);
        }

        // Create a non-blocking socket channel

        selector = Selector.open();
        
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
        // A SocketChannel's valid operations are connect, read and write, so the select below
        // wakes on connect completion. sendToServer later narrows the interest to reads.
        socketChannel.register(selector, socketChannel.validOps());

        socketChannel.connect(new InetSocketAddress(hostname, port));

        //wait for the connect to complete
        long connectTimeStart = (new Date()).getTime();
        try {
            // An IOException here is only printed; the empty key set that follows then leads to
            // the failed-connect path below.
            selector.select(ipConnectionTimeout);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        long connectTimeEnd = (new Date()).getTime();
        Log.d("@@@","TIME TO CONNECT -->" + (connectTimeEnd-connectTimeStart));
        // Get list of selection keys with pending events
        Iterator<SelectionKey> iter = selector.selectedKeys().iterator();

        boolean didConnect = false;

        while (iter.hasNext()) {
            // Get the selection key
            SelectionKey selKey = iter.next();
            Log.d("@@@","IN LOOP");
            // Remove it from the list to indicate that it is being processed
            iter.remove();

            try {
                if (selKey.isValid() && selKey.isConnectable()) {
                    // Get channel with connection request
                    SocketChannel sChannel = (SocketChannel) selKey.channel();
                    // In non-blocking mode, finishConnect returns false while the connect is still
                    // pending and throws if the connection failed. The IOException handler below
                    // turns a throw into a cancelled key.
                    boolean success = sChannel.finishConnect();
                    if (!success) {
                        // An error occurred; handle it
                        commander.appendLog("connectToHost failed in socketCommander: "+ hostname);
                        // Unregister the channel with this selector
                        selKey.cancel();
                        continue;
                    }
                    didConnect = true;
                    commander.appendLog(String.format("connected to %s on port %d", hostname, port));

                    try {
                        doAfterLogon();
                    }
                    catch(CompletedException e) {
                        Log.d("@@@","DID COMPLETE!");
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                selKey.cancel();
            }
        }

        Log.d("@@@","didConnect -->" + didConnect);

        if (!didConnect) {
            disconnect();
            commander.errorConnect();
            return;
        }

    }

    /**
     * Sets tag before writing so the reply goes to the right case, switches the channel to read
     * interest, and writes the command in a single write call. Unless the tag is noResponseNeeded,
     * it then reads one reply through handleServerResponse, so the call returns only after every
     * step that reply triggers has finished or thrown.
     */
    private void sendToServer(String cmd,int itag) throws IOException,CompressorException,CompletedException {
        // Convert command to bytes with the ISO-8859-1 encoder.
              
        if (showDiagnostics) {
            commander.appendLog("sending command -->"+maskPassword(cmd)+"<--");
        }
        tag = itag;
        socketChannel.register(selector, SelectionKey.OP_READ);
        socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
        if (itag != noResponseNeeded) {
            handleServerResponse();
        }
    }

    //keeps the account password out of the diagnostic log
    private String maskPassword(String text) {
        // An empty password is passed over because String.replace with an empty target would
        // insert the mask between every character. With password pw, "login bob pw ..." is logged
        // as "login bob ******** ...".
        if (userPassword == null || userPassword.isEmpty()) {
            return text;
        }
        return text.replace(userPassword, "********");
    }
    
    /**
     * TCP_NODELAY sends the short command lines without waiting to coalesce them. When the system
     * reports a larger send buffer than requested, the request is halved and bufLen takes the
     * reported value. For example, bufLen 8192 reported as 16384 leads to a request of 4096; if
     * that is reported as 8192, bufLen becomes 8192 and sets the upload chunk size.
     */
    private void doAfterLogon() throws IOException,CompressorException,CompletedException {
        socketChannel.socket().setTcpNoDelay(true);
        if (this.bufLen > 0) {
            int socketSendBufferSize = socketChannel.socket().getSendBufferSize();
            socketChannel.socket().setSendBufferSize(this.bufLen);
            int actualSocketSendBufferSize = socketChannel.socket().getSendBufferSize();
            Log.d("@@@",String.format("setSendBufferSize: %d - getSendBufferSize: %d",this.bufLen,actualSocketSendBufferSize));
            if (actualSocketSendBufferSize > this.bufLen) {
                this.bufLen = this.bufLen / 2;
                socketChannel.socket().setSendBufferSize(this.bufLen);
                actualSocketSendBufferSize = socketChannel.socket().getSendBufferSize();
                Log.d("@@@", "Adjusting buffer size to match system: " + actualSocketSendBufferSize );
                this.bufLen = actualSocketSendBufferSize;

            }
        }

        // The reply is read under the logon tag. Its handler uses bRepeatedLogin to tell a first
        // login from the one repeated after an upload.
        String cmd = String.format("login %s %s a%s %d 0\r\n",this.userName,this.userPassword,XGateApplication.VERSION,this.connectionType);
        sendToServer(cmd, logon);
    }
    
    /**
     * Waits once for readability within ipTransferTimeout, reads at most 2048 bytes in a single
     * read, and takes the text before the first blank line as the reply. Bytes that arrived after
     * that blank line are kept in overflowBuffer and written first by the download cases, since
     * they are the start of the file. The reply is then handled according to tag, and most cases
     * go on to the next protocol step themselves.
     */
    private void handleServerResponse() throws IOException,CompressorException,CompletedException
    {
        String debugMarker = "===== HERE 1";
        String SEPARATOR = "\r\n\r\n";
        String HEADER_PATTERN = "\\r\\n\\r\\n";
        int READ_BUFFER_SIZE = 2048;
        Charset charset = Charset.forName("ISO-8859-1");
        CharsetDecoder decoder = charset.newDecoder();
        String line;
        int numBytesRead;
        boolean needMore = false;
        boolean done;
        int totalRead;
        File inboundFile;
        FileChannel fileChannel;
        ByteBuffer tmpbuf;
        String response = null;
        ByteBuffer overflowBuffer = null;
        
        
        boolean didGetOk = false;

        // Checked before and after the wait so that a wakeup from cancel() returns quietly instead
        // of being reported as a read failure.
        if (commander.isCancelled()) {
            Log.d("@@@","commander.isCancelled -->" + commander.isCancelled());
            return;
        }
        Log.d("@@@","1 BEFORE SELECT Timeout-->" + ipTransferTimeout);
        selector.select(ipTransferTimeout);
        Log.d("@@@","1 AFTER SELECT cancelled -->" + commander.isCancelled());
        if (commander.isCancelled()) {
            return;
        }
        Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
        
        // No key: the server did not answer within the transfer timeout.
        if (!iter.hasNext()) {
            commander.appendLog(String.format("Failed to read data from the device at step %d, disconnecting.", tag));
            disconnect();
            return;
        }

        // Get the selection key
        SelectionKey selKey = iter.next();
        
        // Remove it from the list to indicate that it is being processed
        iter.remove();
        
        try {

            if (selKey.isValid() && selKey.isReadable()) {
                tmpbuf = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
                numBytesRead = socketChannel.read(tmpbuf);

                // A return of -1 means the server closed the connection. Only the channel is
                // closed here; the selector and status are left as they are.
                if (numBytesRead == -1) {
                    socketChannel.close();
                    commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?", tag));
                    Log.d("@@@","at read timeout!");
                    return;
                }

                Log.d("@@@","BUFFER POSITION BEFORE FLIP -->" + tmpbuf.position());
                // Flipping makes the range from 0 to the count just read readable, and decode then
                // consumes it.
                tmpbuf.flip();
                Log.d("@@@","BUFFER POSITION AFTER FLIP -->" + tmpbuf.position());

                String tmpline = decoder.decode(tmpbuf).toString();


                // String.split drops trailing empty strings, so a reply that ends exactly at the
                // blank line yields one element and counts as having no overflow.
                String[] outercomponents = (tmpline.split(HEADER_PATTERN));

                if (outercomponents.length > 1 && outercomponents[1].length() > 0) {
                    Log.d("@@@","incoming command HAS OVERFLOW");
                    int len = tmpline.length()-1;
                    Log.d("@@@","incoming command starts with: " + tmpline.substring(0,Math.min(len, 100)));
                    // Character offsets equal byte offsets because ISO-8859-1 maps each byte to
                    // one char. Decoding left the buffer's position at its limit, so it must be
                    // moved back; a reply of 4 characters puts the position at 8, and the later
                    // write starts with the first file byte.
                    overflowBuffer = tmpbuf;
                    // Position the buffer just past the header separator.
                    int pos = SEPARATOR.length() + outercomponents[0].length();
                    overflowBuffer.position(pos);
                    Log.d("@@@","OVERFLOW BUFFER POSITION -->" + overflowBuffer.position());

                }
                else {
                    Log.d("@@@","incoming command NO OVERFLOW");
                    overflowBuffer = null;
                }
                line = outercomponents[0];
            }
            else {
                line = null;
            }
        }
        catch(Exception ex) {
            selKey.cancel();
            line = null;

        }

        if (line != null) {
            line = line.replace("\\s+$","");

            line = Util.removeFormattingCharacters(line);
            if (needMore) {
                response = response + line;
            }
            else {
                response = line;
            }

            Log.d("@@@","1 incoming response is -->" + line + "<--");
            didGetOk = true;
        }
        
        if (didGetOk) {

            Log.d("@@@","response is -->" + response + "<--");
            
            switch(tag)
            {
                // On a good login reply, web mode stops here and the chain returns without BYE. A
                // repeated login in mail mode goes straight to receiving or logging off, a
                // repeated login in weather mode does nothing further, and any other login starts
                // the first-login sequence in StartConnection. A failed reply closes the
                // connection and reports completion.
                case logon:
                    if (parseLoginReply(response)) {
                        commander.appendLog("Logged onto the server.");
                        if (this.commander.isWebMode()) {
                            Log.d("@@@","DONE WEB MODE");
                        }
                        else {
                            //mail mode after the outgoing mail has already been sent
                            if (this.bRepeatedLogin && this.commander.isSendReceiveMailMode()) {
                                Log.d("@@@","we've logged in once already and sent, now just receive mail");
                                if (m_ServerNumberOfEmails > 0) {
                                    receiveMail();
                                } else {
                                    commander.appendLog("no incoming mail");
                                    goodBye();
                                }
                            }
                            //weather mode after the request has already been sent
                            else if (this.bRepeatedLogin && this.commander.isSendReceiveWeatherMode()) {
                                Log.d("@@@","we've logged in once already and sent weather request, now just receive it");
                            }
                            else {
                                StartConnection();
                            }
                        }
                    }
                    else {
                        this.disconnect();
                        commander.notificationOfCompletedTransfer();
                    }
                    break;
                    
                case logoff:
                    Log.d("@@@","logoff");
                    break;
                    
                // Any reply to BYE lands here. The exception thrown after the notices passes
                // through the nested calls (goodBye rethrows it) up to the catch in logon.
                case logoffAck:
                    Log.d("@@@","logoff ack, we are done with the server");
                    disconnect();
                    commander.appendLog("connection closed");
                    if (commander.isSendReceiveWeatherMode() && !commander.isCancelled()) {
                        commander.appendLog("Please hit the Back button to go back to the Weather screen");
                    }
                    commander.notificationOfCompletedTransfer();
                    commander.notificationOfLogoff();
                    throw new CompletedException("did disconnect");
                    
                    
                case sentFile:
                    Log.d("@@@","sentFile data: " + response);
                    break;
                    
                // Reply after an upload. An ACK anywhere in it means the mail bundle was accepted:
                // the queue and bundle are deleted, and the same login line is sent again to get a
                // fresh reply with the mail count. A wx_data reply carries the size of the weather
                // output; anything else is logged as a failed send without closing the connection.
                case ackSend:
                    Log.d("@@@","data (ackSend) is "+ response);
                    
                    if (parseSendAck(response).equals("ACK")) {
                        //delete the sent files and log in again for the receive step
                        Log.d("@@@",String.format("file %s was successfully sent",bz2Files.get(0).getName()));
                        
                        commander.appendLog("messages were successfully sent to the server");
                        deleteOutgoingFiles();
                        bRepeatedLogin = true;
                        Log.d("@@@","repeating login for receive state");
                        
                        String cmd =  String.format("login %s %s a%s %d 0\r\n",this.userName,this.userPassword,XGateApplication.VERSION,this.connectionType);
                        sendToServer(cmd, logon);
                    }
                    else if (parseSendAck(response).equals("WX_DATA")) {

                        // The size is the text after the first space; a reply of "wx_data 5321"
                        // gives 5321. Any further text after the number makes parseInt throw.
                        transferFileSize = Integer.parseInt(response.substring(response.indexOf(" ") + 1));

                        Log.d("@@@",String.format("weather input file %s was successfully sent",bz2Files.get(0).getName()));
                        Log.d("@@@",String.format("weather output file  of size %s was prepared on the server",transferFileSize));
                        commander.appendLog("Getting the weather file from the server (size: " + transferFileSize + " B)");

                        // Create channel for writing into the local file

                        int read_iterations = (int) Config.roundUp(transferFileSize, 500L);
                        Log.d("@@@","TOTAL READ ITERATIONS -->" + read_iterations);

                        done = false;
                        totalRead = 0;

                        String inboundFileName = this.getInboundWeatherFilePath(true);
                        inboundFile = new File(inboundFileName);

                        // Overwritten, not appended: a retried request downloads the whole file
                        // again, so a partial output.JSON.bz2 from a lost link is dropped.
                        fileChannel = new FileOutputStream(inboundFile, false).getChannel();
                        boolean didError = false;

                        try {
                            //write out if in overflow handling from previous read
                            if (overflowBuffer != null) {
                                // Bytes that came in the same read as the reply are the start of
                                // the file. If they already cover the whole size, the loop below
                                // never runs.
                                int overflowwrite = fileChannel.write(overflowBuffer);
                                Log.d("@@@","WROTE OVERFLOW BYTES -->" + overflowwrite);
                                totalRead += overflowwrite;
                                done = totalRead >= transferFileSize;
                            }

                            // Each pass re-registers read interest, waits, reads at most 500 bytes
                            // and appends them to the file.
                            for (int ii=1;!done ;ii++) {

                                commander.setMailProgress( ((float)totalRead) / transferFileSize);

                                tmpbuf = ByteBuffer.allocateDirect(500);

                                socketChannel.register(selector, SelectionKey.OP_READ);

                                // The wait grows with the mail count: with a 30000 ms timeout and
                                // 250 messages it is max(30000, 75000) = 75000 ms, and with 0
                                // messages it stays at 30000 ms.
                                selector.select((long) Math.max(ipTransferTimeout,ipTransferTimeout * m_ServerNumberOfEmails / 100.0));

                                Set<SelectionKey> selectedKeys = selector.selectedKeys();

                                // With no key, the partial file stays on disk, didError keeps it
                                // from being processed, and the connection is closed.
                                if (selectedKeys.size() == 0) {
                                    Log.d("@@@", "timed out receiving weather, save what we've got for later...");
                                    commander.appendLog(String.format("Failed to read data from the device while getting weather file, disconnecting."));
                                    done = true;
                                    didError = true;
                                    this.disconnect();
                                } else {
                                    Iterator<SelectionKey> itr = selectedKeys.iterator();

                                    while (itr.hasNext()) { //should only be one

                                        SelectionKey key = itr.next();

                                        if (key.isValid() && key.isReadable()) {
                                            numBytesRead = socketChannel.read(tmpbuf);

                                            // If the end of the stream has been reached, close and stop
                                            if (numBytesRead == -1) {
                                                socketChannel.close();
                                                commander.appendLog(String.format("Failed to read data from the device while getting file"));
                                                Log.d("@@@", "at read timeout!");
                                                return;
                                            }

                                            tmpbuf.flip();
                                            fileChannel.write(tmpbuf);
                                            totalRead += numBytesRead;
                                            Log.d("@@@", "TOTAL READ BYTES -->" + numBytesRead);

                                            if (totalRead >= transferFileSize) {
                                                done = true;
                                            }
                                        }
                                        itr.remove();
                                    }
                                }
                            }
                        } finally

                        {
                            // Close the file channel

                            fileChannel.close();
                            // The progress bar is reset in finally, so a failed read still clears
                            // it.
                            commander.setMailProgress((float)0);
                        }

                        Log.d("@@@","TOTAL WEATHER INBOUND FILE -->" + inboundFile.length());

                        if (!didError) {
                            commander.appendLog("Done downloading the weather output file");

                            processWeatherOutputFile();
                        }
                    }
                    else {
                        // No disconnect or BYE follows in this branch; the chain simply returns
                        // with the connection still open.
                        String errorMsg = String.format("file %s failed to send",bz2Files.get(0));
                        commander.appendLog(errorMsg);
                        String serverResponse = String.format("server response was %s",response);
                        commander.appendLog(serverResponse);
                        commander.notificationOfCompletedTransfer();
                    }

                    break;
                    
                // A login reply read under this tag resumes the upload through sendFiles when it
                // parses.
                case repeatLogon:
                    Log.d("@@@","repeat logon reply is " + response);
                    //log on to server previously logged into and ready to receive message
                    if (parseLoginReply(response)) {
                        this.sendFiles();
                    }
                    else {
                        Log.d("@@@","failed to repeat logon?");
                        String errorMsg = String.format("failed to continue logon to server?");
                        commander.appendLog(errorMsg);
                        commander.notificationOfCompletedTransfer();
                    }
                    break;

                // Reply to xini: the compressed INI length as decimal text, e.g. "2048", followed
                // by that many bytes. They overwrite any earlier compressed INI file, in reads of
                // up to 2048 bytes. The length is parsed inside the try, so the file channel is
                // closed in finally even for a malformed number.
                case downloadingNetINI:
                {
                    done = false;
                    String readTimeOutMsg = "at read timeout!";
                    Charset asciiCharset = Charset.forName("US-ASCII");
                    decoder = asciiCharset.newDecoder();
                    totalRead = 0;

                    String iniCompressedFileName = Config.getIniCompressedFilePath();
                    inboundFile = new File(iniCompressedFileName);

                    fileChannel = new FileOutputStream(inboundFile, false).getChannel();
                    boolean didError = false;

                    try {

                        final int fileLength = Integer.parseInt(response);
                        Log.d("@@@", "INI FILE LENGTH -->" + fileLength);

                        //write out if in overflow handling from previous read
                        if (overflowBuffer != null) {
                            int overflowwrite = fileChannel.write(overflowBuffer);
                            Log.d("@@@", "WROTE OVERFLOW BYTES FOR INI FILE-->" + overflowwrite);
                            totalRead += overflowwrite;
                            done = totalRead >= fileLength;
                        }

                        while (!done) {
                            Log.d("@@@", "===== TOP OF INI READ");
                            tmpbuf = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);

                            Log.d("@@@", debugMarker);

                            socketChannel.register(selector, SelectionKey.OP_READ);
                            Log.d("@@@", "===== HERE 2");
                            selector.select(ipTransferTimeout);
                            Log.d("@@@", "===== HERE 3");
                            Set<SelectionKey> selectedKeys = selector.selectedKeys();
                            Log.d("@@@", "===== HERE 4");


                            // On a timeout, didError keeps processNetINI from running, so the
                            // upload step that follows it is skipped too and the chain returns.
                            if (selectedKeys.size() == 0) {
                                Log.d("@@@", "timed out receiving, save what we've got for later");
                                commander.appendLog(String.format("Failed to read data from the device while getting file, disconnecting."));
                                done = true;
                                didError = true;
                                this.disconnect();

                            } else {
                                Log.d("@@@", debugMarker);
                                Iterator<SelectionKey> itr = selectedKeys.iterator();

                                while (itr.hasNext()) {
                                    SelectionKey key = itr.next();
                                    Log.d("@@@", "\tTOP OF KEY ITERATOR -->" + key);

                                    if (key.isValid() && key.isReadable()) {
                                        numBytesRead = socketChannel.read(tmpbuf);

                                        Log.d("@@@", " numBytesRead -->" + numBytesRead);

                                        // If the end of the stream has been reached, close and stop

                                        if (numBytesRead == -1) {
                                            socketChannel.close();
                                            commander.appendLog(String.format("Failed to read data from the device while getting file"));
                                            Log.d("@@@", readTimeOutMsg);
                                            return;
                                        }

                                        try {
                                            tmpbuf.flip();
                                            totalRead += numBytesRead;
                                            Log.d("@@@", "BEFORE WRITE INI totalRead=" + totalRead + " fileLength=" + fileLength);

                                            fileChannel.write(tmpbuf);

                                            Log.d("@@@", "AFTER WRITE INI");

                                            if (totalRead >= fileLength) {
                                                done = true;
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.d("@@@", "\tBOTTOM OF KEY ITERATOR -->" + key);
                                    itr.remove();
                                }
                            }
                            Log.d("@@@", "\tBOTTOM OF WHILE");
                        }
                    }
                    finally {
                        // Close the file channel

                        fileChannel.close();
                    }
                    Log.d("@@@", "NEW INI FILE -->" + inboundFile.length());
                    if (!didError)
                    {
                        // processNetINI decompresses the new INI, reloads the routers and
                        // continues with sendFiles, so the session goes on only after a complete
                        // download.
                        processNetINI();
                    }
                    break;
                }

                // Reply to xget: a "name size count" header, then the compressed mail. Data is
                // appended to inbound.eml.bz2 because receiveMail asked the server to start at the
                // length of the partial file already there. totalRead counts only this session's
                // bytes and is compared with the header size. The file bytes come from
                // overflowBuffer and the socket, not from receiveHeader.
                case serverCommandReceive:
                {
                    StringBuffer receiveHeader = new StringBuffer();
                    boolean hasMail = parseIncomingHeader(response, receiveHeader);
                    if (hasMail) {

                        commander.appendLog(String.format("server has sent %d message(s)", m_ServerNumberOfEmails));
                        Log.d("@@@", "transferFileSize -->" + transferFileSize);

                        commander.appendLog(String.format("incoming file size is %d.", transferFileSize));

                        int read_iterations = (int) Config.roundUp(transferFileSize, 500L);
                        Log.d("@@@", "TRANSFER FILE SIZE -->" + transferFileSize);
                        Log.d("@@@", "TOTAL READ ITERATIONS -->" + read_iterations);

                        done = false;
                        totalRead = 0;

                        String inboundFileName = this.getInboundFilePath(true);
                        inboundFile = new File(inboundFileName);

                        fileChannel = new FileOutputStream(inboundFile, true).getChannel();
                        boolean didError = false;

                        try {

                            //write out if in overflow handling from previous read
                            if (overflowBuffer != null) {
                                int overflowwrite = fileChannel.write(overflowBuffer);
                                Log.d("@@@", "WROTE OVERFLOW BYTES -->" + overflowwrite);
                                totalRead += overflowwrite;
                                done = totalRead >= this.transferFileSize;
                            }

                            for (int ii = 1;!done ;ii++) {

                                commander.setMailProgress(((float) totalRead) / transferFileSize);
                                tmpbuf = ByteBuffer.allocateDirect(500);
                                socketChannel.register(selector, SelectionKey.OP_READ);

                                selector.select((long) Math.max(ipTransferTimeout,ipTransferTimeout * m_ServerNumberOfEmails / 100.0));

                                Set<SelectionKey> selectedKeys = selector.selectedKeys();

                                if (selectedKeys.size() == 0) {
                                    Log.d("@@@", "timed out receiving, save what we've got for later");
                                    commander.appendLog(String.format("Failed to read data from the device while getting file, disconnecting."));
                                    done = true;
                                    didError = true;
                                    this.disconnect();
                                    break;

                                } else {

                                    Iterator<SelectionKey> itr = selectedKeys.iterator();

                                    while (itr.hasNext()) { //should only be one

                                        SelectionKey key = itr.next();

                                        if (key.isValid() && key.isReadable()) {
                                            numBytesRead = socketChannel.read(tmpbuf);

                                            // If the end of the stream has been reached, close and stop
                                            if (numBytesRead == -1) {
                                                socketChannel.close();
                                                commander.appendLog(String.format("Failed to read data from the device while getting file"));
                                                Log.d("@@@", "at read timeout!");
                                                return;
                                            }
                                            tmpbuf.flip();

                                            fileChannel.write(tmpbuf);
                                            totalRead += numBytesRead;

                                            Log.d("@@@", "READ BYTES -->" + numBytesRead);
                                            Log.d("@@@", "TOTAL READ BYTES -->" + totalRead);

                                            if (totalRead >= this.transferFileSize) {
                                                done = true;
                                            }
                                        }
                                        itr.remove();
                                    }
                                }
                            }
                        } finally {
                            // Close the file channel
                            fileChannel.close();
                            commander.setMailProgress((float)0);
                        }

                        Log.d("@@@", "TOTAL INBOUND FILE -->" + inboundFile.length());

                        // processInboundFile runs only after the full size has arrived; after a
                        // timeout, the partial file remains for the next session to resume.
                        if (!didError)
                        {
                            processInboundFile();
                        }
                    }
                    else {

                        // parseIncomingHeader also returns false for a zero size or for a header
                        // it could not split into three fields. Here these cases are told apart
                        // only by whether the count is 0.
                        if (m_ServerNumberOfEmails == 0) {
                            Log.d("@@@","no messages to receive");

                            commander.appendLog("no incoming mail");
                        }
                        else {
                            Log.d("@@@","failed to parse header " + response);
                            commander.appendLog("failed to parse the server command");
                        }

                        disconnect();
                        commander.notificationOfCompletedTransfer();
                    }
                }
                    break;
                    
                default:
                    Log.d("@@@",String.format("data for tag %d is %s",tag, response));
                    break;
            }
            
            
            
        }
        
        
    }

    /**
     * Decompresses the downloaded bzip2 INI into the INI path, deletes the compressed copy,
     * reloads routers through Config.loadRouters, and continues with sendFiles. That is the same
     * step getINIFile takes when the checksums match.
     */
    private void processNetINI() throws IOException, CompressorException,CompletedException {
        File decompressed;
        File toDecompress;
        InputStream is;
        FileOutputStream os;
        String iniCompressedFileName = Config.getIniCompressedFilePath();
        String iniFileName = Config.getIniFilePath();

        toDecompress = new File(iniCompressedFileName);
        decompressed = new File(iniFileName);
        is =  new FileInputStream(toDecompress);
        CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream(CompressorStreamFactory.BZIP2,is);
        os = new FileOutputStream(decompressed);
        IOUtils.copy(in,os);
        is.close();
        os.close();

        toDecompress.delete();

        Config.loadRouters();

        sendFiles();

    }

    /**
     * Decompresses inbound.eml.bz2, copies the result to incoming1.eml in temporary storage and
     * deletes the compressed file, so a later session has nothing to resume from. The copy starts
     * with an index: one line per message whose first character is a digit and whose second
     * space-separated field is the message size in bytes, ended by the first line not starting
     * with a digit. Each message is then read by byte offset and either imported into the local
     * maildrop or, when it has an X-BigMail header, written out as a key file. The ACK is sent
     * only if no exception stops this loop.
     */
    private void processInboundFile() throws IOException,CompressorException,CompletedException
    {
        File toDecompress;
        File decompressed;
        InputStream is;
        FileOutputStream os;

        String bz2FileName = getInboundFilePath(true);
        String eml1FileName = getInboundFilePath(false);


        toDecompress = new File(bz2FileName);
        Log.d("@@@","Processing inbound file");
        decompressed = new File(eml1FileName);
        is =  new FileInputStream(toDecompress);
        CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream(CompressorStreamFactory.BZIP2,is);
        os = new FileOutputStream(decompressed);
        IOUtils.copy(in,os);
        is.close();
        os.close();
        Log.d("@@@","Decompressed inbound file");

        InputStream emlin = new FileInputStream(eml1FileName);
        OutputStream emlfile = new FileOutputStream(Config.TMP_STORAGE_DIR + "incoming1.eml");
        copyFile(emlin,emlfile);
        Log.d("@@@","Copied inbound file");


        toDecompress.delete();

        // Split the decompressed file into messages and import them.
        Log.d("@@@","Parsing .eml files");
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(Config.TMP_STORAGE_DIR + "incoming1.eml"));
            String str;
            int totalread = 0;
            ArrayList<Integer> bytesForEmails = new ArrayList<>();
            Pattern headerPattern = Pattern.compile("(\\d+)");

            while((str = br.readLine()) != null)
            {
                Log.d("@@@","str -->" + str + "<--");

                //Check if line read begins with a number
                if (str.matches("^\\d.*")) {
                    // readLine strips the line ending, so 2 is added back per index line, which
                    // assumes CRLF endings. With index lines "1 512" and "2 300", the offset
                    // reaches 14 here.
                    totalread += str.length() + 2;
                    String header = str;
                    Log.d("@@@", "header -->" + header);
                    String[] headerComponents = header.split(" ");

                    // A line with no space throws ArrayIndexOutOfBoundsException, which the outer
                    // catch handles. No message is imported then, and no ACK is sent.
                    Matcher m = headerPattern.matcher(headerComponents[1]);
                    if (m.matches()) {
                        int bytesForEml = Integer.parseInt(m.group(1));
                        Log.d("@@@", "bytesForEml -->" + bytesForEml);
                        bytesForEmails.add(new Integer(bytesForEml));
                    }
                    else {
                        Log.d("@@@", "NO MATCH");
                    }
                }
                else
                {
                    break;
                }
            }
            br.close();

            UserAccount userAccount = new UserAccount();
            FileInputStream infile = new FileInputStream(Config.TMP_STORAGE_DIR + "incoming1.eml");
            FileChannel fileChannel = infile.getChannel();

            Charset charset = Charset.forName("ISO-8859-1");
            CharsetDecoder decoder = charset.newDecoder();

            Iterator<Integer> iterator = bytesForEmails.iterator();

            // This 2 covers the line that ended the index, counted as an empty CRLF line, so 14
            // becomes 16. The first message is then read from byte 16 for 512 bytes, and the
            // second from byte 528.
            totalread += 2;
            while (iterator.hasNext()) {

                int bytesForEml = iterator.next();
                Log.d("@@@", "read bytesForEml -->" + bytesForEml);

                StringBuffer emlbuffer = new StringBuffer();
                ByteBuffer tmpbuf = ByteBuffer.allocateDirect(bytesForEml);
                // The positional read leaves the channel position alone. A return of -1 at end of
                // file ends the loop, and a short read near the end yields a shorter message.
                int numBytesRead = fileChannel.read(tmpbuf,totalread);
                totalread += numBytesRead;

                if (numBytesRead > 0) {
                    Log.d("@@@", "2 read -->" + numBytesRead);
                    tmpbuf.flip();

                    String data = decoder.decode(tmpbuf).toString();
                    emlbuffer.append(data);
                    Log.d("@@@", "emlbuffer -->" + emlbuffer + "<--");
                    Properties props = new Properties();
                    Session session = Session.getInstance(props);


                    // Re-encoding the ISO-8859-1 text gives back the original bytes, because that
                    // charset maps all 256 byte values one to one.
                    MimeMessage mimeMessage = new MimeMessage(session, new ByteArrayInputStream(emlbuffer.toString().getBytes(charset)));
                    System.out.println("Subject : " + mimeMessage.getSubject());
                    System.out.println("From : " + InternetAddress.toString(mimeMessage.getFrom()));
                    System.out.println("--------------");
                    System.out.println("Body : " + mimeMessage.getContent());

                    //check for bigmail
                    Enumeration mimeHeaders = mimeMessage.getAllHeaders();
                    // A message carrying X-BigMail is not imported. Each X-BigMail header is
                    // written to BIGMAIL_IN_DIR as a file named after the text before its first
                    // semicolon plus .eml, holding the header value and a newline; e.g. "k1;rest"
                    // becomes k1.eml. Keys containing a path separator or NUL are skipped.
                    String headers[] = mimeMessage.getHeader("X-BigMail");

                    if (headers != null && headers.length > 0) {
                        Log.d("@@@","FOUND BIGMAIL -->" + headers[0]);
                        while(mimeHeaders.hasMoreElements() ) {
                            Header header = (Header) mimeHeaders.nextElement();
                            System.out.println("MIME Header: " + header.getName() + "= " + header.getValue());
                            if (header.getName().equals("X-BigMail")) {
                                String key[] = header.getValue().split(";");
                                if (!isPlainFileName(key[0])) {
                                    Log.d("@@@","BIGMAIL KEY IS NOT A FILE NAME -->" + key[0]);
                                    continue;
                                }
                                FileOutputStream bigMailFile = new FileOutputStream(Config.BIGMAIL_IN_DIR + key[0] + ".eml");
                                String dataToWrite = header.getValue() + "\n";
                                bigMailFile.write(dataToWrite.getBytes());
                                bigMailFile.close();
                                Log.d("@@@","WROTE BIGMAIL -->" + Config.BIGMAIL_IN_DIR + key[0] + ".eml");
                            }
                        }
                    }
                    else {
                        // Ordinary messages are appended to the maildrop named after the account's
                        // user name.
                        importMail(userAccount.getUsername(),mimeMessage);
                    }
                }
                else {
                    break;
                }
            }
            infile.close();
        }
        catch(Exception e)
        {

            // A parse or import failure stops the remaining messages and skips the ACK, so the
            // server keeps the mail and sends it again at the next download.
            e.printStackTrace();
            commander.appendLog("failed to import the incoming mail");
            goodBye();
            return;
        }


        // The ACK is sent once the import loop has run through, and goodBye follows.
        String ack = "ACK\r\n";
        if (showDiagnostics) {
            commander.appendLog("sending command -->"+ack+"<--");
        }
        // Written directly rather than through sendToServer, so tag stays unchanged and no reply
        // is read before goodBye sends BYE.
        socketChannel.write(enc.encode(CharBuffer.wrap(ack)));
        Log.d("@@@","ack sent for received compressed file");

        goodBye();
    }

    /**
     * Decompresses output.JSON.bz2 into output.JSON in the weather inbound directory, then deletes
     * both the downloaded archive and the uploaded input.JSON.bz2. A later sendFiles in weather
     * mode therefore finds no request to resend unless a new input.JSON has been written. It then
     * stores the current time in UTC as ISO 8601 text under last_update_time_utc, clears the
     * update flag when it is 1, marks the request successful and logs off.
     */
    private void processWeatherOutputFile() throws IOException,CompressorException,CompletedException
    {
        File toDecompress;
        File decompressed;
        InputStream is;
        FileOutputStream os;

        Log.d("@@@","PROCESSING THE WEATHER OUTPUT FILE");
        commander.appendLog("Processing the weather output file");

        String bz2FileName = getInboundWeatherFilePath(true);
        String eml1FileName = getInboundWeatherFilePath(false);


        toDecompress = new File(bz2FileName);
        Log.d("@@@","COMPRESSED WEATHER OUTPUT FILE SIZE: " + toDecompress.length());
        decompressed = new File(eml1FileName);


        is =  new FileInputStream(toDecompress);
        CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream(CompressorStreamFactory.BZIP2,is);
        os = new FileOutputStream(decompressed);
        IOUtils.copy(in,os);
        is.close();
        os.close();

        toDecompress.delete();

        File input_json_bz2 = new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON.bz2");
        input_json_bz2.delete();

        commander.appendLog("Weather output file decompressed (size: " + decompressed.length() + " B)");

        Log.d("@@@","DECOMPRESSED WEATHER OUTPUT FILE NAME: " + eml1FileName);
        Log.d("@@@","DECOMPRESSED WEATHER OUTPUT FILE SIZE: " + decompressed.length());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
        sharedPref.getBoolean("use_gmt", false);
        DateTimeZone zone = DateTimeZone.UTC;
        DateTime lastUpdatedDateTime;
        lastUpdatedDateTime = (new DateTime());

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_update_time_utc", lastUpdatedDateTime.withZone(zone).toString(ISODateTimeFormat.dateTime()));
        editor.commit();

        // An absent flag reads as 1 and is then stored as 0.
        int state_of_update = sharedPref.getInt("update", 1);
        if (state_of_update == 1) {
            editor.putInt("update", 0);
            Log.v("MainWeatherActivity", "Update flag set to 0");
            editor.commit();
        }

        weatherRequestSuccess = true;
        goodBye();

    }

    public boolean getConnectionSuccess() {
        return this.connectionSuccess;
    }

    public void setConnectionSuccess(boolean connectionSuccess) {
        this.connectionSuccess = connectionSuccess;
    }

    /**
     * Borrows the maildrop from a repository rooted at POP_MAIL_DIR, streams the message into an
     * appender and commits it. On an I/O or messaging failure, the appender is rolled back and the
     * exception rethrown, which stops processInboundFile's loop. Once borrowed, the maildrop is
     * released through finally.
     */
    private void importMail(String maildropName, Message mimeMessage) throws LocalMailSystemException, IOException, MessagingException {
        File messageBox =new File(Config.POP_MAIL_DIR);
        MaildropRepository repository = new MaildropRepository();
        repository.setDir(messageBox);
        Maildrop maildrop = repository.borrowMaildrop(maildropName);

        try {
            MaildropAppender appender = maildrop.allocateAppender();
            try {
                OutputStream outputStream = appender.getOutputStream();
                mimeMessage.writeTo(outputStream);
                appender.commit();
            } catch (IOException e) {
                appender.rollback();
                throw e;
            } catch (MessagingException e) {
                appender.rollback();
                throw e;
            }
        }
        finally {
            repository.releaseMaildrop(maildrop);
        }



    }
    
    /**
     * Parses "name size count": "srv 8123 4" sets transferFileSize to 8123 and returns true for 4
     * messages. A size of 0 means nothing to receive. A count of -1 marks a restart in the middle
     * of a file and is accepted only when a server checkpoint exists; otherwise the server's count
     * replaces the login count, and true means at least one message. Text passed from
     * handleServerResponse already stops before the first blank line, so on that path nothing is
     * appended to overflow.
     */
    private boolean parseIncomingHeader(String header, StringBuffer overflow) {
        Log.d("@@@","incoming header is " + header);
        //handle the case where the header and some data have arrived in the one read event and are in the buffer
        String[] outercomponents = (header.split("\\r\\n\\r\\n"));

        if (outercomponents.length > 1 && outercomponents[1].length() > 0) {
            overflow.append(outercomponents[1]);

            Log.d("@@@", "incoming header HAS OVERFLOW");
        } else {
            Log.d("@@@", "incoming header NO OVERFLOW");
        }

        //parse out server/client values
        String[] components = (outercomponents[0].split(" "));

        // Anything other than exactly three space-separated fields is rejected. A non-numeric size
        // or count makes parseInt throw NumberFormatException.
        if (components.length != 3) {
            Log.d("@@@", "components are wrong");
            commander.appendLog("unable to parse server response " + outercomponents[0]);
            return false;
        }

        String serverName = components[0];
        transferFileSize = Integer.parseInt(components[1]);
        int numberOfMessages = Integer.parseInt(components[2]);

        Log.d("@@@", String.format("download header has name %s, size %d, message count %d", serverName, transferFileSize, numberOfMessages));

        //correctness check on the numbers

        //Done, nothing left to receive
        if (transferFileSize == 0) {
            return false;
        }

        // A restart returns before m_ServerNumberOfEmails and runningTransferTotal are updated.
        if (numberOfMessages == -1) {
            if (m_ServerCheckPoint == 0) {
                Log.d("@@@", "something's wrong? numberOfMessages says restart download, checkpoint says not to?");
                commander.appendLog("Inconsistent state, aborting transfer and resetting. Try again.");
                return false;
            } else {
                Log.d("@@@", "this is a midfile restart");
                return true;
            }
        }

        //the server's count wins if it differs from the login reply
        if (numberOfMessages != m_ServerNumberOfEmails) {
            Log.d("@@@", String.format("mismatch between m_ServerNumberOfEmails (%d) and numberOfMessages (%d)", m_ServerNumberOfEmails, numberOfMessages));
            m_ServerNumberOfEmails = numberOfMessages;
        }
        runningTransferTotal = (int) m_ServerCheckPoint;
        return m_ServerNumberOfEmails > 0;
    }
    
    /**
     * A stored reset request is removed before xsvrrst is sent, so it is sent once even if that
     * exchange fails. Its reply is read under serverReset and only logged, and the client
     * checkpoint is cleared so the upload that follows starts at byte 0. The INI check then leads
     * into sendFiles.
     */
    private void StartConnection() throws IOException,CompressorException,CompletedException {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        String RESET_KEY = "resetServer";
        String resetRequest = sharedPref.getString("resetServer",null);

        if (resetRequest != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(RESET_KEY);
            editor.commit();
            String resetserver = "xsvrrst\n";
            sendToServer(resetserver,serverReset);
            m_ClientCheckPoint = 0;
        }

        getINIFile();
    }

    /**
     * Only records the request in shared preferences; StartConnection sends it after the next
     * first login.
     */
    public void resetServer() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        String RESET_KEY = "resetServer";
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(RESET_KEY,"resetServer");
        editor.commit();
    }

    /**
     * Drops outbound bundles and partial downloads and queues a server reset. It then sends a
     * control message made of "move " and the SIZE_LIMITS entry at the account's inbound limit
     * index.
     */
    public void undoBigMailTransfer() {
        resetOutboundQueue();
        DeleteInboundRestartFile();
        resetServer();

        //set the xgate size back to the original limit

        int i = userAccount.getLimitInbound();
        String strMail = "move ";
        strMail += Config.SIZE_LIMITS[i];

        Util.sendControlMessage(strMail,strMail);
    }
    
    public void resetOutboundQueue() {
        DeleteOutboundRestartFile();
        resetServer();
    }

    /**
     * Compares csum of the local INI file with field 5 of the login reply. On a mismatch, xini is
     * sent and its reply handler downloads the file and goes on to sendFiles; on a match,
     * sendFiles runs directly. The log line after sendToServer is written only after that whole
     * chain returns, and not at all if the chain ends in CompletedException.
     */
    private void getINIFile() throws IOException,CompressorException,CompletedException {
        String iniFileName = Config.getIniFilePath();
        File iniFile = new File(iniFileName);
        long crc = csum(iniFile);
        Log.d("@@@","INI CHECKSUM m_ServerIniCheckSum=" + m_ServerIniCheckSum);
        Log.d("@@@","INI CHECKSUM crc=" + crc);

        if (crc != m_ServerIniCheckSum)
        {
            String cmd = "xini\r\n";
            sendToServer(cmd,downloadingNetINI);
            commander.appendLog("sending -->"+cmd);
        }
        else {
            this.sendFiles();
        }
    }
    
    /**
     * Sends BYE under logoffAck, whose handler closes the connection, sends the notices and throws
     * CompletedException; that exception passes straight through here. Any other exception gets
     * the same cleanup before it is rethrown. If no reply to BYE arrives in time,
     * handleServerResponse only disconnects and returns, so goodBye returns normally without the
     * logoff notices.
     */
    public void goodBye() throws IOException,CompressorException,CompletedException {
        String mServerType = "mail";
        if (commander.isSendReceiveWeatherMode()) {
            mServerType = "weather";
        }

        Log.d("@@@","logging off the "+mServerType+" server");

        if (showDiagnostics) {
            commander.appendLog("logging off the "+mServerType+" server");
        }
        status = ConnectionStatus.loggingOff;

        connectionSuccess = true;

        String cmd = "BYE\n";
        try {
            sendToServer(cmd,logoffAck);
        }
        catch(CompletedException e) {
            throw e;
        }
        catch(Exception e) {
            Log.d("@@@","Exception on sending Bye to server");
            disconnect();
            commander.appendLog("connection closed");
            if (commander.isSendReceiveWeatherMode() && !commander.isCancelled()) {
                commander.appendLog("Please hit the Back button to go back to the Weather screen");
            }
            commander.notificationOfCompletedTransfer();
            commander.notificationOfLogoff();
            throw e;
        }
    }
    
    
    /**
     * No reply is read here. sendToServer still switches the channel to read interest, and any
     * answer stays in the socket until the next read.
     */
    public void heartbeat() throws IOException,CompressorException,CompletedException {

        Log.d("@@@","sending heartbeat to server");
        
        if (showDiagnostics) {
            commander.appendLog("sending heartbeat to server");
        }
        String cmd = "hrtb\n";
        sendToServer(cmd,noResponseNeeded);
        
    }
    
    /**
     * Case-sensitive substring tests, with ACK checked first, so a reply containing both words
     * counts as ACK.
     */
    private String parseSendAck(String response) {
        if (response.contains("ACK")) {
            return "ACK";
        }
        else if (response.contains("wx_data")){
            return "WX_DATA";
        }
        return "ERR";
    }

    /**
     * In mail mode a bundle is built unless one is still pending; in weather mode input.JSON is
     * compressed. The matching .bz2 list is then taken, only its first file is uploaded, and that
     * upload's acknowledgement drives the rest. With nothing to upload, the session moves on to
     * receiving if the login reply reported mail, or logs off. goodBye normally ends by throwing
     * CompletedException, so statements after its calls run only when it returns.
     */
    private void sendFiles() throws IOException,CompressorException,CompletedException {
        Log.d("@@@","IN SEND FILES");
        if (commander.isSendReceiveMailMode()) {
            compressOutgoingMail();
            this.bz2Files = filesByModDate();
        }
        if (commander.isSendReceiveWeatherMode()) {
            compressOutgoingWeather();
            this.bz2Files = weatherFilesByModDate();
            if (this.bz2Files.size() == 0) {
                commander.appendLog("no weather file to send, it was most likely already received)");
                goodBye();
            }
        }
        
        if (commander.isCancelled()) {
            goodBye();
            return;
        }
        
        if (showDiagnostics) {
            commander.appendLog("sending compressed file(s)");
        }
        status = ConnectionStatus.postingToServer;
        
        if (bz2Files!= null && bz2Files.size()>0) {
            
            File fileToSend = bz2Files.get(0);
            sendFile(fileToSend);
            
        }
        else {
            commander.appendLog("No outbound mail");
            
            if (m_ServerNumberOfEmails > 0) {
                Log.d("@@@", "receiving");
                receiveMail();
            }
            else {
                Log.d("@@@","nothing to receive");
                commander.appendLog("No inbound mail");
                goodBye();
            }
        }
        
    }
    
    /**
     * The upload is skipped when the server holds no partial upload, reported a previous checksum,
     * and that checksum equals csum of this file. In that case the outbound files are deleted and
     * the session goes on to receive or log off. Otherwise a header command announces the bytes
     * still to send, and beginSendingFile follows with the raw file, with no reply read in
     * between. A 10000-byte file with a client checkpoint of 4000 sends "xsend client.x.bz2 6000
     * 1", or "wx 6000" in weather mode.
     */
    private void sendFile(File fileToSend) throws IOException,CompressorException,CompletedException {

        if (commander.isCancelled()) {
            goodBye();
            return;
        }

        //This could be a duplicate file?
        if (!skipACKCheck && m_ClientCheckPoint == 0 && m_ClientPreviousDownloadCheckSum > 0) {
            long checksumvalue = csum(fileToSend);
            Log.d("@@@", String.format("m_ClientCheckPoint: %d, m_ClientPreviousDownloadCheckSum: %d, checksumvalue: %d",
                    m_ClientCheckPoint,
                    m_ClientPreviousDownloadCheckSum,
                    checksumvalue));

            if (checksumvalue == m_ClientPreviousDownloadCheckSum) {
                Log.d("@@@", "delayed ACK or identical message");  //NO resend

                deleteOutgoingFiles();
                m_ClientPreviousDownloadCheckSum = 0;

                if (m_ServerNumberOfEmails > 0) {
                    receiveMail();
                }
                else {
                    goodBye();

                }

                return;
            }
        }

        if (commander.isSendReceiveWeatherMode()) {
            commander.appendLog("sending weather request to the server");
        }
        else {
            commander.appendLog("sending messages to server");
        }
        boolean bRestart = false;
        if (m_ClientCheckPoint > 0) {
            bRestart = true;
        }
        transferFileSize = (int) fileToSend.length();
        // A bundle under 40 bytes is treated as invalid: the outbound .bz2 files are deleted and
        // the session logs off.
        if (transferFileSize < 40) {
            Log.d("@@@", "invalid file size?");
            DeleteOutboundRestartFile();
            goodBye();
            return;
        }
        Log.d("@@@","sending file of size " + transferFileSize);
        commander.appendLog("sending file of size: " + transferFileSize + "B");
        lastByteCountReceived = -1;
        
        // A checkpoint at or past the end of the file means the whole file is sent again without
        // the restart flag.
        if (m_ClientCheckPoint >= transferFileSize) {
            m_ClientCheckPoint = 0;
            bRestart = false;
        }
        
        int sendingSize = transferFileSize - m_ClientCheckPoint;
        Log.d("@@@",String.format("Sending mail size = %d bytes (original size %d)", sendingSize,transferFileSize));
        String cmd = String.format("xsend client.x.bz2 %d %d\r\n",sendingSize,(bRestart ? 1 : 0));

        if (commander.isSendReceiveWeatherMode()) {
            cmd = String.format("wx %d\r\n", sendingSize);
        }
        
        sendToServer(cmd,noResponseNeeded);
        beginSendingFile(fileToSend);
        
    }

    /**
     * Reads the whole file into one buffer, sums its bytes as unsigned values (ISO-8859-1 turns
     * each byte into the char of the same value), and folds the sum into 16 bits twice. For a sum
     * of 70000: 70000 mod 65536 = 4464, plus 70000 / 65536 ≈ 1.07, truncates to 5465, and the
     * second fold keeps 5465. An empty file makes the first read return -1, so the result is 0.
     */
    private long csum(File fileToSend) throws IOException
    {
        int crc = 0;
        int checksumvalue = 0;

        long len = fileToSend.length();
        Log.d("@@@","ORIG FILE LENGTH -->" + fileToSend.length());
        FileInputStream infile = new FileInputStream(fileToSend);
        FileChannel fileChannel = infile.getChannel();
        ByteBuffer fileBytes = ByteBuffer.allocateDirect((int) len + 2);
        int numBytesRead = fileChannel.read(fileBytes, 0);

        while(numBytesRead > 0)
        {
            fileBytes.flip();
            Charset charset = Charset.forName("ISO-8859-1");
            CharsetDecoder decoder = charset.newDecoder();

            String data = decoder.decode(fileBytes).toString();

            for (int ii=0;ii<data.length();ii++)
            {
                char achar = data.charAt(ii);
                checksumvalue += (int) achar;
            }

            double twoPow16 = Math.pow(2, 16);
            double twoPow32 = Math.pow(2, 32);
            int r = (int) ((checksumvalue % twoPow16) + checksumvalue % twoPow32 / twoPow16);
            crc = (int) ((r % twoPow16) + r / twoPow16);

            // the buffer is full now, so this returns 0 and ends the loop
            numBytesRead = fileChannel.read(fileBytes, 0);
        }

        return crc;
    }
    
    /**
     * The chunk size comes from bufLen, then the router's buffer size, then 1024. A chunk is
     * written in as many rounds as the socket needs: wait for writability, map the unsent rest of
     * the chunk read-only, and write it. For example, 2500 bytes with 1024-byte chunks go out as
     * 1024, 1024 and 452. On a write timeout the connection is closed and the method returns
     * without reading an acknowledgement; otherwise the reply is read under ackSend.
     */
    private void beginSendingFile(File fileToSend)
    throws IOException,CompressorException,CompletedException {

        commander.appendLog("sending file to server");
        int writeSize = this.bufLen;
        
        if (writeSize == 0) {
            writeSize = this.router.getIpbufsz();
            if (writeSize == 0) {
                writeSize = 1024;
            }
        }
        
        long totalwritten = 0;
        
        RandomAccessFile raf = new RandomAccessFile(fileToSend,"r");
        FileChannel fc = raf.getChannel();
        long fileSizeRecalc = 0;
        long additionalOffset = 0;
        
        // Starts at the client checkpoint so only the bytes the server lacks are sent, matching
        // the size announced by sendFile.
        if ( m_ClientCheckPoint > 0 ) {
            Log.d("@@@","sending partial data");
            additionalOffset = m_ClientCheckPoint;
            fileSizeRecalc = fc.size() - m_ClientCheckPoint;
        }
        else {
            Log.d("@@@","sending all data");
            fileSizeRecalc = fc.size();
        }
        
        for (int ii=1;totalwritten<fileSizeRecalc ;ii++) {
            
            int amountToTransfer = writeSize;
            if (fileSizeRecalc-totalwritten < writeSize) {
                amountToTransfer = (int) (fileSizeRecalc - totalwritten);
            }
            
            Log.d("@@@","WRITE START =" + (additionalOffset + totalwritten) + " WRITE=" + amountToTransfer);
            
            int writtenTotal = 0;
            
            do {
                
                socketChannel.register(selector, SelectionKey.OP_WRITE);
                Log.d("@@@","1 BEFORE WRITE SELECT -->" + ipTransferTimeout);
                selector.select(ipTransferTimeout);
                Log.d("@@@","1 AFTER WRITE SELECT -->" + ipTransferTimeout);
                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                
                // No key: the socket did not become writable within the transfer timeout.
                if (!iter.hasNext()) {
                    commander.appendLog("Failed to send data to the device, disconnecting.");
                    disconnect();
                    return;
                }

                // Get the selection key
                SelectionKey selKey = iter.next();
                
                // Remove it from the list to indicate that it is being processed
                iter.remove();
                
                MappedByteBuffer buf = fc.map(FileChannel.MapMode.READ_ONLY,additionalOffset + totalwritten + writtenTotal,amountToTransfer - writtenTotal);
                
                buf.clear();
                
                int numBytesWritten = socketChannel.write(buf);
                writtenTotal += numBytesWritten;
                
                if (numBytesWritten > 0) {
                    Log.d("@@@","written=" + writtenTotal);
                }
            }
            while((writtenTotal < amountToTransfer));
            
            // Progress is reported before this chunk is counted, so it shows the fraction
            // completed before the chunk.
            commander.setMailProgress(((float) totalwritten) / (float) fileSizeRecalc);
            totalwritten += amountToTransfer;
        }
        
        Log.d("@@@","done send");
        commander.setMailProgress((float)0.0);
        
        socketChannel.register(selector, SelectionKey.OP_READ);
        tag = ackSend;
        
        handleServerResponse();
        
    }

    /**
     * Persistent counter in shared preferences: a stored 7 returns "outbound.7" and stores 8. The
     * counter advances on every call, even when compressOutgoingMail then finds nothing to bundle.
     */
    private String getNextOutgoingFileName() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        final String NEXT_FILE_INDEX_KEY = "nextOutboundFileIndex";
        int current = sharedPref.getInt(NEXT_FILE_INDEX_KEY,0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(NEXT_FILE_INDEX_KEY,current+1);
        editor.commit();
        return "outbound." + current;
    }

    /**
     * Reuses an outbound .bz2 left from an earlier session; returning before the checkpoint reset
     * keeps the client checkpoint from the login reply, so that file can be resumed. Otherwise it
     * writes an uncompressed bundle: for each queued file a "name length" line followed by its
     * bytes, then, with remote fetch enabled, a fetch header and one poll line per remote server.
     * The bundle is compressed to a .bz2 beside it and the uncompressed file deleted. In mail
     * mode, queue files stay until deleteOutgoingFiles runs after the server's ACK.
     */
    private void compressOutgoingMail() throws IOException,CompressorException {

        //an earlier compressed file is still waiting to be sent
        if (filesByModDate().size() > 0) {
            return;
        }
        
        File uncompressedFile  = null;
        File dir  = null;
        File compressedFile = null;

        m_ClientCheckPoint = 0;

        if (commander.isSendReceiveMailMode()) {
            Log.d("@@@", "IN compressOutgoingMail");
            uncompressedFile = new File(Config.MAIL_OUTBOUND_BZ2_DIR + "/" + getNextOutgoingFileName());
            dir = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
        }
        if (commander.isSendReceiveWeatherMode()) {
            Log.d("@@@", "IN compressOutgoingWeather");
            uncompressedFile = new File(Config.WEATHER_OUTBOUND_DIR + "input_none.JSON");
            dir  = new File(Config.WEATHER_OUTBOUND_BZ2_DIR);
        }
        compressedFile = new File(uncompressedFile.getAbsolutePath() + ".bz2");

        File[] files = dir.listFiles();
        boolean remoteFetch = false;
        if (userAccount.isRemoteFetchEnabled() && Config.REMOTE_SERVERS.size() > 0) {
            remoteFetch = true;
        }
        // With an empty queue and no remote fetch, nothing is written, so sendFiles finds no
        // bundle and moves on to receiving.
        if (files.length == 0 && !remoteFetch) {
            return;
        }


        FileChannel outChan = new FileOutputStream(uncompressedFile, false).getChannel();

        long startByte = outChan.position();
        Log.d("@@@","INITIAL startByte=" + startByte);

        for (File f : files) {
            Log.d("@@@","PROCESS MAIL/WEATHER FILE -->" + f.getName() + " length =" + f.length());

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(f.getName() + " " + f.length() + "\n");
            String headerString = stringBuffer.toString();
            Log.d("@@@","headerString=" + headerString);
            ByteBuffer buf = ByteBuffer.allocate(headerString.length());
            buf.clear();
            buf.put(headerString.getBytes());
            buf.flip();
            Log.d("@@@","POSITION BEFORE HEADER=" + outChan.position());

            int headerWritterBytes = outChan.write(buf);
            Log.d("@@@","wrote header bytes=" + headerWritterBytes);
            Log.d("@@@","POSITION AFTER HEADER=" + outChan.position());



            startByte = startByte + headerWritterBytes;

            FileChannel inChan = new RandomAccessFile(f, "r").getChannel();
            int bytesWritten;
            bytesWritten = 0;

            long inLen = f.length();



            Log.d("@@@", "startByte to write=" + startByte);

            while (bytesWritten < f.length()) {
                Log.d("@@@","POSITION BEFORE DATA=" + outChan.position());
                bytesWritten = (int) (bytesWritten +
                    outChan.transferFrom(inChan, startByte, (int) inLen));
                Log.d("@@@","POSITION AFTER DATA=" + outChan.position());
                Log.d("@@@","wrote ======>" + bytesWritten);
                startByte += bytesWritten;

                if (commander.isCancelled()) {
                    Log.d("@@@", "canceling");
                    this.disconnect();
                    return;
                }
            }

            // transferFrom writes at the given position without moving the channel's own position,
            // so the position is moved past the copied data before the next header is written.
            outChan.position(startByte);

            Log.d("@@@","wrote data bytes=" + bytesWritten);

            inChan.close();

            if (this.commander.isSendReceiveWeatherMode()) {

                // In weather mode, each source file is deleted once it has been copied.
                f.delete();
            }

            Log.d("@@@","DELETED ORIGINAL FILE -->" + f);
        }

        String httpProtocol;
        Log.d("@@@","REMOTE SERVER enabled=" + userAccount.isRemoteFetchEnabled());
        Log.d("@@@","REMOTE SERVER size=" + Config.REMOTE_SERVERS.size());
        if ( this.userAccount.isRemoteFetchEnabled() && Config.REMOTE_SERVERS.size() > 0) {

            String username = this.userAccount.getUsername() + "@" + this.userAccount.getDomain();

            StringBuffer commandBuffer = new StringBuffer();
            //one poll command per remote account
            for (RemoteServer remoteServer: Config.REMOTE_SERVERS) {

                // Account types 1, 3 and 4 are polled as IMAP; every other type as POP3.
                if (remoteServer.getAccount_type() == 1 || remoteServer.getAccount_type() == 3 || remoteServer.getAccount_type() == 4)
                    httpProtocol = "IMAP";
                else
                    httpProtocol = "POP3";

                // Each line gives the host, protocol, port, quoted user name and password, and the
                // local address to deliver to. " ssl" is appended for SSL accounts, and the line
                // ends with a newline.
                String command = String.format("poll %s protocol %s port %d username \"%s\" password \"%s\" to %s",
                        remoteServer.getHost(),
                        httpProtocol,
                        remoteServer.getPort(),
                        remoteServer.getUsername(),
                        remoteServer.getPassword(),
                        username
                );

                if (remoteServer.isSsl()) {
                    command += " ssl";
                }

                command += "\n";

                commandBuffer.append(command);
            }

            // The fetch header gives the local address, the length of the poll lines in
            // characters, the async and debug flags as 1 or 0, and the remote fetch number. For
            // example, 180 characters of poll lines, both flags off and a number of 5 give
            // "<user>@<domain> 180 fetch 0 0 5".
            String header = String.format("%s %d fetch %d %d %d\n",
                    username,
                    commandBuffer.length(),
                    (this.userAccount.isRemoteFetchAsync()) ? 1 : 0,
                    (this.userAccount.isRemoteFetchDebug()) ? 1 : 0,
                    this.userAccount.getRemoteFetchNum()
            );

            Log.d("@@@","REMOTE HEADER=" + header);
            ByteBuffer buf = ByteBuffer.allocate(header.length());
            buf.clear();
            buf.put(header.getBytes());
            buf.flip();
            outChan.write(buf);

            Log.d("@@@","REMOTE COMMANDS length=" + commandBuffer.length());

            buf = ByteBuffer.allocate(commandBuffer.length());
            buf.clear();
            buf.put(commandBuffer.toString().getBytes());
            buf.flip();
            outChan.write(buf);

        }

        outChan.close();

        Log.d("@@@","TOTAL UNCOMPRESSED FILE=" + uncompressedFile.length());
        File outputFile = compressedFile;
        File inputFile = uncompressedFile;
        OutputStream out = new FileOutputStream(outputFile);
        CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.BZIP2, out);

        InputStream in = new FileInputStream(inputFile);
        IOUtils.copy(in, cos);
        cos.close();

        in.close();
        Log.d("@@@","TOTAL COMPRESSED FILE=" + outputFile.length());
        Log.d("@@@","DELETE UNCOMPRESSED FILE -->" + uncompressedFile.getAbsolutePath() + " length =" + uncompressedFile.length());
        uncompressedFile.delete();



    }

    /**
     * When input.JSON has content, it is compressed to input.JSON.bz2 and deleted. A missing or
     * empty input.JSON has length 0, so an archive left by an earlier attempt is kept for the
     * retry.
     */
    private void compressOutgoingWeather() throws IOException,CompressorException {

        Log.d("@@@", "IN compressOutgoingWeather");
        File uncompressedFile  = null;
        File compressedFile = null;
        uncompressedFile = new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON");


        Log.d("@@@","TOTAL UNCOMPRESSED FILE=" + uncompressedFile.length());
        if (uncompressedFile.length() > 0)
        {
            File inputFile = uncompressedFile;
            File outputFile = new File(uncompressedFile.getAbsolutePath() + ".bz2");
            OutputStream out = new FileOutputStream(outputFile);
            CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.BZIP2, out);

            InputStream in = new FileInputStream(inputFile);
            IOUtils.copy(in, cos);
            cos.close();

            in.close();
            Log.d("@@@", "TOTAL COMPRESSED FILE=" + outputFile.length());
            Log.d("@@@", "DELETE UNCOMPRESSED FILE -->" + uncompressedFile.getAbsolutePath() + " length =" + uncompressedFile.length());
            uncompressedFile.delete();
        }
        else {
            compressedFile = new File(uncompressedFile.getAbsolutePath() + ".bz2");
            Log.d("@@@", "RETRY : COMPRESSED FILE ALREADY THERE");
            Log.d("@@@", "TOTAL COMPRESSED FILE=" + compressedFile.length());
        }
    }

    
    /**
     * Runs after the server accepts a bundle, or after sendFile finds it already delivered. It
     * empties the in-memory list, deletes the outbound bundles and deletes the files in the
     * outgoing mail queue.
     */
    private void deleteOutgoingFiles() {
        bz2Files.clear();
        DeleteOutboundRestartFile();
        File dir = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
        
        File[] files = dir.listFiles();
        for (File f : files)
        {
            Log.d("@@@","DELETE MAIL FILE -->" + f.getName() + " length =" + f.length());
            f.delete();
        }
    }
    
    //a name that stays a single entry in its folder
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0
                && name.indexOf('\0') < 0;
    }

    /**
     * Copies in 1024-byte blocks until end of stream. Both streams are left open for the caller to
     * close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
    
    /**
     * Reads a whole file into an array sized by its length, looping because one read may return
     * fewer bytes. An IOException reports a file that ended early.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        long length = file.length();
        
        byte[] bytes = new byte[(int)length];
        
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
        && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }
        
        is.close();
        return bytes;
    }
    
    /**
     * Closes and clears both the channel and the selector. Afterwards isConnected returns false,
     * and no further command can be sent in this session.
     */
    private void disconnect() throws IOException {
        status = ConnectionStatus.loggingOff;
        socketChannel.close();
        selector.close();
        socketChannel = null;
        selector = null;
    }
    
    /**
     * The compressed download and its decompressed form share the inbound directory;
     * DeleteInboundRestartFile removes only the .bz2.
     */
    private String getInboundFilePath(boolean compressed) {
        if (compressed) {
            return Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml.bz2";
        }
        else {
            return Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml";
        }
    }

    private String getInboundWeatherFilePath(boolean compressed) {
        if (compressed) {
            return Config.WEATHER_INBOUND_BZ2_DIR + "output.JSON.bz2";
        }
        else {
            return Config.WEATHER_INBOUND_DIR + "output.JSON";
        }
    }

    /**
     * This is the main command to receive mail after logon succeeds
     */
    private void receiveMail() throws IOException,CompressorException,CompletedException {

        status = ConnectionStatus.fetchingFromServer;
        commander.appendLog("receiving mail from server");
        if (m_ServerNumberOfEmails > 200) {
            commander.appendLog("--> WARNING");
            commander.appendLog(String.format("The server will take a while to process %d messages for delivery, please wait", m_ServerNumberOfEmails));
        }

        String inboundFileName = getInboundFilePath(true);
        File inboundFile = new File(inboundFileName);
        boolean fileExists = inboundFile.exists();

        //Download incomplete case
        if (m_ServerCheckPoint > 0) {
            // A partial file on disk wins over the server's checkpoint, so 12000 bytes on disk
            // lead to "xget 12000". Without a file, a stored lastDownloadCheckSum equal to the
            // checkpoint is sent back as xack with no reply read; any other value restarts from 0.
            if (fileExists == true) {
                m_ServerCheckPoint = inboundFile.length();
                Log.d("@@@","1 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
            }
            else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
                int lastDownloadCheckSum = sharedPref.getInt("lastDownloadCheckSum",-1);
                if ( lastDownloadCheckSum == m_ServerCheckPoint ) {
                    Log.d("@@@","repeating login for receive state");

                    String ack = String.format("xack %d\r\n",lastDownloadCheckSum);
                    sendToServer(ack,noResponseNeeded);
                    commander.appendLog("sent xack");
                }
                else {
                    m_ServerCheckPoint = 0;
                    Log.d("@@@","2 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
                }
            }
        }

        Log.d("@@@","status -->" + status);
        // disconnect and goodBye both set loggingOff, so the xget is skipped once either has run.
        if (status != ConnectionStatus.loggingOff ) {
            Log.d("@@@","BEFORE XGET HERE");
            // Starting from 0 removes a stale partial file, since the download appends to it.
            if (m_ServerCheckPoint == 0 && inboundFile.exists()) {
                try {
                    Log.d("@@@","DELETE INBOUND FILE");
                    inboundFile.delete();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            String cmd = String.format("xget %d\r\n",m_ServerCheckPoint);
            sendToServer(cmd,serverCommandReceive);
            Log.d("@@@", "SEND XGET HERE");

            commander.appendLog("sending -->"+cmd);
        }
        else {
            Log.d("@@@","SKIP XGET");
        }
    }
    
    /**
     * Clears all five values first, so a reply with fewer fields leaves the rest at 0. A reply
     * "chk 0 4000 3 5465 812" sets server checkpoint 0, client checkpoint 4000, 3 messages,
     * previous checksum 5465 and INI checksum 812. Fields past the fifth are ignored, and a
     * non-numeric field throws NumberFormatException. A reply whose first field is not chk is
     * logged as a failed logon.
     */
    private boolean parseLoginReply(String response) {
        
        m_ServerIniCheckSum = 0;
        m_ClientPreviousDownloadCheckSum = 0;
        m_ServerNumberOfEmails = 0;
        m_ClientCheckPoint = 0;
        m_ServerCheckPoint = 0;
        Log.d("@@@","3 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
        
        String[] elements = (response.split(" "));
        
        if (elements[0].equals("chk")) {
            for(int ii=1;ii<elements.length;ii++) {
                
                String element = elements[ii];
                
                switch(ii)
                {
                    case 1:
                        m_ServerCheckPoint = Integer.parseInt(element);
                        Log.d("@@@","4 SET m_ServerCheckPoint=" + m_ServerCheckPoint);

                        Log.d("@@@","m_ServerCheckPoint " + m_ServerCheckPoint);
                        break;
                    case 2:
                        m_ClientCheckPoint = Integer.parseInt(element);
                        Log.d("@@@","m_ClientCheckPoint " + m_ClientCheckPoint);
                        break;
                    case 3:
                        m_ServerNumberOfEmails = Integer.parseInt(element);
                        Log.d("@@@","m_ServerNumberOfEmails " + m_ServerNumberOfEmails);
                        break;
                    case 4:
                        m_ClientPreviousDownloadCheckSum = Integer.parseInt(element);
                        Log.d("@@@","m_ClientPreviousDownloadCheckSum " + m_ClientPreviousDownloadCheckSum);
                        break;
                        
                    case 5:
                        m_ServerIniCheckSum = Integer.parseInt(element);
                        Log.d("@@@","m_ServerIniCheckSum " + m_ServerIniCheckSum);
                        break;
                }
            }
            return true;
        }
        commander.appendLog("Failed to log on to the server: " + response);
        return false;
    }

    
    /**
     * Removes and deletes the head of bz2Files, then returns the new head, or null when none
     * remain.
     */
    private File nextFileToSend() {
        File lastfile = bz2Files.remove(0);
        if (!lastfile.delete()) {
            Log.d("@@@","could not remove file:" + lastfile.getName());
        }
        File nextfile = null;
        if (bz2Files.size()>0) {
            nextfile = bz2Files.get(0);
        }
        return nextfile;
    }
    
    private void moveMessagesToSentFolder(int num) {
    }
    
    /**
     * Matches the whole name: "outbound12.bz2" gives 12, and any name that does not match gives 0.
     */
    private int bzFileNumber(File file) {
        int filenum = 0;
        Pattern p = Pattern.compile("outbound(\\d+)\\.bz2$");
        Matcher m = p.matcher(file.getName());
        if (m.matches()) {
            filenum = Integer.parseInt(m.group(1));
        }
        Log.d("@@@","bzFileNumber=" + filenum + " for file:" + file.getName());
        return filenum;
    }
}
