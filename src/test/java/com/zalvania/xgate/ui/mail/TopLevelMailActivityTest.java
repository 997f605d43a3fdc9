/*
 * Runs full Send/Receive exchanges between the mail screen and a local XGate server. The tests
 * cover mail queued by one user reaching another, big outgoing mail that waits for the user's
 * answer, and three cancel-menu choices with their effect on the next exchange. They also cover an
 * unreachable server and the compose hand-off to the mail client. setUp starts the server through
 * MailExchange and logs in as alice before each test, and tearDown stops it. openSendReceive goes
 * through the mail hub to get the MAIL_MODE intent. runUntil steps the main looper until the log
 * shows a phrase, keeping the progress bar's peak in maxProgress.
 */
package com.zalvania.xgate.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fsck.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.network.MailExchange;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.XGateServer;

@RunWith(RobolectricTestRunner.class)
public class TopLevelMailActivityTest {
	private XGateServer server;
	/**
	 * Highest progress value runUntil has seen. It only grows, so a test resets it to 0 between
	 * exchanges.
	 */
	private int maxProgress;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetFiles();
		server = MailExchange.startServer();
		// Every test starts logged in as alice against the fresh server.
		MailExchange.logInAs("alice", server);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private ConnectionActivity openSendReceive() {
		TopLevelMailActivity mail = Robolectric.buildActivity(TopLevelMailActivity.class).setup().get();
		mail.findViewById(R.id.send_receive_container).performClick();
		// The hub only records the intent it starts, so the test builds the ConnectionActivity
		// from that intent itself.
		Intent intent = shadowOf(mail).getNextStartedActivity();
		assertEquals(ConnectionActivity.MAIL_MODE, intent.getIntExtra("MODE", 0));
		return Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
	}

	/** Runs the main looper one task at a time until the log shows text (and the screen is idle when ended), noting the progress bar. */
	private String runUntil(ConnectionActivity screen, String text, boolean ended) throws InterruptedException {
		TextView log = screen.findViewById(R.id.log_text);
		// A 30 s wall-clock limit. The assertion prints the log if it runs out.
		long end = System.currentTimeMillis() + 30000;
		// Keeps going while the text is missing or, when ended is true, while the Send/Receive
		// button is still disabled. With ended false, the text alone ends the loop.
		while (!log.getText().toString().contains(text) || ended && !screen.findViewById(R.id.send_receive_button).isEnabled()) {
			assertTrue(log.getText().toString(), System.currentTimeMillis() < end);
			// When the looper is idle, a 5 ms sleep lets worker threads post. Otherwise exactly
			// one task runs, so the progress bar is sampled after each task.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			maxProgress = Math.max(maxProgress, ((ProgressBar) screen.findViewById(R.id.progress)).getProgress());
		}
		return log.getText().toString();
	}

	private String sendReceive() throws InterruptedException {
		ConnectionActivity screen = openSendReceive();
		screen.findViewById(R.id.send_receive_button).performClick();
		return runUntil(screen, "disconnected", true);
	}

	private static String randomText(int lines) {
		StringBuilder text = new StringBuilder();
		// A fixed seed of 1 gives the same text on every run: one random long per line in base 36.
		Random random = new Random(1);
		for (int i = 0; i < lines; i++) {
			text.append(Long.toString(random.nextLong(), 36)).append('\n');
		}
		return text.toString();
	}

	@Test
	public void mailQueuedByAliceLandsInBobsMaildrop() throws Exception {
		MailExchange.queueMail("alice", "bob", "Across", randomText(300));
		// Renames the server in the ini bytes the server hands out. The assertion on CONFIG_HOSTS
		// index 1 then shows the app stored the new name.
		server.ini = new String(server.ini, "UTF-8").replace("XGate Backup Server", "XGate Relay").getBytes("UTF-8");
		String log = sendReceive();
		assertTrue(log, log.contains("messages were successfully sent to the server"));
		assertTrue(maxProgress > 0);
		assertEquals("XGate Relay", Config.CONFIG_HOSTS.get(1).getServer_name());
		// A successful send leaves the outgoing queue empty.
		assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);

