/*
 * Runs one POP3 session per client connection. start() binds a free loopback port and hands each
 * accepted socket to serve(), which stays in the AUTHORIZATION state until USER and PASS succeed.
 * A successful login takes a snapshot of the user's maildrop as a list of files, with a parallel
 * deleted array. transaction() then answers commands against that snapshot, and only QUIT removes
 * the files marked deleted.
 */
package mireka.pop;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import mireka.Version;
import mireka.login.GlobalUser;
import mireka.login.GlobalUsersLoginSpecification;
import mireka.login.GlobalUsersPrincipalMaildropTable;
import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropRepository;

/**
 * A POP3 server (RFC 1939) for the mail client on the same device. It listens on a loopback port
 * of its own and serves USER, PASS, STAT, LIST, UIDL, RETR, DELE, NOOP, RSET and QUIT.
 */
public class PopServer {
	/** The loopback port the last started server listens on. */
	public static volatile int localPort;

	private MaildropRepository maildropRepository;
	private GlobalUsersLoginSpecification loginSpecification;
	private GlobalUsersPrincipalMaildropTable principalMaildropTable;

	public void setMaildropRepository(MaildropRepository repository) {
		this.maildropRepository = repository;
	}

	public void setLoginSpecification(GlobalUsersLoginSpecification loginSpecification) {
		this.loginSpecification = loginSpecification;
	}

	public void setPrincipalMaildropTable(GlobalUsersPrincipalMaildropTable table) {
		this.principalMaildropTable = table;
	}

	/**
	 * Accepts clients, each on a thread of its own, until the calling thread is interrupted.
	 */
	public void start() {
		// Port 0 lets the system pick a free port, and binding to loopback accepts local clients
		// only.
		try (ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// accept() gives up after a second, so the loop checks the interrupt flag at least
			// once a second even with no clients.
			serverSocket.setSoTimeout(1000);
			// Published through a static volatile so that other threads read the chosen port.
			localPort = serverSocket.getLocalPort();
			Log.d("@@@", "POP SERVER on port " + localPort);
			while (!Thread.currentThread().isInterrupted()) {
				try {
					final Socket socket = serverSocket.accept();
					// Sessions run on their own threads; an interrupt stops only the accept loop,
					// not them.
					new Thread(() -> serve(socket)).start();
				} catch (SocketTimeoutException e) {
					// look at the interrupt flag again
				}
			}
		} catch (IOException e) {
			Log.e("@@@", "POP SERVER stopped", e);
		}
	}

	private void serve(Socket socket) {
		// try-with-resources closes the socket on QUIT, at end of input or on any exception.
		try (Socket s = socket) {
			// ISO-8859-1 maps each byte to one char and back, so commands and replies pass byte
			// for byte.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			reply(out, "+OK POP3 server " + Version.getVersion() + " ready");
			String user = null;
			List<File> messages = null;
			// Parallel to messages: deleted[i] marks message i+1 for removal at QUIT. It stays
			// null until login.
			boolean[] deleted = null;
			String line;
			while ((line = in.readLine()) != null) {
				// Splits at the first space only, so "PASS a b" gives the argument "a b".
				String[] cmd = line.trim().split(" ", 2);
				String verb = cmd[0].toUpperCase(java.util.Locale.US);
				String arg = cmd.length > 1 ? cmd[1] : null;
				if (verb.equals("QUIT")) {
					// A QUIT before login has no messages and just says goodbye.
					if (messages != null) {
						for (int i = 0; i < messages.size(); i++) {
							if (deleted[i]) {
								messages.get(i).delete();
							}
						}
					}
					reply(out, "+OK bye");
					return;
				} else if (messages == null) {
					// AUTHORIZATION state
					if (verb.equals("USER") && arg != null) {
						user = arg;
						reply(out, "+OK");
					} else if (verb.equals("PASS") && user != null) {
						// A PASS without an argument passes null, which never equals a stored
						// password.
						GlobalUser principal = loginSpecification.authenticate(user, arg);
						if (principal == null) {
							// A failed PASS clears user, so the client must send USER again.
							user = null;
							reply(out, "-ERR invalid user name or password");
						} else {
							Maildrop maildrop = maildropRepository.borrowMaildrop(principalMaildropTable.lookupMaildropName(principal));
							// The maildrop is released right after listing, and the session then
							// works on the file list alone.
							messages = maildrop.messages();
							maildropRepository.releaseMaildrop(maildrop);
							deleted = new boolean[messages.size()];
							reply(out, "+OK maildrop has " + messages.size() + " messages");
						}
					} else {
						reply(out, "-ERR log in first");
					}
				} else {
					transaction(out, verb, arg, messages, deleted);
				}
			}
		} catch (Exception e) {
			Log.e("@@@", "POP SESSION failed", e);
		}
	}

