/*
 * Drives TopLevelActivity under Robolectric: the first-start flow through splash and account
 * settings, the main list and where each row leads, and external apps that start when installed or
 * are offered when not. It also covers the Iridium grid layout, the options menu and connectivity
 * broadcasts, and the XWeb hand-off after a web login against an XGateServer from MailExchange.
 * Navigation is checked by clicking a view and reading the next started intent from the activity's
 * shadow, without running that activity. APP_TYPE, SHOWED_SPLASH and the current router are static
 * and shared across tests, so setUp and tearDown put them back to defaults.
 */
package com.zalvania.xgate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.fsck.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.network.MailExchange;
import com.zalvania.xgate.network.NetworkManager;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.HelpActivity;
import com.zalvania.xgate.ui.common.SocialMediaEntryActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.ui.settings.SettingsTopLevelActivity;
import com.zalvania.xgate.ui.settings.UserSettingsActivity;
import com.zalvania.xgate.ui.settings.WebServersConfigActivity;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.util.Config;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.XGateServer;

@RunWith(RobolectricTestRunner.class)
public class TopLevelActivityTest {
	private ActivityController<TopLevelActivity> controller;

	@Before
	public void setUp() {
		TestSupport.resetFiles();
		// Cleared so each test starts as a first launch unless configure sets it again.
		XGateApplication.SHOWED_SPLASH = false;
		// Granted before any activity starts, so every screen runs with these permissions already
		// held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
	}

	@After
	public void tearDown() throws Exception {
		// One test switches the static APP_TYPE to IRIDIUM and others change the current router;
		// restoring both keeps later tests on the defaults.
		XGateApplication.APP_TYPE = XGateApplication.XGateAppType.XGATE;
		Config.loadRouters();
	}

