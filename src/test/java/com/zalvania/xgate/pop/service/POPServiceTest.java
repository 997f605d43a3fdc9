/*
 * Starts POPService under Robolectric with a saved account bob/secret and talks POP3 to the port
 * that PopServer.localPort publishes. Mail is put into bob's maildrop through MaildropRepository
 * and a committed MaildropAppender. One test reads and deletes through the JavaMail pop3 store,
 * and another drives a raw socket with a command script to check replies per session state. The
 * last test checks that destroying the service closes its port.
 */
package com.zalvania.xgate.pop.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import mireka.pop.PopServer;
import mireka.pop.store.MaildropAppender;
import mireka.pop.store.MaildropRepository;

@RunWith(RobolectricTestRunner.class)
public class POPServiceTest {
	private ServiceController<POPService> service;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetFiles();
		UserAccount account = new UserAccount();
		account.setUsername("bob");
		account.setPassword("secret");
		account.save();
		// localPort is static; resetting it to 0 lets the poll below see the new service's port
		// and not one left by an earlier test.
		PopServer.localPort = 0;
		service = Robolectric.buildService(POPService.class).create().startCommand(0, 1);
		// Waits at most 100 × 50 ms = 5 s; if no port is published by then, the tests go on with
		// port 0.
		for (int i = 0; i < 100 && PopServer.localPort == 0; i++) {
			Thread.sleep(50);
		}
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/**
	 * The mail file appears in bob's folder only when commit renames it to .eml, so the server
	 * never sees a partial message. ISO-8859-1 writes one byte per character.
	 */
	private static void deliver(String mail) throws Exception {
		MaildropRepository repository = new MaildropRepository();
		repository.setDir(new File(Config.POP_MAIL_DIR));
		MaildropAppender appender = repository.borrowMaildrop("bob").allocateAppender();
		appender.getOutputStream().write(mail.getBytes("ISO-8859-1"));
		appender.commit();
	}

	@Test
	public void mailClientReadsAndDeletesTheMaildrop() throws Exception {
		deliver("From: alice@xgate.example\r\nTo: bob@xgate.example\r\nSubject: Hello\r\n\r\nHi Bob\r\n");
		Properties props = new Properties();
		props.put("mail.pop3.port", String.valueOf(PopServer.localPort));
		Store store = Session.getInstance(props).getStore("pop3");
		// A wrong password must raise AuthenticationFailedException; the same store then connects
		// with the right one.
		try {
			store.connect("127.0.0.1", "bob", "wrong");
			fail("a wrong password must be refused");
		} catch (AuthenticationFailedException expected) {
		}
		store.connect("127.0.0.1", "bob", "secret");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		Message[] messages = inbox.getMessages();
		assertEquals(1, messages.length);
		assertEquals("Hello", messages[0].getSubject());
		// The body must come back exactly as written, trailing CRLF included.
		assertEquals("Hi Bob\r\n", messages[0].getContent());
		// Closing with expunge true makes the client send DELE for the flagged message before
		// QUIT, so the server removes the file.
		messages[0].setFlag(Flags.Flag.DELETED, true);
		inbox.close(true);
		store.close();
		assertEquals(0, new File(Config.POP_MAIL_DIR, "bob").list().length);
	}

	@Test
	public void commandsFollowTheSessionState() throws Exception {
		deliver("Subject: one\r\n\r\n.dot line\r\n");
		deliver("Subject: two\r\n\r\nbody\r\n");
		try (Socket socket = new Socket("127.0.0.1", PopServer.localPort)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			OutputStream out = socket.getOutputStream();
			// Pairs of command and expected reply prefix; null reads the greeting without sending.
			// STAT before login is refused, RETR of a message marked deleted is refused, STAT then
			// counts one, RSET restores it, and RETR 1 succeeds again.
			String[] script = {
					null, "+OK",
					"STAT", "-ERR",
					"USER bob", "+OK",
					"PASS secret", "+OK",
					"DELE 1", "+OK",
					"RETR 1", "-ERR",
					"STAT", "+OK 1 ",
					"RSET", "+OK",
					"UIDL 2", "+OK 2 ",
					"RETR 1", "+OK",
					"QUIT", "+OK" };
			for (int i = 0; i < script.length; i += 2) {
				if (script[i] != null) {
					out.write((script[i] + "\r\n").getBytes("ISO-8859-1"));
				}
				String reply = in.readLine();
				assertTrue(script[i] + " -> " + reply, reply.startsWith(script[i + 1]));
				// A body line starting with a dot is sent with an extra dot, and a lone dot ends
				// the message.
				if (reply.startsWith("+OK") && "RETR 1".equals(script[i])) {
					assertEquals("Subject: one", in.readLine());
					assertEquals("", in.readLine());
					assertEquals("..dot line", in.readLine());
					assertEquals(".", in.readLine());
				}
			}
		}
		// QUIT after RSET deletes nothing, so both files remain.
		assertEquals(2, new File(Config.POP_MAIL_DIR, "bob").list().length);
	}

	@Test
	public void destroyingTheServiceClosesItsPort() throws Exception {
		int port = PopServer.localPort;
		service.destroy();
		// Polls every 100 ms for up to 5 s: a refused connection means the port is closed, and a
		// connection still accepted after the deadline fails the test.
		for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(100)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				assertTrue("the POP port stays open", System.currentTimeMillis() < end);
			} catch (ConnectException closed) {
				break;
			}
		}
	}
}
