package com.zalvania.xgate.network;

import android.os.AsyncTask;

import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import standin.XGateServer;

/**
 * Test set-up for mail exchanges: the server stand-in on loopback with accounts alice and bob, the
 * local ini pointing at it, the Network Connection router with finite timeouts.
 */
public class MailExchange {

	public static XGateServer startServer() throws Exception {
		XGateServer server = new XGateServer(XGateApplication.APP_DOMAIN, null);
		int port = server.start();
		TestSupport.writeIni("mail.xgate.example", "127.0.0.1", "8025", String.valueOf(port));
		server.ini = Files.readAllBytes(Paths.get(Config.getIniFilePath()));
		server.addAccount("alice", "alicepw");
		server.addAccount("bob", "bobpw");
		XGateRouter router = Config.getCurrentRouter();
		XGateRouter modified = router.clone();
		modified.setIpconto(10);
		modified.setIpxferto(10);
		router.setModifiedSettings(modified);
		Config.setCurrentRouter(router);
		return server;
	}

	/** Makes user the app's account, talking to the server's port. */
	public static UserAccount logInAs(String user, XGateServer server) {
		UserAccount account = new UserAccount();
		account.setUsername(user);
		account.setPassword(user + "pw");
		account.setPort(server.getPort());
		account.setShowDiagnosticMessages(true);
		account.save();
		return account;
	}

	/** Queues a mail as the app does: a .eml file in the outgoing queue. */
	public static void queueMail(String from, String to, String subject, String body) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(from + "@" + XGateApplication.APP_DOMAIN));
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(to + "@" + XGateApplication.APP_DOMAIN));
		message.setSubject(subject);
		message.setText(body);
		try (OutputStream out = new FileOutputStream(Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID() + ".eml")) {
			message.writeTo(out);
		}
	}

	/** Runs one Send/Receive through NetworkManager on this thread and returns its log. */
	public static String sendReceive() {
		Callbacks task = new Callbacks();
		new NetworkManager(task).sendReceiveMail();
		return task.log.toString();
	}

	static class Callbacks extends AsyncTask<Void, String, Void> implements NetworkManagerCallbacks {
		final StringBuilder log = new StringBuilder();

		@Override
		protected Void doInBackground(Void... unused) {
			return null;
		}

		public void appendLog(String text) {
			log.append(text);
		}

		public void setLogin(boolean login) {
		}

		public void setMailProgress(float value) {
		}

		public void didConnectToNetwork() {
		}

		public void didFinishSendReceiveMail() {
		}

		public void didFinishSendReceiveWeather() {
		}

		public void errorConnectToNetwork(String error) {
			log.append(error);
		}

		public void didDisconnectFromNetwork() {
		}

		public void didGetStatusFromNetwork(int status) {
		}
	}
}
