/*
 * Robolectric tests of the connection settings screen. Each test starts from files reset by
 * TestSupport and writes an ini, opens the activity through open(), drives its widgets and then
 * checks what Config reports. The first test saves a typed address for every router entry after
 * the first. It then checks Reset, Default and the retry preferences on the router saved last. The
 * second test runs auto-detect against local listeners and hands the detector's result back to the
 * settings activity. It checks the dialog message and the spinner list as listeners are stopped
 * one by one.
 */
package com.zalvania.xgate.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import standin.CcpRouter;
import standin.LineModem;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsActivityTest {
	/**
	 * Rebuilt by every open() call, so the assertions always refer to the newest screen instance.
	 */
	private ConnectionSettingsActivity activity;

	@Before
	public void setUp() {
		TestSupport.resetFiles();
	}

	private void open() {
		// setup() drives the activity through create, start and resume.
		activity = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
		// Idling the main looper runs posted work, such as spinner selection callbacks, before the
		// test reads the fields.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private EditText text(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void typeAddress(String ip, String port) {
		String[] groups = ip.split("\\.");
		int[] ids = { R.id.ip_group0, R.id.ip_group1, R.id.ip_group2, R.id.ip_group3 };
		for (int i = 0; i < 4; i++) {
			text(ids[i]).setText(groups[i]);
		}
		text(R.id.ip_port_text).setText(port);
	}

	@Test
	public void eachRouterIsSavedResetAndDefaulted() throws Exception {
		// a modem whose address the ini leaves to the user still shows and keeps its dial number
		TestSupport.writeIni("ipdialno=192.168.0.1\nipdialport=2101", "ipdialport=2101");
		for (int pos = 1; pos < Config.ROUTERS_IN_ORDER.size(); pos++) {
			open();
			((Spinner) activity.findViewById(R.id.router_spinner)).setSelection(pos);
			// Lets the selection listener load that router's fields before the typed address
			// overwrites them.
			shadowOf(Looper.getMainLooper()).idle();
			typeAddress("127.0.0.1", "" + (4000 + pos));
			activity.findViewById(R.id.save_button).performClick();
			// A successful save finishes the activity.
			assertTrue(activity.isFinishing());
			XGateRouter current = Config.getCurrentRouter();
			assertEquals(Config.ROUTERS_IN_ORDER.get(pos).getName(), current.getName());
			assertEquals("127.0.0.1", current.getModifiedSettings().getIpdialno());
			assertEquals(4000 + pos, current.getModifiedSettings().getIpdialport());
			// The dial number is never typed, so it must carry over from the router's own value
			// into the saved settings.
			assertEquals(Config.ROUTERS_IN_ORDER.get(pos).getDialno(), current.getModifiedSettings().getDialno());
		}

		// Reset brings back the saved values, Default the router's own
		open();
		// A fresh screen opens on the router saved last in the loop.
		assertEquals("Maxwell Router", ((Spinner) activity.findViewById(R.id.router_spinner)).getSelectedItem());
		typeAddress("10.0.0.9", "9");
		activity.findViewById(R.id.reset_button).performClick();
		assertEquals("1", text(R.id.ip_group3).getText().toString());
		assertEquals("4004", text(R.id.ip_port_text).getText().toString());
		activity.findViewById(R.id.default_button).performClick();
		assertEquals("80", text(R.id.ip_port_text).getText().toString());
		// After Default the router holds no modified settings.
		assertNull(Config.getCurrentRouter().getModifiedSettings());

		// retry preferences are saved as they are typed
		((CheckBox) activity.findViewById(R.id.persist_connection_cb)).setChecked(true);
		// No save click follows, so each widget must write its preference as soon as it changes.
		text(R.id.max_connection_attemp_text).setText("5");
		text(R.id.wait_seconds_connection_attemp_text).setText("30");
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		assertTrue(prefs.getBoolean("persist_connection", false));
		// The numbers are stored as strings, so they are read back with getString.
		assertEquals("5", prefs.getString("max_connection_attemp", null));
		assertEquals("30", prefs.getString("wait_seconds_connection_attemp", null));
	}

	/** Runs auto-detect from the settings screen and hands its result back, as the system does. */
	private AlertDialog autoDetect() throws Exception {
		open();
		activity.findViewById(R.id.autodetect_router_button).performClick();
		// The settings screen starts the detector for a result. The recorded Intent is used both
		// to build the detector and to match the result.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		AutoDetectRouterActivity detect = Robolectric.buildActivity(AutoDetectRouterActivity.class, request).setup().get();
		// Polls at most 100 times with 100 ms sleeps, about ten seconds, because detection waits
		// on real sockets. Idling each round lets its posted callbacks run.
		for (int i = 0; i < 100 && !detect.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Fails here if detection did not finish within the limit or returned any other code.
		assertEquals(Activity.RESULT_OK, shadowOf(detect).getResultCode());
		// Feeds the detector's result Intent to the settings screen as if the system had returned
		// it.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(detect).getResultIntent());
		// The settings screen reports the outcome in a dialog; the latest one is returned.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private ArrayList<String> spinnerItems() {
		Spinner spinner = (Spinner) activity.findViewById(R.id.router_spinner);
		ArrayList<String> items = new ArrayList<String>();
		// Collects every entry by position so the whole list can be compared at once.
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add((String) spinner.getItemAtPosition(i));
		}
		return items;
	}

	@Test
	public void autoDetectFindsTheRoutersThatAnswer() throws Exception {
		LineModem modem = new LineModem(false, null);
		CcpRouter ccp = new CcpRouter(null);
		// Bound to port 0 and closed at once, so its port number is known but nothing listens on
		// it.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Only the LineModem and the CcpRouter answer on their ports; two entries point at the
		// closed port and cannot answer.
		TestSupport.writeIni("ipdialno=192.168.0.1\nipdialport=2101", "ipdialno=127.0.0.1\nipdialport=" + modem.start(),
				"ipdialno=192.168.0.1\nipdialport=2000", "ipdialno=127.0.0.1\nipdialport=" + ccp.start(),
				"ipdialno=192.168.10.1\nipdialport=2000", "ipdialno=127.0.0.1\nipdialport=" + closed.getLocalPort(),
				"ipdialno=192.168.1.1\nipdialport=80", "ipdialno=127.0.0.1\nipdialport=" + closed.getLocalPort(),
				"192.168.0.1", "127.0.0.1");

		AlertDialog dialog = autoDetect();
		// Two listeners answer, so the spinner is cut down to just those two entries.
		assertEquals("Found 2 routers, choose your router in the updated dropdown list", shadowOf(dialog).getMessage());
		assertEquals(Arrays.asList("Iridium Modem", "Iridium GO"), spinnerItems());
		((Spinner) activity.findViewById(R.id.router_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting an entry makes it the current router without a save click.
		assertEquals("Iridium GO", Config.getCurrentRouter().getName());

		modem.stop();
		dialog = autoDetect();
		// With the modem stopped only one router answers, and a single find is set as the router
		// directly.
		assertEquals("Your router has been set to Iridium GO", shadowOf(dialog).getMessage());
		assertEquals(Arrays.asList("Iridium GO"), spinnerItems());

		ccp.stop();
		dialog = autoDetect();
		assertEquals("No router found...", shadowOf(dialog).getMessage());
		// When nothing answers, the spinner falls back to the full ROUTERS_IN_ORDER list.
		assertEquals(Config.ROUTERS_IN_ORDER.size(), spinnerItems().size());
	}
}