	private TopLevelActivity open() {
		controller = Robolectric.buildActivity(TopLevelActivity.class).setup();
		// Runs work posted to the main looper during setup, so the views are filled before
		// assertions read them.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Saves alice as the account and marks the splash as shown, so the first start neither shows
	 * the splash nor asks for an account.
	 */
	private static void configure() {
		UserAccount account = new UserAccount();
		account.setUsername("alice");
		account.setPassword("alicepw");
		account.save();
		XGateApplication.SHOWED_SPLASH = true;
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees only the activity
	 * its own click started, or null when none was.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Registers a package by name alone in the shadow package manager, so lookups of that package
	 * find it installed.
	 */
	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(XGateApplication.CONTEXT.getPackageManager()).installPackage(info);
	}

	/** The install offer: its Install button opens the store page of the package. */
	private static void assertOffers(Activity activity, String packageName) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=" + packageName, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void firstStartShowsTheSplashThenTheAccountScreen() {
		TopLevelActivity activity = open();
		// The first start opens the splash; a second resume, still with no account, opens
		// UserSettingsActivity.
		assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		controller.pause().resume();
		assertEquals(UserSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the account filled in and saved there shows on the main screen
		Activity account = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		((TextView) account.findViewById(R.id.username_text)).setText("alice");
		((TextView) account.findViewById(R.id.password_text)).setText("alicepw");
		// Saving stores alice, so the next resume starts nothing and shows her name.
		account.findViewById(R.id.save_button).performClick();
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("alice", ((TextView) activity.findViewById(R.id.account_name_text)).getText().toString());

		// the splash shows the version and closes on a tap
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("Version " + XGateApplication.VERSION, ((TextView) splash.findViewById(R.id.splash_version)).getText().toString());
		// A tap on the root view finishes the splash.
		splash.findViewById(R.id.splash_root).performClick();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void mainListShowsTheAccountAndOpensEachScreen() {
		configure();
		TopLevelActivity activity = open();
		assertEquals("alice", ((TextView) activity.findViewById(R.id.account_name_text)).getText().toString());
		assertEquals("Version " + XGateApplication.VERSION, ((TextView) activity.findViewById(R.id.version_txt)).getText().toString());
		// the current router is the Network Connection (type 0): no connection row
		assertEquals(View.GONE, activity.findViewById(R.id.connection_control_container).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.iridium_grid).getVisibility());

		assertEquals(TopLevelMailActivity.class.getName(), click(activity, R.id.mail_container).getComponent().getClassName());
		assertEquals(TopLevelWeatherActivity.class.getName(), click(activity, R.id.weather_container).getComponent().getClassName());
		assertEquals(SettingsTopLevelActivity.class.getName(), click(activity, R.id.settings_container).getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), click(activity, R.id.help_container).getComponent().getClassName());
		// Photos open the k9 Accounts screen with compose set to true.
		Intent photos = click(activity, R.id.send_image_container);
		assertEquals(Accounts.class.getName(), photos.getComponent().getClassName());
		assertTrue(photos.getBooleanExtra("compose", false));
		// After the main screen has opened, the k9 side has a default user account.
		assertTrue(com.fsck.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT != null);
		Intent connection = click(activity, R.id.connection_control_container);
		// getIntExtra falls back to 0, so a result of 1 proves the MODE extra was set.
		assertEquals(1, connection.getIntExtra("MODE", 0));

		// a router with a device shows the connection row
		Config.setCurrentRouter(Config.ROUTERS.get("Iridium Modem"));
		// Pause and resume make the screen re-read the current router, so the row appears without
		// recreating the activity.
		controller.pause().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_control_container).getVisibility());
	}

	@Test
	public void externalAppsStartWhenInstalledAndAreOfferedWhenNot() throws Exception {
		configure();
		TopLevelActivity activity = open();
		// Neither app is installed yet: each click starts nothing and shows an install offer
		// instead.
		assertNull(click(activity, R.id.predict_wind_container));
		assertOffers(activity, "com.predictwind.offshore");
		assertNull(click(activity, R.id.web_container));
		assertOffers(activity, "org.mozilla.fennec_xweb");
		// The companion phone row stays hidden while its package is absent.
		assertEquals(View.GONE, activity.findViewById(R.id.phone_container).getVisibility());

		install("com.predictwind.offshore");
		install("org.mozilla.fennec_xweb");
		Intent predictWind = click(activity, R.id.predict_wind_container);
		// Once installed, PredictWind starts at its MailCredentials component with alice's full
		// address as the username.
		assertEquals(new ComponentName("com.predictwind.offshore", "com.predictwind.offshore.external.MailCredentials"), predictWind.getComponent());
		assertEquals("alice@" + XGateApplication.APP_DOMAIN, predictWind.getStringExtra("username"));
		// With XWeb installed, the web row starts an intent carrying MODE 3.
		assertEquals(3, click(activity, R.id.web_container).getIntExtra("MODE", 0));

		// the companion phone app: its row shows once it is installed and starts it
		String phone = "com.zalvania.xgate.phone";
		install(phone);
		// A launcher entry is registered so a MAIN/LAUNCHER query for the phone package resolves
		// to phone.Main.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = phone;
		launcher.activityInfo.name = phone + ".Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(phone), launcher);
		controller.pause().resume();
		View row = activity.findViewById(R.id.phone_container);
		// Polls up to 100 × 50 ms, idling the main looper each time, because the row may show only
		// after queued work has run.
		for (int i = 0; i < 100 && row.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(new ComponentName(phone, phone + ".Main"), click(activity, R.id.phone_container).getComponent());
	}

	@Test
	public void iridiumGridOpensItsScreensOrAsksForConfiguration() {
		// Set before resetFiles, so its router reload runs under the Iridium app type; tearDown
		// restores XGATE.
		XGateApplication.APP_TYPE = XGateApplication.XGateAppType.IRIDIUM;
		TestSupport.resetFiles();
		configure();
		TopLevelActivity activity = open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iridium_grid).getVisibility());
		// In the Iridium layout the grid replaces the list, while the account name stays visible.
		assertEquals(View.GONE, activity.findViewById(R.id.list_container).getVisibility());
		assertTrue(activity.findViewById(R.id.account_name_text).isShown());
		assertEquals("alice", ((TextView) activity.findViewById(R.id.account_name_text)).getText().toString());

		assertEquals(SettingsTopLevelActivity.class.getName(), click(activity, R.id.imageButtonSettings).getComponent().getClassName());
		assertEquals(TopLevelWeatherActivity.class.getName(), click(activity, R.id.imageButtonWeather).getComponent().getClassName());
		assertEquals(TopLevelMailActivity.class.getName(), click(activity, R.id.imageButtonMail).getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), click(activity, R.id.imageButtonHelp).getComponent().getClassName());
		assertEquals(1, click(activity, R.id.imageButtonConnection).getIntExtra("MODE", 0));
		assertEquals(Accounts.class.getName(), click(activity, R.id.imageButtonPhotos).getComponent().getClassName());

		// With nothing configured, each social button starts nothing and shows a toast asking for
		// settings.
		assertNull(click(activity, R.id.imageButtonFacebook));
		assertEquals("Please configure Facebook in Settings.", ShadowToast.getTextOfLatestToast());
		assertNull(click(activity, R.id.imageButtonTwitter));
		assertEquals("Please configure Twitter in Settings.", ShadowToast.getTextOfLatestToast());
		// With fb_email and twitter_connect stored, Facebook opens the social media entry screen
		// with MODE 1 and Twitter with MODE 2.
		android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("fb_email", "alice@example.org").putBoolean("twitter_connect", true).commit();
		Intent facebook = click(activity, R.id.imageButtonFacebook);
		assertEquals(SocialMediaEntryActivity.class.getName(), facebook.getComponent().getClassName());
		assertEquals(1, facebook.getIntExtra("MODE", 0));
		assertEquals(2, click(activity, R.id.imageButtonTwitter).getIntExtra("MODE", 0));
	}

	@Test
	public void menuOpensWifiSettingsAndConnectivityChangesRouteOverWifi() {
		configure();
		TopLevelActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.menu_setting);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// No network callback may be registered before any connectivity broadcast arrives.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
		// Sent twice, with the looper idled after each so the receiver runs; a receiver that added
		// a callback each time would leave two.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// each change replaces the one callback
		assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
	}

	@Test
	public void xwebGetsTheChosenProxyAfterTheWebLogin() throws Exception {
		// Threads already alive are recorded so the finally block ends only heartbeat threads this
		// test started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		XGateServer server = MailExchange.startServer();
		try {
			MailExchange.logInAs("alice", server);
			// Index 1 of the server spinner and index 2 of the port spinner give
			// web2.xgate.example and 3121, as checked below; idling lets the selection listeners
			// store them.
			Activity web = Robolectric.buildActivity(WebServersConfigActivity.class).setup().get();
			((android.widget.Spinner) web.findViewById(R.id.web_servers_spinner)).setSelection(1);
			((android.widget.Spinner) web.findViewById(R.id.web_ports_spinner)).setSelection(2);
			shadowOf(Looper.getMainLooper()).idle();

			// The connection screen in WEB_MODE logs in through the server and then starts XWeb
			// with the chosen proxy.
			Intent intent = new Intent(XGateApplication.CONTEXT, ConnectionActivity.class).putExtra("MODE", ConnectionActivity.WEB_MODE);
			ActivityController<ConnectionActivity> connection = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
			Intent xweb = null;
			// Polls up to 300 × 100 ms = 30 s, idling the main looper each time, until the
			// connection screen has started an activity.
			for (int i = 0; i < 300 && xweb == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				xweb = shadowOf(connection.get()).getNextStartedActivity();
				Thread.sleep(100);
			}
			assertEquals("org.mozilla.fennec_xweb", xweb.getComponent().getPackageName());
			assertEquals("web2.xgate.example", xweb.getStringExtra("hostname"));
			assertEquals("3121", xweb.getStringExtra("port"));
			assertEquals(XGateApplication.XWEB_HOMEPAGE, xweb.getStringExtra("homepage"));
			assertEquals("xg_init", xweb.getStringExtra("homepage_type"));
			// The connection screen is taken down before the server stops in the finally block.
			connection.pause().stop().destroy();
		} finally {
			server.stop();
			// the heartbeat lasts while XWeb is in use; it must not run on into later tests
			TestSupport.endThreads(before, NetworkManager.class.getName() + "$XwebHeartbeatThread");
		}
	}
}
