// Stand-in for a device that is not available here: the satellite router's UDP status reports
// (signal strength and call state, 24-byte packets) sent to 127.0.0.1 on port 10002, where
// UdpReceiverService listens.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpStatusSender {
	public static final int PORT = 10002;
	private DatagramSocket socket;

	public int start() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
	}

	/** Signal strength 0 to 5 of 5; 6 means not registered. */
	public void sendSignal(int bars) throws IOException {
		byte[] m = report(0b101101);
		m[10] = 5;
		m[12] = (byte) bars;
		send(m);
	}

	/** A call in progress (voice or data), or none. */
	public void sendCall(boolean active, boolean data) throws IOException {
		byte[] m = report(0b100111);
		m[11] = (byte) (active ? 1 : 0);
		m[13] = (byte) (data ? 1 : 0);
		send(m);
	}

	private static byte[] report(int kind) {
		byte[] m = new byte[24];
		m[4] = (byte) 0xA8;
		m[5] = (byte) kind;
		return m;
	}

	private void send(byte[] m) throws IOException {
		socket.send(new DatagramPacket(m, m.length, InetAddress.getLoopbackAddress(), PORT));
	}
}
