/*
 * Robolectric tests of the top-level settings screen and two persisted settings. The first test
 * checks that the web server row shows an alert and starts nothing while a package is absent. It
 * then installs that package in the shadow package manager and checks that each row starts its own
 * activity, which must build without finishing. The other tests check that the diagnostics toggle
 * and the saved name reappear on a new screen instance, and that web proxy spinner choices are
 * stored in UserAccount and restored.
 */
package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.weather.WeatherSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Before
	public void setUp() {
		TestSupport.resetFiles();
	}

	private static SettingsTopLevelActivity open() {
		return Robolectric.buildActivity(SettingsTopLevelActivity.class).setup().get();
	}

	@Test
	public void eachRowOpensItsScreen() {
		SettingsTopLevelActivity screen = open();
		screen.findViewById(R.id.web_server_container).performClick();
		// With the package missing, the row opens no screen and shows an alert instead.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("XWeb not installed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		PackageInfo xweb = new PackageInfo();
		xweb.packageName = "org.mozilla.fennec_xweb";
		// Installs the package so the web server row now opens its screen.
		shadowOf(XGateApplication.CONTEXT.getPackageManager()).installPackage(xweb);
		// rows and screens are parallel arrays matched by index.
		int[] rows = { R.id.user_container, R.id.connection_container, R.id.weather_container, R.id.image_container,
				R.id.server_container, R.id.web_server_container, R.id.social_media_container };
		Class<?>[] screens = { UserSettingsActivity.class, ConnectionSettingsActivity.class, WeatherSettingsActivity.class,
				ImageSettingsActivity.class, ServersConfigActivity.class, WebServersConfigActivity.class, SocialMediaSettingsActivity.class };
		for (int i = 0; i < rows.length; i++) {
			screen.findViewById(rows[i]).performClick();
			// getNextStartedActivity consumes the recorded Intent, so each click is checked only
			// against its own start.
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity opened = Robolectric.buildActivity((Class<Activity>) screens[i], started).setup().get();
			assertFalse(screens[i].getName(), opened.isFinishing());
		}
	}

	@Test
	public void theDiagnosticsToggleAndTheNameSurviveARestart() {
		UserAccount account = new UserAccount();
		account.setName("Alice Sailor");
		account.save();
		SettingsTopLevelActivity screen = open();
		ToggleButton diagnostics = screen.findViewById(R.id.diagnostics_enabled);
		assertFalse(diagnostics.isChecked());
		// One click flips the toggle and must store the change.
		diagnostics.performClick();

		// A second instance only shows stored state, proving the toggle and the name were
		// persisted.
		SettingsTopLevelActivity again = open();
		assertTrue(((ToggleButton) again.findViewById(R.id.diagnostics_enabled)).isChecked());
		assertTrue(new UserAccount().isShowDiagnosticMessages());
		assertEquals("Alice Sailor", ((TextView) again.findViewById(R.id.user_name_text)).getText().toString());
	}

	@Test
	public void theChosenWebProxyIsSavedForXWeb() {
		// The proxy server before any choice is made.
		assertEquals("web.xgate.example", new UserAccount().getWebProxyServer());
		WebServersConfigActivity screen = Robolectric.buildActivity(WebServersConfigActivity.class).setup().get();
		((Spinner) screen.findViewById(R.id.web_servers_spinner)).setSelection(1);
		((Spinner) screen.findViewById(R.id.web_ports_spinner)).setSelection(2);
		// Lets the selection listeners store both choices.
		shadowOf(Looper.getMainLooper()).idle();

		UserAccount account = new UserAccount();
		assertEquals("web2.xgate.example", account.getWebProxyServer());
		// The port is stored and returned as a string.
		assertEquals("3121", account.getWebProxyPort());
		WebServersConfigActivity again = Robolectric.buildActivity(WebServersConfigActivity.class).setup().get();
		// A new screen restores both spinner positions from the stored values.
		assertEquals(1, ((Spinner) again.findViewById(R.id.web_servers_spinner)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) again.findViewById(R.id.web_ports_spinner)).getSelectedItemPosition());
	}
}
