/*
 * Drives the weather screens under Robolectric: the first-run dialogs and redirects, the refresh
 * path that writes input.JSON and hands it to ConnectionActivity, and how the screen lays out an
 * output.JSON it finds in the inbound directory. Each test starts from files cleared by
 * TestSupport.resetFiles, with a WeatherDatabase and preferences that the activities share, so
 * rows and settings written here are what the screens read. Forecast files are put in place with
 * write before the activity is created or resumed. The table is read back through the cells and
 * icon helpers, which depend on its row layout.
 */
package com.zalvania.xgate.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.network.MailExchange;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.WeatherForecaster;
import standin.XGateServer;

@RunWith(RobolectricTestRunner.class)
public class TopLevelWeatherActivityTest {

	/**
	 * The application's default preferences, the same store the activities read; Units is pointed
	 * at it in setUp.
	 */
	private SharedPreferences prefs;
	/**
	 * Opened on the application context, so locations added here are the ones the screens list;
	 * closed in tearDown.
	 */
	private WeatherDatabase db;

	@Before
	public void setUp() {
		// Clears files left by earlier tests, so each test starts with no input or output JSON.
		TestSupport.resetFiles();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Units keeps its own preferences reference; pointing it at this store makes the
		// unit_temperature values set in the tests take effect.
		Units.mSharedPreferences = prefs;
		db = new WeatherDatabase(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// APP_TYPE is static and the first test changes it, so it is put back here before the next
		// test runs.
		XGateApplication.APP_TYPE = XGateApplication.XGateAppType.XGATE;
		db.close();
	}

	/** Dialogs once, Refresh writes the request, the forecast shows by day and location. */
	@Test
	public void refreshFetchesTheForecastAndTheScreenShowsIt() throws Exception {
		XGateApplication.APP_TYPE = XGateApplication.XGateAppType.IRIDIUM;
		TopLevelWeatherActivity screen = Robolectric.setupActivity(TopLevelWeatherActivity.class);
		// With nothing set up yet, a left swipe is expected to start WeatherDisclaimerActivity
		// rather than change location.
		swipe(screen).onSwipeLeft();
		assertEquals(WeatherDisclaimerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The location question is the latest dialog; the not-configured dialog was shown before
		// it, so it is looked up by title among all shown dialogs.
		click(latestDialog("Allow Current Location"), AlertDialog.BUTTON_NEGATIVE);
		click(dialog("Weather is not configured"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(WeatherSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Refresh with no stored locations raises a dialog whose positive button leads to
		// LocationsActivity instead of a request.
		screen.findViewById(R.id.buttonRefresh).performClick();
		click(latestDialog("No weather location found"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(LocationsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Accepting on the disclaimer's own activity is what lets the next screen open without
		// starting any activity, as the assertNull below checks.
		Robolectric.setupActivity(WeatherDisclaimerActivity.class).findViewById(R.id.buttonAccept).performClick();

		db.addLocation("KBOS Boston Logan", 42.3656, -71.0096);
		db.addLocation("YSSY Sydney", -33.9399, 151.1753);
		prefs.edit().putString("unit_temperature", "Celsius").commit();
		// Clears the shown-dialog list so the empty check below sees only dialogs from the new
		// screen, proving the first-run questions are not asked again.
		ShadowDialog.reset();
		screen = Robolectric.setupActivity(TopLevelWeatherActivity.class);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// With locations and the disclaimer in place, Refresh starts WeatherRequestActivity, whose
		// setup writes input.JSON and starts ConnectionActivity in WEATHER_MODE.
		screen.findViewById(R.id.buttonRefresh).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(WeatherRequestActivity.class.getName(), intent.getComponent().getClassName());
		WeatherRequestActivity request = Robolectric.buildActivity(WeatherRequestActivity.class, intent).setup().get();
		intent = shadowOf(request).getNextStartedActivity();
		assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ConnectionActivity.WEATHER_MODE, intent.getIntExtra("MODE", 0));
		// The request lists the active locations in the order they were added, then the default
		// eight parameter codes, with version 0.
		String input = new String(Files.readAllBytes(new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON").toPath()), "UTF-8");
		assertEquals("{\"version\":0,\"locations\":[{\"name\":\"KBOS Boston Logan\",\"lat\":42.3656,\"lon\":-71.0096},{\"name\":\"YSSY Sydney\",\"lat\":-33.9399,\"lon\":151.1753}],"
				+ "\"parameters\":[\"ICON\",\"TMP\",\"WIND_SPEED\",\"WIND_DIR\",\"PRMSL\",\"APCP\",\"TCDC\",\"VIS\"]}", input);
		// A compressed copy is written beside the JSON; only a length above 40 bytes is checked.
		assertTrue(new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON.bz2").length() > 40);

		// The server answers weather requests with WeatherForecaster::forecast, and the account is
		// logged in before the connection screen starts.
		XGateServer server = MailExchange.startServer();
		server.weather = WeatherForecaster::forecast;
		MailExchange.logInAs("alice", server);
		ActivityController<ConnectionActivity> link = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		link.get().findViewById(R.id.send_receive_button).performClick();
		// Polls up to 300 times, idling the main looper and sleeping 100 ms each time, about 30
		// seconds in all, until the exchange sets weather_success.
		for (int i = 0; i < 300 && !prefs.getBoolean("weather_success", false); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// The connection activity and server are released before the assertion, so a failure still
		// leaves them stopped; the log text becomes the failure message.
		link.pause().stop().destroy();
		server.stop();
		assertTrue(((TextView) link.get().findViewById(R.id.log_text)).getText().toString(), prefs.getBoolean("weather_success", false));

		ShadowDialog.reset();
		// A fresh screen reads the received output; no dialog means it parsed.
		screen = Robolectric.setupActivity(TopLevelWeatherActivity.class);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		// The first active location is shown; 42.3656 gives 42° and 0.3656 × 60 = 21.936 minutes.
		assertEquals("KBOS Boston Logan", text(screen, R.id.textViewMyLocation));
		assertEquals("42° 21.936' N , 071° 00.576' W", text(screen, R.id.textViewMyLocationCoordinates));
		LinearLayout days = (LinearLayout) screen.findViewById(R.id.linearLayoutButtonsDay);
		// The fifth day button, index 4, is expected to be visible for this forecast.
		assertEquals(View.VISIBLE, days.getChildAt(4).getVisibility());
		// The Celsius choice made above shows in the value cells.
		assertTrue(cells(screen).contains(" °C"));
		ImageView icon = icon(screen);
		// The drawable's resource entry name is a WeatherIconEnum constant name, and that
		// constant's text is the icon's content description.
		String name = screen.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(TopLevelWeatherActivity.WeatherIconEnum.valueOf(name).getWeatherIcon(), icon.getContentDescription());

		// A left swipe moves to the next active location and saves its name as
		// selected_location_name.
		swipe(screen).onSwipeLeft();
		assertEquals("YSSY Sydney", text(screen, R.id.textViewMyLocation));
		assertEquals("YSSY Sydney", prefs.getString("selected_location_name", ""));
	}

	@Test
	public void outputFileIsParsedWithItsUpdateBlock() throws Exception {
		db.addLocation("A", 10, 20);
		db.addLocation("B", -10, -20);
		// first_run and get_current_location are false so no question dialog opens, as the null
		// latest-dialog check below confirms.
		prefs.edit().putBoolean("first_run", false).putBoolean("get_current_location", false).putString("unit_temperature", "Celsius")
				.putString("last_update_time_utc", new DateTime(DateTimeZone.UTC).toString()).commit();
		// version is a string, A uses a lowercase tmp key and a string VIS, and Update adds GUST
		// as [label, description, units] while BAD is not an array.
		JSONObject output = new JSONObject()
				.put("version", "2.5")
				.put("ref_time", new DateTime(DateTimeZone.UTC).minusHours(1).toString())
				.put("interval", 6)
				.put("Update", new JSONObject("{\"GUST\":[\"Gusts\",\"Wind gusts\",\"M/Sec\"],\"BAD\":\"x\"}"))
				.put("A", new JSONObject("{\"ICON\":[1,2,3,4,5,6,7,8],\"tmp\":[280,281,282,283,284,285,286,287],\"VIS\":\"none\"}"))
				.put("B", new JSONObject("{\"ICON\":[15,16,15,16,15,16,15,16],\"TMP\":[300,301,302,303,304,305,306,307]}"));
		write(output.toString());

		// The controller is kept so the screen can later be paused and resumed to read a new file.
		ActivityController<TopLevelWeatherActivity> control = Robolectric.buildActivity(TopLevelWeatherActivity.class).setup();
		TopLevelWeatherActivity screen = control.get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("A", text(screen, R.id.textViewMyLocation));
		// The string version "2.5" is stored as the float 2.5.
		assertEquals(2.5f, prefs.getFloat("version", 0), 0);
		assertEquals(1, prefs.getInt("update", 0));
		// GUST takes its units from the Update block; BAD stores none, so its units read as empty.
		assertEquals("M/Sec", db.getWx_settingsUnits("GUST"));
		assertEquals("", db.getWx_settingsUnits("BAD"));
		// Parameters added by Update are not selected, so the requested codes stay the default
		// eight.
		assertEquals("[ICON, TMP, WIND_SPEED, WIND_DIR, PRMSL, APCP, TCDC, VIS]", db.getWx_settingsParameterCodes().toString());
		// 280 K from A's lowercase tmp array gives 280 − 273.15 = 6.85, shown as 7 °C, so the key
		// is matched regardless of case.
		assertTrue(cells(screen).contains("|  7 °C|"));

		// a file that fails to parse, then one without locations, replaces the shown one
		for (String json : new String[] { "{\"version\":\"3\",\"ref_time\":\"soon\"}", "{\"ref_time\":\"2024-01-01T00:00:00Z\",\"interval\":6}" }) {
			// Each bad file overwrites output.JSON; pause then resume makes the screen read it
			// again and raise a Parsing error dialog.
			write(json);
			control.pause().resume();
			assertEquals("Parsing error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// After the error, the day button, a swipe and drawing the page's last child must all
			// run without throwing on the data left behind.
			screen.findViewById(R.id.button2).performClick();
			swipe(screen).onSwipeLeft();
			ViewGroup page = (ViewGroup) screen.findViewById(R.id.ml);
			page.getChildAt(page.getChildCount() - 1).draw(new Canvas());
		}
	}

	/** Slots a day apart; icons and temperatures stop a day before the precipitation. */
	@Test
	public void eachDayShowsItsSlotsWhateverArraysTheFileHas() throws Exception {
		db.addLocation("A", 10, 20);
		DateTime now = new DateTime(DateTimeZone.UTC);
		prefs.edit().putBoolean("first_run", false).putBoolean("get_current_location", false).putString("unit_temperature", "Celsius")
				.putString("last_update_time_utc", now.minusDays(2).toString()).commit();
		// ICON and TMP hold two values and APCP three, so only precipitation reaches the third
		// slot.
		JSONObject output = new JSONObject().put("ref_time", now.minusHours(1).toString()).put("interval", 24)
				.put("A", new JSONObject("{\"ICON\":[15,15],\"TMP\":[280,281],\"APCP\":[1,2,3]}"));
		write(output.toString());
		TopLevelWeatherActivity screen = Robolectric.setupActivity(TopLevelWeatherActivity.class);
		// The default day shows the third slot: TMP gives No data, APCP's 3 shows as 3 mm, and
		// with no icon code the description is unknown.
		assertTrue(cells(screen), cells(screen).matches("\\|[^|]+\\|No data\\|\\|[^|]+\\|  3 mm\\|"));
		assertEquals("unknown weather icon", icon(screen).getContentDescription());
		// Day 1 shows the first slot, where ICON 15 is described as sunny.
		screen.findViewById(R.id.button1).performClick();
		assertEquals("sunny", icon(screen).getContentDescription());
		// Day 3 shows the same third slot as the default day.
		screen.findViewById(R.id.button3).performClick();
		assertTrue(cells(screen), cells(screen).matches("\\|[^|]+\\|No data\\|\\|[^|]+\\|  3 mm\\|"));
		assertEquals("unknown weather icon", icon(screen).getContentDescription());

		// no icons: the temperature rows come first
		output.put("A", new JSONObject("{\"TMP\":[280,281,282],\"APCP\":[1,2,3]}"));
		// Without ICON there are no icon rows, so row 2 begins with the temperature value instead
		// of a blank cell.
		write(output.toString());
		screen = Robolectric.setupActivity(TopLevelWeatherActivity.class);
		screen.findViewById(R.id.button1).performClick();
		// Day 1: 280 K shows as 7 °C and the first APCP value as 1 mm.
		assertTrue(cells(screen), cells(screen).matches("  7 °C\\|\\|[^|]+\\|  1 mm\\|"));
	}

	/**
	 * The icon is the first cell of the table's second row; the tests rely on that layout.
	 */
	private static ImageView icon(TopLevelWeatherActivity screen) {
		return (ImageView) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tableLayoutWeather)).getChildAt(1)).getChildAt(0);
	}

	/**
	 * Returns the listener on the swipe label so tests can call onSwipeLeft directly instead of
	 * sending touch events.
	 */
	private static OnSwipeTouchListener swipe(TopLevelWeatherActivity screen) {
		return (OnSwipeTouchListener) shadowOf((View) screen.findViewById(R.id.textViewSwype)).getOnTouchListener();
	}

	/**
	 * Overwrites output.JSON in the inbound directory, which the screen reads the forecast from.
	 */
	private static void write(String json) throws Exception {
		FileOutputStream out = new FileOutputStream(Config.WEATHER_INBOUND_DIR + "output.JSON");
		out.write(json.getBytes("UTF-8"));
		out.close();
	}

	private static String text(TopLevelWeatherActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The value cells of the weather table after the icon rows, in order. */
	private static String cells(TopLevelWeatherActivity screen) {
		// Rows 0 and 1 are skipped; every cell's text is followed by '|', empty cells included, so
		// the regexes can match on position.
		ViewGroup table = (ViewGroup) screen.findViewById(R.id.tableLayoutWeather);
		StringBuilder s = new StringBuilder();
		for (int r = 2; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				s.append(((TextView) row.getChildAt(c)).getText()).append('|');
			}
		}
		return s.toString();
	}

	/**
	 * Fails unless the most recent alert dialog has the given title.
	 */
	private static AlertDialog latestDialog(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		return dialog;
	}

	/**
	 * Searches every shown dialog, for when the wanted one is not the latest; throws if none has
	 * the title.
	 */
	private static AlertDialog dialog(String title) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle())) return (AlertDialog) d;
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Idles the main looper after the click so work posted by the button's handler runs before the
	 * next assertion.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
