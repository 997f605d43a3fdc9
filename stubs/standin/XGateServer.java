package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Stand-in for the XGate server (the mail, weather and web relay the app reaches over the
 * satellite link), speaking the protocol of network.SocketCommander on 127.0.0.1. It keeps
 * accounts and their checkpoints, stores each uploaded bundle, delivers its mails to the
 * recipients that are accounts here, serves the ini, a user's waiting mail (mails over the
 * user's inbound limit become X-BigMail stubs) and weather through the {@link #weather} function.
 * Nothing leaves the machine: mail to other addresses and remote fetch orders are only recorded.
 */
public class XGateServer extends LoopbackServer {
	/** input.JSON text in, output.JSON text out; null answers wx with an error. */
	public volatile Function<String, String> weather;
	/** The ini the server hands out (xini) and whose checksum it reports at login. */
	public volatile byte[] ini;
	public final String domain;
	/** When set, the link drops 100 bytes into the next upload or download once this is open (a lost call). */
	public volatile CountDownLatch linkDrop;
	/** When false, uploads pass whole and linkDrop waits for a download. */
	public volatile boolean dropUploads = true;
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();

	public static class Account {
		final String password;
		public final List<byte[]> bundles = new ArrayList<>();
		public final List<byte[]> mailbox = new ArrayList<>();
		public final List<byte[]> bigMail = new ArrayList<>();
		public final List<String> polls = new ArrayList<>();
		/** KB; the account's default (Config.SIZE_LIMITS[5]) until a "move" order changes it. */
		public int inboundLimit = 100;
		ByteArrayOutputStream partial;
		int lastUploadSum;
		byte[] pending;
		int pendingCount;
		long pendingSent;

		Account(String password) {
			this.password = password;
		}
	}

	public XGateServer(String domain, byte[] ini) {
		this.domain = domain;
		this.ini = ini;
	}

	public Account addAccount(String user, String password) {
		Account account = new Account(password);
		accounts.put(user, account);
		return account;
	}

	public Account account(String user) {
		return accounts.get(user);
	}

