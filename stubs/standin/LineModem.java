// Stand-in for a device that is not available here: an Iridium AT modem or a WXA router reached
// over Wi-Fi. It answers, on a loopback TCP port, the text commands IpDialHayes sends (OK to each
// chat token) and those IpDialWxa sends (at+login, at+sum, at+status, at+firewall, at+dp, at+dial,
// at+hangup). Every command received is kept in order in `received`.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineModem extends LoopbackServer {
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public volatile boolean connected = false;
	public volatile String firewall = "disable,disable,disable";
	public volatile String dialNumber = null;
	/** true: commands are still read but no longer answered, as by a device that stopped responding. */
	public volatile boolean mute = false;
	/** How many of a value line's last characters come only with the OK that follows it. */
	public volatile int split = 0;
	private final boolean wxa;
	private final String password;

	/** wxa false: an AT modem; true: a WXA router whose login password is the given one. */
	public LineModem(boolean wxa, String password) {
		this.wxa = wxa;
		this.password = password;
	}

	/** The checksum at+sum reports: it changes whenever the settings change. */
	public String checksum() throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest((firewall + "/" + dialNumber).getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, d));
	}

	protected void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				received.add(line);
				if (mute) {
					continue;
				}
				String value = answer(line);
				if (value == ERROR) {
					out.write("ERROR.\r\n".getBytes("ISO-8859-1"));
					continue;
				}
				String ok = "OK\r\n";
				if (value != null) {
					// a value comes on its own line before the OK, as the device sends it
					String v = value + "\r\n";
					int cut = v.length() - split;
					out.write(v.substring(0, cut).getBytes("ISO-8859-1"));
					out.flush();
					Thread.sleep(100);
					ok = v.substring(cut) + ok;
				}
				out.write(ok.getBytes("ISO-8859-1"));
			}
		} catch (Exception e) {
			// client went away
		}
	}

	private static final String ERROR = "ERROR";

	/** Applies the command; returns a value line to send before OK, ERROR to refuse, or null. */
	private String answer(String cmd) throws Exception {
		if (!wxa) {
			if (cmd.toUpperCase().startsWith("ATD")) {
				connected = true;
			} else if (cmd.equalsIgnoreCase("ATH")) {
				connected = false;
			}
			return null;
		}
		String c = cmd.toLowerCase();
		if (c.startsWith("at+login=")) {
			return cmd.substring(9).equals(password) ? null : ERROR;
		} else if (c.equals("at+sum")) {
			return checksum();
		} else if (c.equals("at+status")) {
			return connected ? "connected" : "disconnected";
		} else if (c.startsWith("at+firewall=")) {
			firewall = cmd.substring(12);
		} else if (c.startsWith("at+dp=")) {
			dialNumber = cmd.substring(6);
		} else if (c.equals("at+dial")) {
			connected = true;
		} else if (c.equals("at+hangup")) {
			connected = false;
		}
		return null;
	}
}
