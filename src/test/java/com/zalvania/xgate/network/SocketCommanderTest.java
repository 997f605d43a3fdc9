package com.zalvania.xgate.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.XGateServer;

@RunWith(RobolectricTestRunner.class)
public class SocketCommanderTest {
	private XGateServer server;

	@Before
	public void setUp() throws Exception {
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
		server.linkDrop = new CountDownLatch(0);
		MailExchange.sendReceive();
		File[] pending = new File(Config.MAIL_OUTBOUND_BZ2_DIR).listFiles();
		assertEquals(1, pending.length);
		byte[] bundle = Files.readAllBytes(pending[0].toPath());

		String log = MailExchange.sendReceive();
		assertTrue(log, log.contains("xsend client.x.bz2 " + (bundle.length - 100) + " 1"));
		assertTrue(log, log.contains("messages were successfully sent to the server"));
		assertArrayEquals(bundle, server.account("alice").bundles.get(0));
		assertEquals(1, server.account("bob").mailbox.size());
		assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
		assertEquals(0, new File(Config.MAIL_OUTBOUND_BZ2_DIR).list().length);
	}

	@Test
	public void aDownloadIsSplitIntoTheMaildropAndBigMailStubs() throws Exception {
		MailExchange.logInAs("alice", server);
		MailExchange.queueMail("alice", "bob", "First", "one");
		MailExchange.queueMail("alice", "bob", "Second", "two");
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			big.append("big mail line ").append(i).append('\n');
		}
		MailExchange.queueMail("alice", "bob", "Big", big.toString());
		MailExchange.sendReceive();
		server.account("bob").inboundLimit = 10;

		MailExchange.logInAs("bob", server);
		String log = MailExchange.sendReceive();
		assertTrue(log, log.contains("server has sent 3 message(s)"));
		assertEquals(2, new File(Config.POP_MAIL_DIR, "bob").list().length);
		assertEquals(1, new File(Config.BIGMAIL_IN_DIR).list().length);
		assertEquals(0, server.account("bob").mailbox.size());
		assertTrue(MailExchange.sendReceive().contains("No inbound mail"));
	}
}
