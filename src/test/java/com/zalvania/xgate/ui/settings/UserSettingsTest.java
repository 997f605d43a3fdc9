/*
 * Robolectric tests of the user settings screen. fill() builds the screen, enters a full account
 * with the given password and clicks save; the tests then read a fresh UserAccount. The first test
 * checks each stored field and that a reopened screen shows them. It also checks that after a
 * second save, exactly one outgoing mail naming the chosen inbound size limit is queued. The
 * second test shows that an empty password still stores the username but leaves the account
 * unconfigured.
 */
package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

	@Before
	public void setUp() {
		TestSupport.resetFiles();
	}

	private static UserSettingsActivity fill(String password) {
		// Each call builds a new screen instance, so nothing typed earlier carries over.
		UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.name_text)).setText("Alice Sailor");
		((EditText) screen.findViewById(R.id.username_text)).setText("alice");
		((EditText) screen.findViewById(R.id.password_text)).setText(password);
		((EditText) screen.findViewById(R.id.reply_to_text)).setText("alice@home.example");
		((Spinner) screen.findViewById(R.id.limit_inbound_spinner)).setSelection(2);
		((Spinner) screen.findViewById(R.id.limit_outbound_spinner)).setSelection(0);
		((CheckBox) screen.findViewById(R.id.remote_fetch_enabled)).setChecked(true);
		((EditText) screen.findViewById(R.id.remote_fetch_num)).setText("25");
		((CheckBox) screen.findViewById(R.id.remote_fetch_debug)).setChecked(true);
		// Saving writes the account; the caller then inspects the returned screen.
		screen.findViewById(R.id.save_button).performClick();
		return screen;
	}

	@Test
	public void theFilledAccountIsSavedAndConfigured() throws Exception {
		UserSettingsActivity screen = fill("secret");

		// A successful save finishes the screen.
		assertTrue(screen.isFinishing());
		UserAccount account = new UserAccount();
		assertTrue(account.isConfigured());
		assertEquals("Alice Sailor", account.getName());
		assertEquals("alice", account.getUsername());
		assertEquals("secret", account.getPassword());
		// The domain is never typed; it comes from the application's own domain.
		assertEquals(XGateApplication.APP_DOMAIN, account.getDomain());
		assertEquals("alice@home.example", account.getReplyTo());
		// The limits are stored as spinner positions, 2 and 0, not as sizes.
		assertEquals(2, account.getLimitInbound());
		assertEquals(0, account.getLimitOutbound());
		assertTrue(account.isRemoteFetchEnabled());
		assertEquals(25, account.getRemoteFetchNum());
		// fill() never sets the async option, so it stays false.
		assertFalse(account.isRemoteFetchAsync());
		assertTrue(account.isRemoteFetchDebug());

		UserSettingsActivity again = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		assertEquals("alice", ((EditText) again.findViewById(R.id.username_text)).getText().toString());
		assertEquals(2, ((Spinner) again.findViewById(R.id.limit_inbound_spinner)).getSelectedItemPosition());

		// the changed inbound limit is queued for the server's mailbot, an unchanged one is not
		again.findViewById(R.id.save_button).performClick();
		// Exactly one file must sit in the outgoing queue directory.
		File[] queued = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles();
		assertEquals(1, queued.length);
		// The subject names the SIZE_LIMITS entry at the stored position 2.
		assertTrue(new String(Files.readAllBytes(queued[0].toPath())).contains("Subject: move " + Config.SIZE_LIMITS[2]));
	}

	@Test
	public void savedWithoutAPasswordTheAccountIsNotConfigured() {
		fill("");

		UserAccount account = new UserAccount();
		assertEquals("alice", account.getUsername());
		// A username alone is saved but does not make the account configured.
		assertFalse(account.isConfigured());
	}
}
