/*
 * Drives the connection screen under Robolectric against local socket servers that each play a
 * router type. It checks the status-line taps, the exact commands each device receives, and
 * failures once a device is gone or silent. It also covers UDP signal reports shown as bars and
 * text, cancelling mail-mode retries, and the Wi-Fi network callback across pause and resume. Each
 * test points a router entry from Config.ROUTERS at a loopback port with useRouter and opens the
 * activity with open. It then uses tap and waitFor, which run the main looper while the screen's
 * work goes on in real threads. tearDown closes whichever screen a test leaves in controller.
 */
package com.zalvania.xgate.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.service.UdpReceiverService;
import com.zalvania.xgate.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Set;
import java.util.concurrent.Callable;

import standin.CcpRouter;
import standin.LineModem;
import standin.MaxwellRouter;
import standin.UdpStatusSender;

@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
	/**
	 * Set by open and by the retry test, which builds its own screen. tearDown closes it unless it
	 * is null, which happens when no screen was opened or when the test destroyed it and cleared
	 * the field.
	 */
	private ActivityController<ConnectionActivity> controller;
	private ConnectionActivity activity;

	@Before
	public void setUp() {
		// Runs before every test, so each one starts from the same files through TestSupport.
		TestSupport.resetFiles();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Takes the screen through pause, stop and destroy, as leaving it would. Tests that
			// destroy a screen and then open another just overwrite this field.
			controller.pause().stop().destroy();
		}
	}

	/** Points the named router at the stand-in as the settings screen does. */
	private static XGateRouter useRouter(String name, String ip, int port) {
		XGateRouter router = Config.ROUTERS.get(name);
		// The router object stays in Config.ROUTERS. Only a clone carrying the loopback address
		// and port is attached as its modified settings. Tests that change those settings
		// afterwards call Config.setCurrentRouter again so the change is used.
		XGateRouter modified = router.clone();
		modified.setIpdialno(ip);
		modified.setIpdialport(port);
		router.setModifiedSettings(modified);
		Config.setCurrentRouter(router);
		return router;
	}

	private void open() {
		// The MODE extra picks what the screen does. Here it is CONTROL_MODE, for the status line.
		// MAIL_MODE is used only by the retry test.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class).putExtra("MODE", ConnectionActivity.CONTROL_MODE);
		// setup() runs create, start and resume, so the views can be clicked at once.
		controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		activity = controller.get();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		waitFor(done, "timed out");
	}

	private static void waitFor(Callable<Boolean> done, Object what) throws Exception {
		// Polls up to 600 times with a 100 ms sleep, about 60 s. On each pass it runs the queued
		// main-looper tasks, so results that worker threads post reach the views.
		for (int i = 0; i < 600 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// One more idle flushes tasks posted during the last sleep. The condition is then checked
		// a final time. String.valueOf(what) is taken only now, so tap's message shows the status
		// and log as they stand at the end.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(String.valueOf(what), done.call());
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.status_button)).getText().toString();
	}

	private String log() {
		return ((TextView) activity.findViewById(R.id.log_text)).getText().toString();
	}

	/** Taps the status line and waits until it reads the expected state. */
	private void tap(final String expected) throws Exception {
		activity.findViewById(R.id.status_button).performClick();
		// Requiring the button to be enabled as well as the text makes the wait last until the
		// tap's work is done, not just until the text changes.
		waitFor(() -> status().startsWith(expected) && activity.findViewById(R.id.status_button).isEnabled(), new Object() {
			public String toString() {
				return status() + "\n" + log();
			}
		});
	}

	/** Status, connect, disconnect. */
	private void cycle() throws Exception {
		// The prompt text means no check has run yet, so cycle must come straight after open.
		assertEquals("Press here for connection state", status());
		tap("Connection is DOWN");
		tap("Connection is UP");
		tap("Connection is DOWN");
	}

	/** With the device gone, a connect fails. */
	private void failsWhenGone(ThrowingRunnable stopDevice) throws Throwable {
		// Runs the given action before tapping, so the tap meets a device that is stopped or
		// misbehaving. The result is judged only by the log line.
		stopDevice.run();
		activity.findViewById(R.id.status_button).performClick();
		waitFor(() -> log().contains("Sorry, could not connect to network"));
	}

	@Test
	public void atModemConnectsAndHangsUp() throws Throwable {
		// The modem server records each command line it gets in received, in order.
		LineModem modem = new LineModem(false, null);
		// start() returns the port the server listens on, and the router entry is pointed at it.
		useRouter("Iridium Modem", "127.0.0.1", modem.start());
		open();
		cycle();
		failsWhenGone(modem::stop);
		// The whole run, including the status check and the failed attempt after stop, leaves only
		// these four commands, in this order.
		assertEquals("[ATZ, AT+CBST=71,0,1, ATD0088160000500, ATH]", modem.received.toString());
	}

	@Test
	public void ccpRouterConnectsAndHangsUp() throws Throwable {
		CcpRouter ccp = new CcpRouter(null);
		XGateRouter router = useRouter("Iridium GO", "127.0.0.1", ccp.start());
		// Firewall setting 2 goes on the modified settings, and the router is made current again
		// so the change is used.
		router.getModifiedSettings().setFirewallSetting(2);
		Config.setCurrentRouter(router);
		// Clearing this static flag before opening makes the connect include the firewall requests
		// checked below.
		XGateApplication.firewallIsSet = false;
		open();
		cycle();
		failsWhenGone(ccp::stop);
		// After the cycle and the failed attempt, the router's connState is back at 0.
		assertEquals(0, ccp.connState);
		// each request: big-endian req, opcode, version 2, result 0, body length; then the XML body
		StringBuilder order = new StringBuilder();
		// Every request must carry version 2, result 0 and a length equal to its recorded body.
		// h[0] and h[1] are appended with no space between them, giving one token per request for
		// the order check.
		for (int i = 0; i < ccp.requests.size(); i++) {
			int[] h = ccp.requests.get(i);
			assertEquals(2, h[2]);
			assertEquals(0, h[3]);
			assertEquals(ccp.bodies.get(i).length(), h[4]);
			order.append(h[0]).append(h[1]).append(' ');
		}
		// status: Info Auth Status; connect: Info Auth Status Diag Config, firewall Config and filterinit,
		// Status Start Status; hang-up: Info Auth End Status
		assertEquals("23 10 22 23 10 22 27 31 31 38 22 44 22 23 10 54 22 ", order.toString());
		// "block all but mail and web": every rule off but the mail server's port and the web proxy
		String rules = ccp.bodies.get(8);
		assertTrue(rules.contains("filterRule[0].enabled\">False") && rules.contains("filterRule[22].enabled\">True"));
		// Rule 11's destination port must equal a default UserAccount's port, so the mail rule
		// follows the account's server port.
		assertTrue(rules.contains("filterRule[11].dest_port_start\">" + new UserAccount().getPort()));
	}

	@Test
	public void wxaRouterSetsTheFirewallOnlyWhenItsChecksumChanged() throws Throwable {
		// The second argument shows up as the at+login value in the commands checked below.
		LineModem wxa = new LineModem(true, "webxaccess");
		XGateRouter router = useRouter("WXA Router", "127.0.0.1", wxa.start());
		router.getModifiedSettings().setFirewallSetting(2);
		Config.setCurrentRouter(router);
		open();
		cycle();
		// The first connect reads the checksum, sends the firewall command and reads the checksum
		// again. The next assertion shows the router's checksum was stored in the user account.
		assertEquals("[at+login=webxaccess, at+status, at+login=webxaccess, at+sum, at+firewall=disable,disable,disable, at+sum, at+dial, at+hangup]",
				wxa.received.toString());
		assertEquals(wxa.checksum(), new UserAccount().getMd5checksum());

		// the checksum still matches: no firewall change; an overridden dial number is set first
		router.getModifiedSettings().setDialNumberOverride(true);
		router.getModifiedSettings().setDialno("881600000001");
		Config.setCurrentRouter(router);
		// The first screen is destroyed and a new one opened for the second run. received is
		// cleared in between, so only the second run's commands are compared.
		controller.pause().stop().destroy();
		wxa.received.clear();
		open();
		tap("Connection is DOWN");
		tap("Connection is UP");
		// Compared with the first connect, the firewall command and the second at+sum are gone.
		// at+dp with the override number now comes right before at+dial.
		assertEquals("[at+login=webxaccess, at+status, at+login=webxaccess, at+sum, at+dp=881600000001,,,, at+dial]", wxa.received.toString());
		tap("Connection is DOWN");
		failsWhenGone(wxa::stop);
	}

	@Test
	public void maxwellRouterConnectsAndShowsItsSignal() throws Throwable {
		// The server is given the user name and password it accepts.
		MaxwellRouter maxwell = new MaxwellRouter("admin", "admin");
		// The server's own port travels in the IP string after a colon, while the port field is
		// set to 80.
		useRouter("Maxwell Router", "127.0.0.1:" + maxwell.start(), 80);
		open();
		final ImageView bars = (ImageView) activity.findViewById(R.id.maxwell_signal_strength);
		// The four-bar image appears right after open, before any tap, so the signal is read as
		// soon as the screen shows.
		waitFor(() -> shadowOf(bars.getDrawable()).getCreatedFromResId() == R.drawable.maxwell_ssi_4_bar);
		cycle();
		failsWhenGone(maxwell::stop);
		// After the cycle, the router's internetConnection setting is back at "0".
		assertEquals("0", maxwell.settings.get("internetConnection"));
	}

	@Test
	public void networkConnectionNeedsOnlyTheNetwork() throws Exception {
		// No device is set up here. The first tap already reports UP, because this connection
		// needs only the network.
		open();
		tap("Connection is UP");
		tap("Connection is DOWN");
		tap("Connection is UP");
		// Removing the active network makes the next tap log the message. A single idle is enough,
		// so the message comes without waiting on a worker.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.status_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(log().contains("Not connected to the network"));
	}

	@Test
	public void routerReportsBecomeBarsAndStatusText() throws Exception {
		// Snapshot of the live threads. It is passed at the end, with the worker thread's class
		// name, to TestSupport.threadsEnd.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		open();
		// The service is only created, not started with an intent. UdpStatusSender sends it the
		// reports.
		ServiceController<UdpReceiverService> service = Robolectric.buildService(UdpReceiverService.class).create();
		UdpStatusSender router = new UdpStatusSender();
		router.start();
		final ImageView bars = (ImageView) activity.findViewById(R.id.call_quality);
		final TextView text = (TextView) activity.findViewById(R.id.signal_status);
		// Before any report, the bars are hidden.
		assertEquals(View.GONE, bars.getVisibility());
		// A signal of 3 together with a call report should show "data" and the three-bar image,
		// and make the bars visible.
		assertTrue(shows(bars, text, "data", R.drawable.bars_3, () -> {
			router.sendSignal(3);
			router.sendCall(true, true);
			return null;
		}));
		assertEquals(View.VISIBLE, bars.getVisibility());
		// not registered (6) drops the bars
		assertTrue(shows(bars, text, "unreg", R.drawable.no_bars, () -> {
			router.sendSignal(6);
			return null;
		}));
		// The sender is stopped before the service is destroyed. The worker thread is then
		// expected to end.
		router.stop();
		service.destroy();
		TestSupport.threadsEnd(before, UdpReceiverService.class.getName() + "$WorkerThread");
	}

	/** Sends the reports every 4 seconds, as the service reads one each 4 s from whenever its socket is bound, until the screen shows them. */
	private static boolean shows(ImageView bars, TextView text, String status, int image, Callable<?> reports) throws Exception {
		// Shown means the text matches and the bars' drawable was made from the expected resource.
		// A null drawable counts as not shown.
		Callable<Boolean> shown = () -> status.equals(text.getText().toString()) && bars.getDrawable() != null
				&& shadowOf(bars.getDrawable()).getCreatedFromResId() == image;
		// Runs up to 300 rounds of 100 ms, about 30 s. Reports go out on rounds 0, 40, 80 and so
		// on, every 4 s, so each of the service's reads finds a recent one.
		for (int i = 0; i < 300 && !shown.call(); i++) {
			if (i % 40 == 0) {
				reports.call();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Returns the final check instead of asserting, so the caller's assertTrue reports which
		// state was not reached.
		return shown.call();
	}

	@Test
	public void theRouterReportServiceStopsWhenDestroyed() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<UdpReceiverService> service = Robolectric.buildService(UdpReceiverService.class).create();
		// Half a second gives the service time to get going before it is destroyed. The assertion
		// needs threadsEnd to report that the worker thread ended.
		Thread.sleep(500);
		service.destroy();
		assertTrue(TestSupport.threadsEnd(before, UdpReceiverService.class.getName() + "$WorkerThread"));
	}

	/** Points the named router at the port, with a 1 s answer timeout. */
	private static void useRouterWithShortTimeout(String name, int port) {
		XGateRouter router = useRouter(name, "127.0.0.1", port);
		router.getModifiedSettings().setIpconto(1000);
		Config.setCurrentRouter(router);
	}

	@Test
	public void devicesThatStopAnsweringTimeOut() throws Throwable {
		// a router that takes the connection but never answers
		java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		// Both router types use the same silent socket. Each screen is destroyed before the next
		// one opens.
		for (String name : new String[] { "Iridium GO", "WXA Router" }) {
			useRouterWithShortTimeout(name, silent.getLocalPort());
			open();
			activity.findViewById(R.id.status_button).performClick();
			waitFor(() -> log().contains("connection timed out") && activity.findViewById(R.id.status_button).isEnabled());
			controller.pause().stop().destroy();
		}
		silent.close();
		// a modem that stops answering while connected: the hang-up times out once and the link stays up
		LineModem modem = new LineModem(false, null);
		useRouterWithShortTimeout("Iridium Modem", modem.start());
		open();
		tap("Connection is DOWN");
		tap("Connection is UP");
		// The link is UP when the modem goes mute, so the next tap is a hang-up.
		modem.mute = true;
		activity.findViewById(R.id.status_button).performClick();
		waitFor(() -> log().contains("connection timed out") && activity.findViewById(R.id.status_button).isEnabled());
		// The hang-up timed out, so the status still reads UP.
		assertTrue(status().startsWith("Connection is UP"));
		// The same four commands as in a full cycle: ATH was sent even though no answer came.
		assertEquals("[ATZ, AT+CBST=71,0,1, ATD0088160000500, ATH]", modem.received.toString());
		modem.stop();
	}

	@Test
	public void ccpRouterRepliesInPiecesCutShortOrReset() throws Throwable {
		CcpRouter ccp = new CcpRouter(null);
		useRouter("Iridium GO", "127.0.0.1", ccp.start());
		// the phone is up; each reply's last bytes come a moment later
		ccp.connState = 2;
		ccp.split = 10;
		open();
		tap("Connection is UP");
		// the router resets the connection while the app hangs up
		failsWhenGone(() -> ccp.drop = true);
		// an Info reply without its First field ends the status check as a hang-up
		controller.pause().stop().destroy();
		// The reset behaviour is turned off and the First field is left out of replies before a
		// fresh screen opens.
		ccp.drop = false;
		ccp.sendsFirst = false;
		open();
		// The missing field makes the status check end as DOWN, and the log names the cause.
		tap("Connection is DOWN");
		assertTrue(log().contains("First is nil"));
		ccp.stop();
	}

	@Test
	public void wxaRouterSavesTheWholeChecksumWhenItArrivesInPieces() throws Throwable {
		LineModem wxa = new LineModem(true, "webxaccess");
		XGateRouter router = useRouter("WXA Router", "127.0.0.1", wxa.start());
		router.getModifiedSettings().setFirewallSetting(2);
		Config.setCurrentRouter(router);
		// the checksum's last characters come with the OK, both when it is read and when it is saved
		wxa.split = 5;
		open();
		cycle();
		// The stored checksum equals the router's whole checksum even though each reply came in
		// pieces.
		assertEquals(wxa.checksum(), new UserAccount().getMd5checksum());
		wxa.stop();
	}

	@Test
	public void onlyAFailedMailExchangeIsRetriedAndCancelOrClosingDropsTheNextAttempt() throws Exception {
		// Opening and then closing a socket gives a port nothing listens on. That port is written
		// into the ini, so the mail exchange cannot reach the server.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		TestSupport.writeIni("mail.xgate.example", "127.0.0.1", "8025", "" + closed.getLocalPort());
		// Turns on repeated attempts: 3 tries with a 1 s wait. The keys are spelled exactly as the
		// app reads them.
		android.preference.PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit().putBoolean("persist_connection", true)
				.putString("max_connection_attemp", "3").putString("wait_seconds_connection_attemp", "1").commit();
		// a status check is shown at once, not followed by a mail exchange
		open();
		// In CONTROL_MODE the tap only shows the status. No mail exchange runs, so no retry is
		// logged.
		tap("Connection is UP");
		org.junit.Assert.assertFalse(log(), log().contains("new connection attempt #"));
		controller.pause().stop().destroy();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class).putExtra("MODE", ConnectionActivity.MAIL_MODE);
		controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		activity = controller.get();
		// cancel while waiting for the next attempt drops it and frees the screen
		activity.findViewById(R.id.send_receive_button).performClick();
		// Waits until the first failed exchange has logged its wait before the next attempt.
		waitFor(() -> log().contains("waiting for 1 seconds"));
		activity.findViewById(R.id.connect_cancel_button).performClick();
		// Moving the looper clock 2 s passes the 1 s wait, so any attempt still scheduled would
		// have run and logged.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		org.junit.Assert.assertFalse(log(), log().contains("new connection attempt #"));
		assertTrue(activity.findViewById(R.id.send_receive_button).isEnabled());
		// so does closing the screen
		activity.findViewById(R.id.send_receive_button).performClick();
		// Splitting on the phrase gives 3 pieces once it appears twice: once from the cancelled
		// run and once from this new one.
		waitFor(() -> log().split("waiting for 1 seconds").length == 3);
		controller.pause().stop().destroy();
		// Cleared so tearDown does not destroy the screen a second time. The log view can still be
		// read afterwards.
		controller = null;
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		org.junit.Assert.assertFalse(log(), log().contains("new connection attempt #"));
	}

	@Test
	public void wifiRoutingEndsWithTheNetworkAndWhileTheScreenIsPaused() {
		open();
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// The sticky connectivity broadcast makes the screen register its network callback, and
		// exactly one must be present.
		activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
		ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
		// A network object to hand to the callback.
		android.net.Network wifi = org.robolectric.shadows.ShadowNetwork.newInstance(7);
		callback.onAvailable(wifi);
		// onAvailable binds the whole process to the network, and onLost removes the binding
		// again.
		assertEquals(wifi, cm.getBoundNetworkForProcess());
		callback.onLost(wifi);
		org.junit.Assert.assertNull(cm.getBoundNetworkForProcess());

		// Pausing removes the callback. Resuming and idling registers exactly one again.
		controller.pause();
		assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
	}
}
