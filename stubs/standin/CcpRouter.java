// Stand-in for a device that is not available here: an Iridium Wi-Fi router speaking CCP, the
// protocol IpDialCCP uses (a 20-byte big-endian header req, opcode, version, result, length, then
// an XML body). It answers Info, Auth, Status, Diag, Config, filterinit, kill-first and connect
// start/end on a loopback TCP port. ConnState is 0 until a connect start, 2 after it, 0 after an
// end. Each request's header is kept in `requests` as {req, opcode, version, result, length}.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CcpRouter extends LoopbackServer {
	public static final String HWADDR = "00:11:22:AA:BB:CC";
	public final List<int[]> requests = Collections.synchronizedList(new ArrayList<int[]>());
	public final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	public volatile int connState = 0;
	public volatile int signal = 80;
	/** false: the Info reply lacks its First field. */
	public volatile boolean sendsFirst = true;
	/** How many of each reply's last bytes follow a moment after the rest, as over a slow link. */
	public volatile int split = 0;
	/** true: each new connection is reset unanswered, as while the router restarts. */
	public volatile boolean drop = false;
	private final String password;
	private final String salt = Long.toHexString(System.nanoTime());

	/** password null: the default one, the last six characters of the hardware address. */
	public CcpRouter(String password) {
		this.password = password == null ? HWADDR.substring(HWADDR.length() - 6) : password;
	}

	protected void serve(Socket s) {
		try {
			if (drop) {
				s.setSoLinger(true, 0);
				s.close();
				return;
			}
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int[] h = new int[5];
				for (int i = 0; i < 5; i++) {
					h[i] = in.readInt();
				}
				byte[] body = new byte[h[4]];
				in.readFully(body);
				requests.add(h);
				bodies.add(new String(body, "US-ASCII"));
				int result = 0;
				String reply = "";
				int req = h[0], op = h[1];
				if (req == 2 && op == 3) {
					reply = "<Info><Router><Salt>" + salt + "</Salt><HWAddr>" + HWADDR + "</HWAddr>" + (sendsFirst ? "<First>1,"
							+ System.currentTimeMillis() / 1000 + ",0</First>" : "") + "</Router></Info>";
				} else if (req == 1) {
					String expected = salt + md5(pad(salt + password));
					result = new String(body, "US-ASCII").contains("<Credentials>" + expected + "</Credentials>") ? 0 : 1;
				} else if (req == 2 && op == 2) {
					reply = "<Status><Router><RebootNeeded>0</RebootNeeded></Router><Interface name=\"USB1\"><ConnState>"
							+ connState + "</ConnState><DevState>1</DevState></Interface></Status>";
				} else if (req == 2 && op == 7) {
					reply = "<Diag><Interface name=\"USB1\"><Var Name=\"SS\">" + signal + "</Var><Var Name=\"CS\">UP</Var></Interface></Diag>";
				} else if (req == 3 && op == 1) {
					StringBuilder r = new StringBuilder("<Config>");
					Matcher m = Pattern.compile("<var name=\"([^\"]*)\">").matcher(new String(body, "US-ASCII"));
					while (m.find()) {
						r.append("<Var Name=\"").append(m.group(1)).append("\">ok</Var>");
					}
					reply = r.append("</Config>").toString();
				} else if (req == 4 && op == 4) {
					connState = 2;
				} else if (req == 5 && op == 4) {
					connState = 0;
				}
				byte[] data = reply.getBytes("US-ASCII");
				ByteBuffer b = ByteBuffer.allocate(20 + data.length);
				b.putInt(req).putInt(op).putInt(2).putInt(result).putInt(data.length).put(data);
				out.write(b.array(), 0, b.capacity() - split);
				if (split > 0) {
					out.flush();
					Thread.sleep(100);
					out.write(b.array(), b.capacity() - split, split);
				}
				out.flush();
			}
		} catch (Exception e) {
			// client went away
		}
	}

	private static String pad(String s) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < 64) {
			b.append((char) 1);
		}
		return b.toString();
	}

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
		return String.format("%032x", new BigInteger(1, d));
	}
}