	private void transaction(OutputStream out, String verb, String arg, List<File> messages, boolean[] deleted) throws IOException {
		// n holds the 0-based message index: -1 means no argument, -2 an argument that is not a
		// number. For example, "RETR 3" gives n = 2, and "RETR x" gives -2, which is refused
		// below.
		int n = -1;
		if (arg != null) {
			try {
				n = Integer.parseInt(arg.trim()) - 1;
			} catch (NumberFormatException e) {
				n = -2;
			}
			// Any argument given must name an existing message that is not marked deleted, before
			// the verb is even looked at.
			if (n < 0 || n >= messages.size() || deleted[n]) {
				reply(out, "-ERR no such message");
				return;
			}
		}
		if (verb.equals("STAT")) {
			int count = 0;
			long size = 0;
			// Messages marked deleted count toward neither the number nor the size.
			for (int i = 0; i < messages.size(); i++) {
				if (!deleted[i]) {
					count++;
					size += messages.get(i).length();
				}
			}
			reply(out, "+OK " + count + " " + size);
		} else if ((verb.equals("LIST") || verb.equals("UIDL")) && n >= 0) {
			reply(out, "+OK " + (n + 1) + " " + listValue(verb, messages.get(n)));
		} else if (verb.equals("LIST") || verb.equals("UIDL")) {
			StringBuilder sb = new StringBuilder("+OK");
			for (int i = 0; i < messages.size(); i++) {
				if (!deleted[i]) {
					sb.append("\r\n").append(i + 1).append(' ').append(listValue(verb, messages.get(i)));
				}
			}
			// A multi-line reply ends with a line holding only a dot.
			reply(out, sb.append("\r\n.").toString());
		} else if (verb.equals("RETR") && n >= 0) {
			byte[] data = Files.readAllBytes(messages.get(n).toPath());
			StringBuilder sb = new StringBuilder("+OK " + data.length + " octets\r\n");
			// One trailing line break is dropped so the split adds no empty last line; the limit
			// -1 keeps empty lines inside the message.
			String text = new String(data, StandardCharsets.ISO_8859_1).replaceFirst("\r?\n$", "");
			for (String l : text.split("\r?\n", -1)) {
				// A line starting with "." gets a second dot so the client does not take it for
				// the terminator.
				sb.append(l.startsWith(".") ? "." : "").append(l).append("\r\n");
			}
			reply(out, sb.append(".").toString());
		} else if (verb.equals("DELE") && n >= 0) {
			// Only marks the message; the file stays until QUIT, and RSET can undo the mark.
			deleted[n] = true;
			reply(out, "+OK message " + (n + 1) + " deleted");
		} else if (verb.equals("NOOP") && n == -1) {
			reply(out, "+OK");
		} else if (verb.equals("RSET") && n == -1) {
			java.util.Arrays.fill(deleted, false);
			reply(out, "+OK");
		} else {
			reply(out, "-ERR unknown command");
		}
	}

	private static String listValue(String verb, File message) {
		// LIST gives the size in bytes; UIDL gives the file name without ".eml", so abc.eml gives
		// abc.
		return verb.equals("LIST") ? String.valueOf(message.length()) : message.getName().replace(".eml", "");
	}

	private static void reply(OutputStream out, String text) throws IOException {
		// Every reply gets CRLF and is flushed at once, so the client sees it before it sends its
		// next command.
		out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
