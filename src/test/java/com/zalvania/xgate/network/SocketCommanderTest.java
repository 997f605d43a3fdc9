/*
 * Runs Send/Receive and weather exchanges through NetworkManager against an XGateServer on
 * loopback, started by MailExchange.startServer with accounts alice and bob. Each test starts from
 * emptied app folders and a new server, which tearDown stops. Tests steer the server through its
 * public fields (linkDrop, dropUploads, inboundLimit, weather) and per-account mailbox and
 * bundles. They then judge the outcome from the log that MailExchange.sendReceive returns and from
 * the files left in the app's folders.
 */
package com.zalvania.xgate.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WeatherForecaster;
import standin.XGateServer;

@RunWith(RobolectricTestRunner.class)
public class SocketCommanderTest {
	private XGateServer server;

	@Before
	public void setUp() throws Exception {
		// resetFiles must run first: startServer writes the local ini with the server's port, and
		// resetFiles empties the ini folder and reloads the shipped ini, which would undo that.
		TestSupport.resetFiles();
		server = MailExchange.startServer();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void anInterruptedUploadResumesWhereTheServerStopped() throws Exception {
		MailExchange.logInAs("alice", server);
		MailExchange.queueMail("alice", "bob", "Resumed", "across two sessions");
		// A latch whose count is already zero never blocks an await; with it set, the first run is
		// expected to leave the upload unfinished.
		server.linkDrop = new CountDownLatch(0);
		MailExchange.sendReceive();
		// The unfinished upload remains as exactly one bundle file; its bytes are kept to compare
		// with what the server ends up holding.
		File[] pending = new File(Config.MAIL_OUTBOUND_BZ2_DIR).listFiles();
		assertEquals(1, pending.length);
		byte[] bundle = Files.readAllBytes(pending[0].toPath());

		String log = MailExchange.sendReceive();
		// The second run must name the same bundle with bundle.length - 100 in its xsend line, so
		// a 1500-byte bundle would show 1400.
		assertTrue(log, log.contains("xsend client.x.bz2 " + (bundle.length - 100) + " 1"));
		assertTrue(log, log.contains("messages were successfully sent to the server"));
		// The bundle the server stored for alice must equal the saved file byte for byte, so the
		// two sessions joined into one whole bundle.
		assertArrayEquals(bundle, server.account("alice").bundles.get(0));
		assertEquals(1, server.account("bob").mailbox.size());
		// Both the outgoing queue and the outbound bundle folder must end empty once the send is
		// reported.
		assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
		assertEquals(0, new File(Config.MAIL_OUTBOUND_BZ2_DIR).list().length);
	}

	@Test
	public void aDownloadIsSplitIntoTheMaildropAndBigMailStubs() throws Exception {
		MailExchange.logInAs("alice", server);
		MailExchange.queueMail("alice", "bob", "First", "one");
		MailExchange.queueMail("alice", "bob", "Second", "two");
		StringBuilder big = new StringBuilder();
		// 2000 lines of roughly 20 bytes, about 38 KB in all, make this body far larger than the
		// other two.
		for (int i = 0; i < 2000; i++) {
			big.append("big mail line ").append(i).append('\n');
		}
		MailExchange.queueMail("alice", "bob", "Big", big.toString());
		// Alice's session uploads all three mails; bob's server mailbox then holds them for his
		// download.
		MailExchange.sendReceive();
		// Set only after the upload, so the limit applies to bob's download.
		server.account("bob").inboundLimit = 10;

		MailExchange.logInAs("bob", server);
		String log = MailExchange.sendReceive();
		assertTrue(log, log.contains("server has sent 3 message(s)"));
		// The two small mails land in bob's maildrop folder and the big one as a single file in
		// BIGMAIL_IN_DIR, accounting for all three.
		assertEquals(2, new File(Config.POP_MAIL_DIR, "bob").list().length);
		assertEquals(1, new File(Config.BIGMAIL_IN_DIR).list().length);
		// The download empties bob's server mailbox, so a further run has nothing to fetch.
		assertEquals(0, server.account("bob").mailbox.size());
		assertTrue(MailExchange.sendReceive().contains("No inbound mail"));
	}

	@Test
	public void incomingMailIsImportedWholeAndByteForByte() throws Exception {
		// Encoded as ISO-8859-1, é is the single byte 0xE9; reading the files back with the same
		// charset finds Café only if no byte was altered. This mail also has no From header.
		server.account("bob").mailbox.add("Subject: No sender\r\n\r\nCaf\u00e9\r\n".getBytes(StandardCharsets.ISO_8859_1));
		server.account("bob").mailbox.add("From: alice@xgate.example\r\nSubject: Second\r\n\r\ntwo\r\n".getBytes(StandardCharsets.ISO_8859_1));
		MailExchange.logInAs("bob", server);
		MailExchange.sendReceive();
		StringBuilder maildrop = new StringBuilder();
		// listFiles gives no fixed order, so the files are joined and searched instead of compared
		// one by one.
		for (File mail : new File(Config.POP_MAIL_DIR, "bob").listFiles()) {
			maildrop.append(new String(Files.readAllBytes(mail.toPath()), StandardCharsets.ISO_8859_1));
		}
		assertTrue(maildrop.toString(), maildrop.toString().contains("Caf\u00e9") && maildrop.toString().contains("Subject: Second"));
	}

	@Test
	public void aServerThatStopsAnsweringEndsTheSession() throws Exception {
		MailExchange.logInAs("alice", server);
		// The modified settings are changed in place and the router is set as current again, as
		// startServer does.
		XGateRouter router = Config.getCurrentRouter();
		router.getModifiedSettings().setIpxferto(1);
		router.getModifiedSettings().setIpbufsz(4096);
		Config.setCurrentRouter(router);
		// the upload fits the socket buffers, then no ACK comes
		assertTrue(stalledSendReceive("short").contains("Failed to read data from the device at step 14"));
		SocketCommander.DeleteOutboundRestartFile();
		// the upload fills them
		StringBuilder big = new StringBuilder();
		// Seed 1 makes the body the same on every run; random base-36 words of up to 13 characters
		// stay large after bz2 compression, where repeated text would shrink.
		Random random = new Random(1);
		for (int i = 0; i < 30000; i++) {
			big.append(Long.toString(random.nextLong(), 36)).append('\n');
		}
		assertTrue(stalledSendReceive(big.toString()).contains("Failed to send data to the device"));
	}

	/**
	 * Queues one mail, sets a latch of count one as linkDrop, runs one Send/Receive and only then
	 * releases the latch, so anything waiting on it stays held for the whole session.
	 */
	private String stalledSendReceive(String body) throws Exception {
		MailExchange.queueMail("alice", "bob", "Stalled", body);
		CountDownLatch stall = new CountDownLatch(1);
		server.linkDrop = stall;
		String log = MailExchange.sendReceive();
		// Released before returning so no thread is left blocked on the latch when tearDown stops
		// the server.
		stall.countDown();
		return log;
	}

	@Test
	public void aDownloadLostAfterTheUploadEndsTheSession() throws Exception {
		MailExchange.logInAs("alice", server);
		// Seed 1 fixes the 300 integers, giving alice a sizeable mail waiting on the server.
		server.account("alice").mailbox.add(("Subject: Waiting\r\n\r\n" + Arrays.toString(new Random(1).ints(300).toArray())).getBytes(StandardCharsets.ISO_8859_1));
		MailExchange.queueMail("alice", "bob", "Sent", "first");
		// Uploads are kept this time and the zero latch is set, so only the part after the upload
		// is expected to be lost.
		server.dropUploads = false;
		server.linkDrop = new CountDownLatch(0);
		String log = MailExchange.sendReceive();
		assertTrue(log, log.contains("messages were successfully sent to the server"));
		assertFalse(log, log.contains("No outbound mail"));
	}

	@Test
	public void aWeatherRequestRetriedAfterALostLinkGetsTheWholeForecastOnce() throws Exception {
		MailExchange.logInAs("alice", server);
		// Weather requests to the server are answered by WeatherForecaster.forecast.
		server.weather = WeatherForecaster::forecast;
		// One location with two parameters is written as the request file in the weather outbound
		// folder before either run.
		Files.write(Paths.get(Config.WEATHER_OUTBOUND_DIR, "input.JSON"),
				"{\"version\":1.1,\"locations\":[{\"name\":\"Home\",\"lat\":10,\"lon\":20}],\"parameters\":[\"TMP\",\"WIND_SPEED\"]}".getBytes("UTF-8"));
		server.linkDrop = new CountDownLatch(0);
		// The first manager runs with the zero latch set and must report failure; a new manager
		// then retries the same request and must succeed.
		String log = weather(new NetworkManager());
		assertTrue(log, log.contains("Failed weather download"));
		NetworkManager manager = new NetworkManager();
		log = weather(manager);
		assertTrue(log, log.contains("Successful weather download"));
		// a later connect on the same manager is a plain one
		MailExchange.Callbacks task = new MailExchange.Callbacks();
		// setTask swaps in fresh callbacks, so this log holds only what connectToNetwork writes.
		manager.setTask(task);
		manager.connectToNetwork();
		assertFalse(task.log.toString(), task.log.toString().contains("weather"));
	}

	/**
	 * Runs sendReceiveWeather on the given manager with new callbacks and returns only that run's
	 * log.
	 */
	private static String weather(NetworkManager manager) {
		MailExchange.Callbacks task = new MailExchange.Callbacks();
		manager.setTask(task);
		manager.sendReceiveWeather();
		return task.log.toString();
	}

	@Test
	public void withoutTheNetworkEveryRouterReportsTheFailureAndNoMonitorStaysBehind() throws Exception {
		// A null active network makes ConnectivityManager report no connection.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Threads alive now are excluded, so threadsEnd waits only for those started by the two
		// runs.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertTrue(MailExchange.sendReceive().contains("could not connect to network"));
		// Repeats the run with the Iridium Modem router from Config.ROUTERS.
		Config.setCurrentRouter(Config.ROUTERS.get("Iridium Modem"));
		assertTrue(MailExchange.sendReceive().contains("could not connect to network"));
		// Each MonitorThread started since the snapshot is joined for up to 5 s; threadsEnd
		// returns false at the first one still alive.
		assertTrue(TestSupport.threadsEnd(before, NetworkManager.class.getName() + "$MonitorThread"));
	}
}