		// The second exchange, as bob, fetches what alice sent into bob's maildrop.
		MailExchange.logInAs("bob", server);
		maxProgress = 0;
		log = sendReceive();
		assertTrue(log, log.contains("server has sent 1 message(s)"));
		assertTrue(maxProgress > 0);
		File[] maildrop = new File(Config.POP_MAIL_DIR, "bob").listFiles();
		assertEquals(1, maildrop.length);
		assertTrue(new String(Files.readAllBytes(maildrop[0].toPath())).contains("Subject: Across"));
	}

	@Test
	public void bigMailWaitsForTheUsersAnswer() throws Exception {
		MailExchange.queueMail("alice", "bob", "Big", randomText(20000));
		// Moving the queued file into the big-mail folder makes the next Send/Receive start with
		// the prompt.
		for (File mail : new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles()) {
			mail.renameTo(new File(Config.BIGMAIL_OUT_DIR, mail.getName()));
		}
		ConnectionActivity screen = openSendReceive();
		screen.findViewById(R.id.send_receive_button).performClick();
		Intent prompt = shadowOf(screen).getNextStartedActivity();
		assertEquals(BigMailOutgoing.class.getName(), prompt.getComponent().getClassName());
		// A result code of 0 cancels the exchange with a toast.
		shadowOf(screen).receiveResult(prompt, 0, null);
		assertEquals("Send/Receive Canceled", ShadowToast.getTextOfLatestToast());
		// The prompt screen is built from the same intent. Its send button returns result 1 and
		// empties the big-mail folder.
		BigMailOutgoing bigMail = Robolectric.buildActivity(BigMailOutgoing.class, prompt).setup().get();
		bigMail.findViewById(R.id.send_button).performClick();
		assertEquals(1, shadowOf(bigMail).getResultCode());
		assertEquals(0, new File(Config.BIGMAIL_OUT_DIR).list().length);
		// Handing result 1 back to the connection screen lets the exchange run to the end.
		shadowOf(screen).receiveResult(prompt, 1, null);
		String log = runUntil(screen, "disconnected", true);
		assertTrue(log, log.contains("messages were successfully sent to the server"));
	}

	/** Starts a Send/Receive that the server stalls, then picks the cancel menu's item. */
	private ConnectionActivity cancelWith(int item, String stage) throws InterruptedException {
		// The server waits on this latch, set as linkDrop, until the test has picked a cancel
		// item.
		CountDownLatch stall = new CountDownLatch(1);
		server.linkDrop = stall;
		ConnectionActivity screen = openSendReceive();
		screen.findViewById(R.id.send_receive_button).performClick();
		runUntil(screen, stage, false);
		// a download is cancelled once its partial file is there
		for (long end = System.currentTimeMillis() + 30000; stage.startsWith("receiving") && new File(Config.MAIL_INBOUND_BZ2_DIR).list().length == 0
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		View cancel = screen.findViewById(R.id.connect_cancel_button);
		cancel.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The menu's listener is called directly with the chosen item.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		// Releasing the latch lets the server carry on, so the screen can finish the cancel.
		stall.countDown();
		runUntil(screen, "Canceled operation", true);
		return screen;
	}

	@Test
	public void cancellingAnUploadDropsTheBundleAndResetsTheServer() throws Exception {
		MailExchange.queueMail("alice", "bob", "Again", randomText(300));
		// Cancelling the upload this way leaves no outbound bundle and stores a resetServer
		// preference.
		cancelWith(R.id.resetOutboundQueue, "sending file to server");
		assertEquals(0, new File(Config.MAIL_OUTBOUND_BZ2_DIR).list().length);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).contains("resetServer"));

		String log = sendReceive();
		// The next exchange sends the reset, and bob ends up with exactly one message.
		assertTrue(log, log.contains("xsvrrst"));
		assertEquals(1, server.account("bob").mailbox.size());
	}

	@Test
	public void undoingABigMailDownloadRestoresTheInboundLimit() throws Exception {
		server.account("alice").mailbox.add(("Subject: Big\r\n\r\n" + randomText(10000)).getBytes("ISO-8859-1"));
		// Alice's inbound limit is set to 1000, below the size of the mail added above.
		server.account("alice").inboundLimit = 1000;
		cancelWith(R.id.undoBigMail, "receiving mail from server");
		assertEquals(0, new File(Config.MAIL_INBOUND_BZ2_DIR).list().length);

		String log = sendReceive();
		assertTrue(log, log.contains("xsvrrst"));
		// After the reset, the limit is back at the sixth SIZE_LIMITS entry and one file sits in
		// the big-mail inbound folder.
		assertEquals(Integer.parseInt(Config.SIZE_LIMITS[5]), server.account("alice").inboundLimit);
		assertEquals(1, new File(Config.BIGMAIL_IN_DIR).list().length);
	}

	@Test
	public void aDownloadCancelledWithAServerResetResumesAtTheNextSendReceive() throws Exception {
		server.account("alice").mailbox.add(("From: bob@example.org\r\nSubject: Resumed\r\n\r\n" + randomText(3000)).getBytes("ISO-8859-1"));
		// A server reset during the download should let the next exchange deliver the message
		// whole.
		cancelWith(R.id.resetServer, "receiving mail from server");

		String log = sendReceive();
		assertTrue(log, log.contains("xsvrrst"));
		File[] maildrop = new File(Config.POP_MAIL_DIR, "alice").listFiles();
		assertEquals(1, maildrop.length);
		assertTrue(new String(Files.readAllBytes(maildrop[0].toPath())).contains("Subject: Resumed"));
	}

	@Test
	public void theLogSaysWhenTheServerCannotBeReached() throws Exception {
		server.stop();
		ConnectionActivity screen = openSendReceive();
		screen.findViewById(R.id.send_receive_button).performClick();
		assertTrue(runUntil(screen, "could not connect to network", true).contains("socketCommander logging onto server 127.0.0.1"));
	}

	@Test
	public void theMailClientGetsTheAccountWithComposeSet() {
		TopLevelMailActivity mail = Robolectric.buildActivity(TopLevelMailActivity.class).setup().get();
		// Compose opens the mail client's Accounts screen with the compose extra set to true.
		mail.findViewById(R.id.compose_mail_container).performClick();
		Intent intent = shadowOf(mail).getNextStartedActivity();
		assertEquals(Accounts.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("compose", false));
		// The mail client's static account fields carry alice's name and the app domain.
		assertEquals("alice", com.fsck.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT.username);
		assertEquals(XGateApplication.APP_DOMAIN, com.fsck.k9.xgate.UserAccount.APP_DOMAIN);
	}
}
