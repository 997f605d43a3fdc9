package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Shared by the TCP stand-ins: listens on an ephemeral loopback port and serves each client on a
// thread of its own.
public abstract class LoopbackServer {
	private ServerSocket server;
	private Thread acceptor;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

	/** Listens on an ephemeral loopback port and returns it. */
	public int start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						clients.add(s);
						new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}).start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return getPort();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Closes the port and every open connection, once the acceptor has let go of the port. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
		synchronized (clients) {
			for (Socket s : clients) {
				s.close();
			}
		}
	}

	protected abstract void serve(Socket s);
}
