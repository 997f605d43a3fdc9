/*
 * Robolectric tests of the mail server settings. Before each test, files are reset, the remote
 * server list is reloaded into a new RemoteServerWrapper, and an XGateServer is started through
 * MailExchange; tearDown stops it. The first test checks that the server and port chosen on
 * ServersConfigActivity land in UserAccount and are used by the next MailExchange.sendReceive. The
 * others add, edit and delete remote accounts through RemoteServersListActivity and
 * RemoteServerConfigActivity. They reload Config after saves to see what was persisted and check
 * the poll line the server receives for the saved account.
 */
package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.data.RemoteServerWrapper;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.network.MailExchange;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.util.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.XGateServer;

@RunWith(RobolectricTestRunner.class)
public class MailSettingsTest {
	/**
	 * Stopped in tearDown so its port is released even when a test fails.
	 */
	private XGateServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetFiles();
		// Replaces any wrapper left by an earlier test before Config.REMOTE_SERVERS is loaded.
		Config.REMOTE_SERVER_WRAPPER = new RemoteServerWrapper();
		Config.loadRemoteServers();
		server = MailExchange.startServer();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theChosenServerAndPortAreUsedByTheNextExchange() throws Exception {
		TestSupport.writeIni("mail.xgate.example", "127.0.0.2", "mail2.xgate.example", "127.0.0.1", "2=25", "2=" + server.getPort());
		// The server is handed the same ini bytes the app reads.
		server.ini = Files.readAllBytes(Paths.get(Config.getIniFilePath()));
		UserAccount account = new UserAccount();
		account.setUsername("alice");
		account.setPassword("alicepw");
		// 8025 is set only so the assertion can show that the port spinner overwrites it.
		account.setPort(8025);
		account.save();

		ServersConfigActivity screen = Robolectric.buildActivity(ServersConfigActivity.class).setup().get();
		((Spinner) screen.findViewById(R.id.servers_spinner)).setSelection(1);
		((Spinner) screen.findViewById(R.id.ports_spinner)).setSelection(1);
		// Lets the selection listeners run and store both choices.
		idle();

		// A fresh UserAccount reads the stored values rather than any copy held in memory.
		assertEquals(1, new UserAccount().getServerIndex());
		assertEquals(server.getPort(), new UserAccount().getPort());
		String log = MailExchange.sendReceive();
		// The log is passed as the failure message, so a failing run shows the whole exchange.
		assertTrue(log, log.contains("connected to 127.0.0.1 on port " + server.getPort()));
		assertTrue(log, log.contains("Logged onto the server."));
	}

	private static RemoteServerConfigActivity openConfig(Intent intent) {
		RemoteServerConfigActivity screen = Robolectric.buildActivity(RemoteServerConfigActivity.class, intent).setup().get();
		idle();
		return screen;
	}

	@Test
	public void aProviderTypeFillsInItsServer() throws Exception {
		RemoteServersListActivity list = Robolectric.buildActivity(RemoteServersListActivity.class).setup().get();
		list.findViewById(R.id.add_server_button).performClick();
		// The add button starts the config screen; its recorded Intent builds that screen.
		RemoteServerConfigActivity config = openConfig(shadowOf(list).getNextStartedActivity());
		((Spinner) config.findViewById(R.id.rs_account_spinner)).setSelection(9);
		// Lets the account type selection fill in host, port and SSL before the credentials are
		// typed.
		idle();
		((EditText) config.findViewById(R.id.rs_username)).setText("sailor");
		((EditText) config.findViewById(R.id.rs_password)).setText("seapw");
		config.findViewById(R.id.rs_save).performClick();

		// Reloading from storage shows the entry was persisted, not only kept in memory.
		Config.REMOTE_SERVER_WRAPPER = new RemoteServerWrapper();
		Config.loadRemoteServers();
		assertEquals("imap.gmail.com", Config.REMOTE_SERVERS.get(0).getHost());
		assertEquals(993, Config.REMOTE_SERVERS.get(0).getPort());
		assertTrue(Config.REMOTE_SERVERS.get(0).isSsl());
	}

	@Test
	public void remoteAccountsAreKeptAndPolledWithTheUpload() throws Exception {
		TopLevelMailActivity mail = Robolectric.buildActivity(TopLevelMailActivity.class).setup().get();
		mail.findViewById(R.id.remote_servers_container).performClick();
		// The list is reached from the mail screen's row, using the Intent that row started.
		RemoteServersListActivity list = Robolectric.buildActivity(RemoteServersListActivity.class, shadowOf(mail).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.add_server_button).performClick();
		RemoteServerConfigActivity config = openConfig(shadowOf(list).getNextStartedActivity());
		((EditText) config.findViewById(R.id.rs_username)).setText("sailor");
		((EditText) config.findViewById(R.id.rs_password)).setText("seapw");
		((EditText) config.findViewById(R.id.rs_host)).setText("pop.example.org");
		((EditText) config.findViewById(R.id.rs_port)).setText("1110");
		config.findViewById(R.id.rs_save).performClick();
		// Saving a new entry finishes the config screen.
		assertTrue(config.isFinishing());

		Config.REMOTE_SERVER_WRAPPER = new RemoteServerWrapper();
		Config.loadRemoteServers();
		assertEquals("pop.example.org", Config.REMOTE_SERVERS.get(0).getHost());

		list = Robolectric.buildActivity(RemoteServersListActivity.class).setup().get();
		idle();
		((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
		// Clicking the first row opens the config screen for that existing entry.
		config = openConfig(shadowOf(list).getNextStartedActivity());
		((EditText) config.findViewById(R.id.rs_username)).setText("skipper");
		config.findViewById(R.id.rs_save).performClick();
		// Editing replaces the entry rather than adding one, so the count stays at 1.
		assertEquals(1, Config.REMOTE_SERVERS.size());

		UserAccount account = MailExchange.logInAs("alice", server);
		account.setRemoteFetchEnabled(true);
		account.save();
		MailExchange.sendReceive();
		// The poll line carries the edited username and the untouched password, with the port
		// typed at creation.
		assertEquals("poll pop.example.org protocol POP3 port 1110 username \"skipper\" password \"seapw\" to alice@xgate.example",
				server.account("alice").polls.get(0));

		// The "remote_server" extra hands the entry to the config screen; delete followed by a
		// reload leaves none.
		openConfig(new Intent().putExtra("remote_server", Config.REMOTE_SERVERS.get(0))).findViewById(R.id.rs_delete).performClick();
		Config.loadRemoteServers();
		assertEquals(0, Config.REMOTE_SERVERS.size());
	}
}
