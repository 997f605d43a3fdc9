/*
 * Robolectric tests of the social media settings screen that read results back from default shared
 * preferences. setUp makes AsyncTasks run inline on the calling thread. This lets a TwitterHelper
 * connect and the PIN exchange complete before the test idles the looper and reads the newest
 * dialog. The tests cover the email and password fields being stored as typed, a PIN sign-in
 * storing a token and secret, the toggle signing out, an empty PIN asking again, cancel leaving
 * the toggle off, and the message shown without a network.
 */
package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.util.TwitterHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialMediaSettingsTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.resetFiles();
		prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		// Runnable::run executes each AsyncTask's work on the thread that calls execute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// Idles first so a dialog posted to the main looper is shown before it is fetched.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static EditText pinField(AlertDialog dialog) {
		// The PIN field is the first child of the dialog's custom view.
		return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
	}

	/** The PIN dialog, reached the way the toggle reaches it once the internet is reachable. */
	private static AlertDialog pinDialog(SocialMediaSettingsActivity screen) {
		new TwitterHelper(screen, screen).connect();
		// The first dialog asks for authorization; accepting it leads to the PIN dialog that is
		// returned.
		AlertDialog authorize = dialog();
		assertEquals("Twitter Authentication", shadowOf(authorize).getTitle().toString());
		ok(authorize);
		return dialog();
	}

	@Test
	public void theFacebookEmailAndKeyAreStoredAndKeptOnReturn() {
		ActivityController<SocialMediaSettingsActivity> controller = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup();
		SocialMediaSettingsActivity screen = controller.get();
		((EditText) screen.findViewById(R.id.fb_email_text)).setText("alice@fb.example");
		((EditText) screen.findViewById(R.id.fb_password_text)).setText("fbpass");

		// No save step runs, so the field writes its preference as it changes.
		assertEquals("alice@fb.example", prefs.getString("fb_email", null));
		String key = prefs.getString("fb_password", "");
		assertTrue(key.length() > 0);
		// The stored password is non-empty and differs from the typed text, so it is kept in
		// another form.
		assertNotEquals("fbpass", key);

		// A full pause, stop, restart and resume cycle must leave both stored values unchanged.
		controller.pause().stop().restart().resume();
		assertEquals(key, prefs.getString("fb_password", null));
		assertEquals("alice@fb.example", prefs.getString("fb_email", null));
	}

	@Test
	public void thePinSignInStoresTheTokenAndSecret() {
		SocialMediaSettingsActivity screen = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup().get();
		AlertDialog pin = pinDialog(screen);
		pinField(pin).setText("4711");
		ok(pin);
		// Lets the sign-in result update the preferences and the toggle.
		idle();

		assertTrue(prefs.getBoolean("twitter_connect", false));
		assertNotNull(prefs.getString("twitter_oauth_token", null));
		assertNotNull(prefs.getString("twitter_oauth_token_secret", null));
		ToggleButton toggle = screen.findViewById(R.id.twitter_enabled);
		assertTrue(toggle.isChecked());

		// and the toggle signs out again
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertFalse(prefs.getBoolean("twitter_connect", true));
	}

	@Test
	public void anEmptyPinAsksAgainAndCancelLeavesTwitterOff() {
		SocialMediaSettingsActivity screen = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup().get();
		AlertDialog pin = pinDialog(screen);
		// Accepting with an empty PIN shows a toast and opens a new dialog.
		ok(pin);
		AlertDialog again = dialog();
		assertEquals("Pin code is required", ShadowToast.getTextOfLatestToast());
		// The retry is a separate dialog instance, not the first one reopened.
		assertNotSame(pin, again);
		assertTrue(again.isShowing());

		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling stores no token and leaves Twitter off.
		assertFalse(prefs.getBoolean("twitter_connect", false));
		assertFalse(prefs.contains("twitter_oauth_token"));
		assertFalse(((ToggleButton) screen.findViewById(R.id.twitter_enabled)).isChecked());
	}

	@Test
	public void withoutANetworkTheToggleSaysSoAndStaysOff() {
		ConnectivityManager cm = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		SocialMediaSettingsActivity screen = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup().get();
		ToggleButton toggle = screen.findViewById(R.id.twitter_enabled);
		toggle.performClick();

		assertEquals("Sorry, you don't have an internet connection.", shadowOf(dialog()).getMessage().toString());
		// The toggle springs back off and nothing is stored.
		assertFalse(toggle.isChecked());
		assertFalse(prefs.getBoolean("twitter_connect", false));
	}
}