	protected void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Account a = null;
			String line;
			while ((line = readLine(in)) != null) {
				String[] w = line.trim().split(" ");
				if (w[0].equals("login")) {
					a = w.length > 4 ? accounts.get(w[1]) : null;
					if (a == null || !a.password.equals(w[2])) {
						send(out, "ERR invalid user name or password", null);
						return;
					}
					synchronized (a) {
						send(out, String.format("chk %d %d %d %d %d", a.pending == null ? 0 : a.pendingSent,
								a.partial == null ? 0 : a.partial.size(), a.pending == null ? a.mailbox.size() : a.pendingCount,
								a.lastUploadSum, csum(ini)), null);
					}
				} else if (a == null) {
					send(out, "ERR log in first", null);
					return;
				} else if (w[0].equals("BYE")) {
					send(out, "BYE", null);
					return;
				} else if (w[0].equals("hrtb")) {
					send(out, "OK", null);
				} else if (w[0].equals("xini")) {
					byte[] z = bzip2(ini);
					send(out, String.valueOf(z.length), z);
				} else {
					synchronized (a) {
						if (!command(a, w, in, out)) {
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The account's commands; false when the client went away in the middle of one. */
	private boolean command(Account a, String[] w, InputStream in, OutputStream out) throws IOException {
		switch (w[0]) {
			case "xsvrrst":
				a.partial = null;
				a.lastUploadSum = 0;
				send(out, "OK", null);
				break;
			case "xsend": {
				if (a.partial == null || !w[3].equals("1")) {
					a.partial = new ByteArrayOutputStream();
				}
				int size = Integer.parseInt(w[2]);
				boolean drop = dropUploads && linkDrop != null;
				if (!copy(in, a.partial, drop ? Math.min(size, 100) : size) || drop && dropLink()) {
					return false;
				}
				byte[] bundle = a.partial.toByteArray();
				a.partial = null;
				a.bundles.add(bundle);
				a.lastUploadSum = csum(bundle);
				try {
					deliver(a, bunzip2(bundle));
					send(out, "ACK", null);
				} catch (Exception e) {
					send(out, "ERR bad bundle: " + e, null);
				}
				break;
			}
			case "wx": {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				if (!copy(in, request, Integer.parseInt(w[1]))) {
					return false;
				}
				Function<String, String> forecaster = weather;
				if (forecaster == null) {
					send(out, "ERR no weather service", null);
				} else {
					byte[] z = bzip2(forecaster.apply(new String(bunzip2(request.toByteArray()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
					send(out, "wx_data " + z.length, linkDrop != null ? Arrays.copyOf(z, Math.min(z.length, 100)) : z);
					if (dropLink()) {
						return false;
					}
				}
				break;
			}
			case "xget": {
				long offset = Long.parseLong(w[1]);
				if (a.pending == null || offset <= 0) {
					offset = 0;
					if (a.mailbox.isEmpty()) {
						send(out, "xgate 0 0", null);
						break;
					}
					a.pending = downloadBundle(a);
					a.pendingCount = a.mailbox.size();
				}
				if (offset <= 0 || offset >= a.pending.length) {
					offset = 0;
				}
				out.write(String.format("xgate %d %d\r\n\r\n", a.pending.length - offset, offset > 0 ? -1 : a.pendingCount).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				a.pendingSent = offset;
				for (int i = (int) offset; i < a.pending.length; i += 100) {
					if (i > offset && dropLink()) {
						return false;
					}
					int n = Math.min(100, a.pending.length - i);
					out.write(a.pending, i, n);
					a.pendingSent += n;
				}
				out.flush();
				break;
			}
			case "ACK":
			case "xack":
				if (a.pending != null) {
					a.mailbox.subList(0, a.pendingCount).clear();
					a.pending = null;
				}
				break;
			default:
				send(out, "ERR unknown command " + w[0], null);
		}
		return true;
	}

	private boolean dropLink() {
		CountDownLatch latch = linkDrop;
		linkDrop = null;
		if (latch == null) {
			return false;
		}
		try {
			latch.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// drop now
		}
		return true;
	}

	/** Splits an upload: "name length\n" + mail, and "user@domain length fetch a d n\n" + poll lines. */
	private void deliver(Account from, byte[] data) throws Exception {
		InputStream in = new ByteArrayInputStream(data);
		String line;
		while ((line = readLine(in)) != null) {
			String[] w = line.split(" ");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (w.length < 2 || !copy(in, body, Integer.parseInt(w[1]))) {
				throw new IOException("truncated bundle at " + line);
			}
			if (w.length > 2 && w[2].equals("fetch")) {
				Collections.addAll(from.polls, body.toString("ISO-8859-1").split("\n"));
				continue;
			}
			MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(body.toByteArray()));
			for (Address address : mail.getAllRecipients()) {
				String[] to = ((InternetAddress) address).getAddress().split("@");
				if (to.length != 2 || !to[1].equalsIgnoreCase(domain)) {
					continue;
				}
				if (to[0].equals("mailbot")) {
					if (mail.getSubject() != null && mail.getSubject().startsWith("move ")) {
						from.inboundLimit = Integer.parseInt(mail.getSubject().substring(5).trim());
					}
				} else if (accounts.containsKey(to[0])) {
					Account rcpt = accounts.get(to[0]);
					synchronized (rcpt) {
						rcpt.mailbox.add(body.toByteArray());
					}
				}
			}
		}
	}

	/** Index lines "n length", a blank line, then the mails; a mail over the limit becomes a stub. */
	private byte[] downloadBundle(Account a) throws IOException {
		StringBuilder index = new StringBuilder();
		ByteArrayOutputStream mails = new ByteArrayOutputStream();
		for (int i = 0; i < a.mailbox.size(); i++) {
			byte[] mail = a.mailbox.get(i);
			if (mail.length > a.inboundLimit * 1024) {
				a.bigMail.add(mail);
				mail = ("From: mailbot@" + domain + "\r\nSubject: Big mail waiting\r\nX-BigMail: " + UUID.randomUUID() + ";" + mail.length
						+ "\r\n\r\nA mail of " + mail.length + " bytes waits on the server.\r\n").getBytes(StandardCharsets.ISO_8859_1);
			}
			index.append(i + 1).append(' ').append(mail.length).append("\r\n");
			mails.write(mail);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write((index + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		mails.writeTo(all);
		return bzip2(all.toByteArray());
	}

	private static void send(OutputStream out, String header, byte[] body) throws IOException {
		out.write((header + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				return sb.length() == 0 ? null : sb.toString();
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static boolean copy(InputStream in, OutputStream out, int size) throws IOException {
		byte[] buf = new byte[4096];
		while (size > 0) {
			int n = in.read(buf, 0, Math.min(size, buf.length));
			if (n < 0) {
				return false;
			}
			out.write(buf, 0, n);
			size -= n;
		}
		return true;
	}

	/** The app's checksum: the byte sum folded to 16 bits (SocketCommander.csum). */
	static int csum(byte[] data) {
		int sum = 0;
		for (byte b : data) {
			sum += b & 0xff;
		}
		int r = (int) ((sum % 65536.0) + sum % 4294967296.0 / 65536.0);
		return (int) ((r % 65536.0) + r / 65536.0);
	}

	static byte[] bzip2(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream z = new BZip2CompressorOutputStream(out)) {
			z.write(data);
		}
		return out.toByteArray();
	}

	static byte[] bunzip2(byte[] data) throws IOException {
		return new BZip2CompressorInputStream(new ByteArrayInputStream(data)).readAllBytes();
	}
}
